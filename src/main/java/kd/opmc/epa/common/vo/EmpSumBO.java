/*
 * The employee-information and summary settings of an assessment form: the employee-information
 * configuration (epa_empinfoconf), the employee-information area itself (its epa_areareg record,
 * whose name is the area's name) and the summary configuration (epa_sumconf).
 */
package kd.opmc.epa.common.vo;

import kd.bos.dataentity.entity.DynamicObject;

public class EmpSumBO {
    private final DynamicObject empConfDynamicObject;
    private final DynamicObject empDynamicObject;
    private final DynamicObject sumConfDynamicObject;

    public EmpSumBO(DynamicObject empConfDynamicObject, DynamicObject empDynamicObject,
        DynamicObject sumConfDynamicObject) {
        this.empConfDynamicObject = empConfDynamicObject;
        this.empDynamicObject = empDynamicObject;
        this.sumConfDynamicObject = sumConfDynamicObject;
    }

    public DynamicObject getEmpConfDynamicObject() {
        return empConfDynamicObject;
    }

    public DynamicObject getEmpDynamicObject() {
        return empDynamicObject;
    }

    public DynamicObject getSumConfDynamicObject() {
        return sumConfDynamicObject;
    }
}
