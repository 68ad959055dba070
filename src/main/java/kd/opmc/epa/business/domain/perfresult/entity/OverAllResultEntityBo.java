/*
 * Holds one employee's overall performance grade. It carries a role type id, a user id, the grade
 * text and the time it was changed. All fields are final and set once, either by the constructor
 * or by the nested Builder. Every public member is marked SdkDeprecated.
 */
package kd.opmc.epa.business.domain.perfresult.entity;

import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 员工绩效考核实体字段DTO
 *
 */
@SdkDeprecated
public class OverAllResultEntityBo {


    /**
     * 角色类型id
     */
    private final  Long roleTypeId;

    /**
     * 员工绩效人员列表id
     */
    private final  Long userid;
    /**
     * 员工绩效考核总评等级
     */
    private final String overall;

    /**
     * 	修改时间
     */
    private final Date overallTime;
    /**
     * Stores the arguments as given, without null checks. The Date is kept as the same reference
     * that was passed in.
     */
    public OverAllResultEntityBo(Long roleTypeId,Long userid,String overall,Date overallTime){
        this.roleTypeId = roleTypeId;
        this.userid =userid;
        this.overall =overall;
        this.overallTime =overallTime;
    }

    @SdkDeprecated
    public Long getRoleTypeId() {
        return roleTypeId;
    }

    @SdkDeprecated
    public Long getUserid() {
        return userid;
    }

    @SdkDeprecated
    public String getOverall() {
        return overall;
    }

    @SdkDeprecated
    public Date getOverallTime() {
        return overallTime;
    }

    @SdkDeprecated
    public static class Builder {
        /**
         * Unset builder fields stay null, so build can be called with any of them missing.
         */
        private Long roleTypeId;
        private Long userid;
        private String overall;
        private Date overallTime;

        @SdkDeprecated
        public Builder roleTypeId(Long roleTypeId) {
            this.roleTypeId = roleTypeId;
            return this;
        }
        @SdkDeprecated
        public Builder userid(Long userid) {
            this.userid = userid;
            return this;
        }
        @SdkDeprecated
        public Builder overall(String overall) {
            this.overall = overall;
            return this;
        }
        @SdkDeprecated
        public Builder overallTime(Date overallTime) {
            this.overallTime = overallTime;
            return this;
        }
        @SdkDeprecated
        public OverAllResultEntityBo build() {
            // Each call creates a new instance from the builder's current values. One builder can
            // therefore produce several objects.
            return new OverAllResultEntityBo(this.roleTypeId, this.userid, this.overall, this.overallTime);
        }
    }

    @SdkDeprecated
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // The grade is printed in single quotes. The other fields use string concatenation, so a
        // null value prints as null.
        return "OverAllResultEntityBo{" +
                ", roleTypeId=" + roleTypeId +
                ", userid=" + userid +
                ", overall='" + overall + '\'' +
                ", overallTime=" + overallTime +
                '}';
    }
}
