/*
 * Status of a calibration group (epa_calibgroup.datastatus): "10" to be calibrated, "20" being
 * calibrated, "30" calibration completed. The text is the status name shown beside a group.
 */
package kd.opmc.epa.business.domain.calibration.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 校准组状态
 */
public enum CalibGroupDataStatusEnum {

    /**
     * 待校准
     */
    TO_BE_CAILB("10", "CalibGroupDataStatusEnum_0", "待校准"),

    /**
     * 校准中
     */
    CALIBING("20", "CalibGroupDataStatusEnum_1", "校准中"),

    /**
     * 已完成
     */
    COMPLETED("30", "CalibGroupDataStatusEnum_2", "已完成");

    private final String value;
    private final String textKey;
    private final String text;

    CalibGroupDataStatusEnum(String value, String textKey, String text) {
        this.value = value;
        this.textKey = textKey;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return ResManager.loadKDString(text, textKey, "opmc-epa-business");
    }

    /**
     * 根据状态值获取校准组状态
     *
     * @param value 状态值
     * @return 对应的状态，没有时为null
     */
    public static CalibGroupDataStatusEnum getCalibGroupDataStatus(String value) {
        for (CalibGroupDataStatusEnum statusEnum : values()) {
            if (statusEnum.value.equals(value)) {
                return statusEnum;
            }
        }
        return null;
    }
}
