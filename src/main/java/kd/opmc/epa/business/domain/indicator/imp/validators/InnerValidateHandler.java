/*
 * Base of the built-in validators of the indicator import. Before each batch the validation manager
 * hands every built-in handler the shared DataValidateParams (mandatory fields, range pairs, cell
 * positions...); a handler is enabled only once it has them. getCellIndex and getCellName give the
 * column letter and caption of a field for the row messages, looked up by sheet name or entity
 * number.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import java.util.Map;

import kd.opmc.epa.business.domain.indicator.imp.entity.DataValidateParams;

/**
 * 内置校验处理器
 */
public abstract class InnerValidateHandler extends AbstractValidateHandler {

    private DataValidateParams dataValidateParams;

    public void setCustomParams(DataValidateParams dataValidateParams) {
        this.dataValidateParams = dataValidateParams;
    }

    public DataValidateParams getDataValidateParams() {
        return dataValidateParams;
    }

    /**
     * 是否启用
     */
    public boolean isEnable() {
        return dataValidateParams != null;
    }

    /**
     * Column letter of the field in the sheet (or entity), or null when it has no column.
     *
     * @param fieldKey 字段标识，如 indctrname、indctrtype.number
     * @param entity   工作表名称或实体编码
     */
    public String getCellIndex(String fieldKey, String entity) {
        if (dataValidateParams == null) {
            return null;
        }
        Map<String, String> cells = dataValidateParams.getCellIndexOfEntities().get(entity);
        return cells == null ? null : cells.get(fieldKey);
    }

    /**
     * Caption of the column in the sheet (or entity), or null when the column is unknown.
     *
     * @param cellIndex 列号，如 C
     * @param entity    工作表名称或实体编码
     */
    public String getCellName(String cellIndex, String entity) {
        if (dataValidateParams == null || cellIndex == null) {
            return null;
        }
        Map<String, String> names = dataValidateParams.getCellNameIndexOfEntities().get(entity);
        return names == null ? null : names.get(cellIndex);
    }
}
