/*
 * Extension point of the indicator group copy: decides which fields of a normal indicator area
 * instance are carried over when a group is copied. The copy passes its default comma-separated
 * field list ("areascore,areaweight,...,entryentity.intervalscore"); an implementation returns the
 * list to use, so a customer can add the custom fields of its own area instances.
 */
package kd.opmc.epa.business.domain.indicator.ext;

/**
 * 指标分组复制基础结果区字段扩展
 */
public interface IIndicatorGroupCopyGenAreaField {

    /**
     * @param defaultField 默认复制字段，逗号分隔；分录字段以“entryentity.”为前缀
     * @return 实际复制的字段，逗号分隔
     */
    String setCustomField(String defaultField);
}
