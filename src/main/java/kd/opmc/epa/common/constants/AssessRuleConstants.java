/*
 * Ids of the registered areas of an assessment form (epa_areareg records) and of the preset fields
 * of the custom area (epa_areafieldreg records). Area rows of forms, objects and permission
 * settings point at these records, and the code tells the areas apart by these ids.
 */
package kd.opmc.epa.common.constants;

public final class AssessRuleConstants {

    /** 人员信息区 */
    public static final Long EMP_INFO_AREA_PK = 1L;

    /** 常规指标区 */
    public static final Long NORM_INDCTR_AREA_PK = 2L;

    /** 加减分区 */
    public static final Long PLUS_MINUS_AREA_PK = 3L;

    /** 附加指标区 */
    public static final Long ATTACH_AREA_PK = 4L;

    /** 汇总信息区 */
    public static final Long SUM_AREA_PK = 5L;

    /** 自定义区 */
    public static final Long CUSTOM_AREA_PK = 6L;

    /** 自定义区字段：自我评价 */
    public static final Long CUSTOM_SELF_ASSESSMENT_PK = 601L;

    /** 自定义区字段：上级评价 */
    public static final Long CUSTOM_SUPERIOR_ASSESSMENT_PK = 602L;

    /** 自定义区字段：绩效改进建议 */
    public static final Long CUSTOM_IMPROVEMENT_SUGGEST_PK = 603L;

    /** 自定义区字段：工作总结 */
    public static final Long CUSTOM_WORK_SUMMARY_PK = 604L;

    /** 自定义区字段：备注 */
    public static final Long CUSTOM_DESCRIPTION_PK = 605L;

    private AssessRuleConstants() {
    }
}
