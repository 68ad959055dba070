/*
 * The performance result of one evaluation object, as archived into the performance results:
 * the person and organisation it belongs to, the activity and scheme, the score and level with
 * their score system and performance level, and the overall evaluations. Built with the nested
 * Builder; score and level can be replaced afterwards.
 */
package kd.opmc.epa.business.domain.perfresult.entity;

import java.math.BigDecimal;
import java.util.List;

/**
 * 绩效结果DTO
 */
public class PerfResultBo {

    /** 名称 */
    private String name;
    /** 人员id */
    private Long personId;
    /** 任职经历id */
    private Long empPosRelId;
    /** 企业人id */
    private Long employeeId;
    /** 所属行政组织id */
    private Long affiliateAdminOrgId;
    /** 任职id */
    private Long depempId;
    /** 绩效档案id */
    private Long perfFileId;
    /** 考核活动id */
    private Long activityId;
    /** 考核模式id */
    private Long assessModelId;
    /** 考核方案id */
    private Long schemeId;
    /** 绩效管理组织id */
    private Long pmdOrgId;
    /** 综合绩效等级 */
    private String assessLevel;
    /** 综合得分 */
    private BigDecimal score;
    /** 结果的绩效等级id */
    private Long perflevelf7;
    /** 结果的评分制id */
    private Long rulescoref7;
    /** 考核表的评分制id */
    private Long ruleScoreId;
    /** 考核表的绩效等级id */
    private Long perfLevelId;
    /** 总评 */
    private List<OverAllResultEntityBo> overAllResultEntityBos;

    /**
     * Private, so a result can only come from the builder, which as a nested class writes the
     * fields directly.
     */
    private PerfResultBo() {
    }

    /**
     * Each call gives a fresh builder with every field unset: ids, score, level and the evaluation
     * list stay null until their builder method is called.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    /**
     * Null when personId was never called on the builder. Once it is called, the id is boxed from
     * a primitive and is not null.
     */
    public Long getPersonId() {
        return personId;
    }

    public Long getEmpPosRelId() {
        return empPosRelId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public Long getAffiliateAdminOrgId() {
        return affiliateAdminOrgId;
    }

    public Long getDepempId() {
        return depempId;
    }

    public Long getPerfFileId() {
        return perfFileId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public Long getAssessModelId() {
        return assessModelId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getPmdOrgId() {
        return pmdOrgId;
    }

    /**
     * This and setScore are the only mutators. Level and score are the only values that can change
     * after build; every other field stays as the builder left it.
     */
    public void setAssessLevel(String assessLevel) {
        this.assessLevel = assessLevel;
    }

    /**
     * Changes the score on this result only. Other results built from the same builder keep their
     * own score, because build copies the values into a new object.
     */
    public void setScore(BigDecimal score) {
        this.score = score;
    }

    /**
     * Id of the performance level of the result itself, set through perfLevelF7. It is separate
     * from getPerfLevelId, which holds the assessment form's performance level.
     */
    public Long getPerflevelf7() {
        return perflevelf7;
    }

    public Long getRulescoref7() {
        return rulescoref7;
    }

    /**
     * Score system of the assessment form, set through ruleScoreId. getRulescoref7 holds the score
     * system of the result.
     */
    public Long getRuleScoreId() {
        return ruleScoreId;
    }

    public Long getPerfLevelId() {
        return perfLevelId;
    }

    /**
     * Returns the same list instance that was passed to the builder, not a copy. A change made
     * through this getter or through the caller's reference shows in every result built with that
     * list.
     */
    public List<OverAllResultEntityBo> getOverAllResultEntityBos() {
        return overAllResultEntityBos;
    }

    /**
     * Collects the values of one result; build returns a new PerfResultBo holding them.
     */
    public static class Builder {

        /**
         * Staging object that the builder methods write into. build never returns it, so later
         * builder calls cannot change a result that was already built.
         */
        private final PerfResultBo values = new PerfResultBo();

        private Builder() {
        }

        public Builder name(String name) {
            values.name = name;
            return this;
        }

        /**
         * Takes a primitive long, so passing a null Long fails with a NullPointerException on
         * unboxing. The same holds for every id method here that takes long; only ruleScoreId and
         * perfLevelId accept null.
         */
        public Builder personId(long personId) {
            values.personId = personId;
            return this;
        }

        public Builder empPosRelId(long empPosRelId) {
            values.empPosRelId = empPosRelId;
            return this;
        }

        public Builder employeeId(long employeeId) {
            values.employeeId = employeeId;
            return this;
        }

        public Builder affiliateAdminOrgId(long affiliateAdminOrgId) {
            values.affiliateAdminOrgId = affiliateAdminOrgId;
            return this;
        }

        public Builder depempId(long depempId) {
            values.depempId = depempId;
            return this;
        }

        public Builder perfFileId(long perfFileId) {
            values.perfFileId = perfFileId;
            return this;
        }

        public Builder activityId(long activityId) {
            values.activityId = activityId;
            return this;
        }

        public Builder schemeId(long schemeId) {
            values.schemeId = schemeId;
            return this;
        }

        public Builder pmdOrgId(long pmdOrgId) {
            values.pmdOrgId = pmdOrgId;
            return this;
        }

        public Builder assessLevel(String assessLevel) {
            values.assessLevel = assessLevel;
            return this;
        }

        public Builder score(BigDecimal score) {
            values.score = score;
            return this;
        }

        public Builder perfLevelF7(long perflevelf7) {
            values.perflevelf7 = perflevelf7;
            return this;
        }

        public Builder ruleScoreF7(long rulescoref7) {
            values.rulescoref7 = rulescoref7;
            return this;
        }

        /**
         * Accepts null, which leaves the form's score system unset on the built result.
         */
        public Builder ruleScoreId(Long ruleScoreId) {
            values.ruleScoreId = ruleScoreId;
            return this;
        }

        public Builder perfLevelId(Long perfLevelId) {
            values.perfLevelId = perfLevelId;
            return this;
        }

        public Builder overAllResultEntityBos(List<OverAllResultEntityBo> overAllResultEntityBos) {
            values.overAllResultEntityBos = overAllResultEntityBos;
            return this;
        }

        /**
         * Copies each staged field into a new object, so the builder can be reused. For example:
         * build, then score(new BigDecimal("90")), then build again gives two results whose scores
         * differ while all other fields match.
         */
        public PerfResultBo build() {
            PerfResultBo result = new PerfResultBo();
            result.name = values.name;
            result.personId = values.personId;
            result.empPosRelId = values.empPosRelId;
            result.employeeId = values.employeeId;
            result.affiliateAdminOrgId = values.affiliateAdminOrgId;
            result.depempId = values.depempId;
            result.perfFileId = values.perfFileId;
            result.activityId = values.activityId;
            result.assessModelId = values.assessModelId;
            result.schemeId = values.schemeId;
            result.pmdOrgId = values.pmdOrgId;
            result.assessLevel = values.assessLevel;
            result.score = values.score;
            result.perflevelf7 = values.perflevelf7;
            result.rulescoref7 = values.rulescoref7;
            result.ruleScoreId = values.ruleScoreId;
            result.perfLevelId = values.perfLevelId;
            // Copies the reference only, so one list is shared by the builder and by every result
            // it built.
            result.overAllResultEntityBos = values.overAllResultEntityBos;
            return result;
        }
    }
}
