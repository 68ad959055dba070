/*
 * Stand-in for the performance-base module's pair of merged-message kinds: the wording for a
 * handler with one task and the wording for a handler with several.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;

public class FlowMsgMergeEnumBO {
    private final FlowRuMsgMergeEnum single;
    private final FlowRuMsgMergeEnum multiple;

    public FlowMsgMergeEnumBO(FlowRuMsgMergeEnum single, FlowRuMsgMergeEnum multiple) {
        this.single = single;
        this.multiple = multiple;
    }

    public FlowRuMsgMergeEnum getSingle() {
        return single;
    }

    public FlowRuMsgMergeEnum getMultiple() {
        return multiple;
    }
}
