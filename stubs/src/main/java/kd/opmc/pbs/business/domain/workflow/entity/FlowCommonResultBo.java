/*
 * Stand-in for the performance-base module's common result of a workflow check: code "1" (all
 * passed) or "-1" (something failed), and the failures. For a handler check before start the
 * messages are kept per business object: msgMap for ordinary roles and corssNodemsgMap for roles
 * of cross-scoring nodes, each a list of {role id: message}. For a check of single data (a
 * user) dataId and message name it.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowCommonResultBo {
    public static final String SUCCESS = "1";
    public static final String FAIL = "-1";

    private String code = SUCCESS;
    private Long dataId;
    private String message;
    private final Map<Long, List<Map<Long, String>>> msgMap = new HashMap<>(16);
    private final Map<Long, List<Map<Long, String>>> corssNodemsgMap = new HashMap<>(16);

    public FlowCommonResultBo() {
    }

    /** The result for one piece of data. */
    public FlowCommonResultBo(Long dataId, String code, String message) {
        this.dataId = dataId;
        this.code = code;
        this.message = message;
    }

    /** Records a failure of a role of an object; cross marks a role of a cross-scoring node. */
    public void addRoleMessage(long objId, long roleId, String text, boolean cross) {
        code = FAIL;
        (cross ? corssNodemsgMap : msgMap).computeIfAbsent(objId, k -> new ArrayList<>(4))
                .add(Collections.singletonMap(roleId, text));
    }

    public String getCode() {
        return code;
    }

    public Long getDataId() {
        return dataId;
    }

    public String getMessage() {
        return message;
    }

    public Map<Long, List<Map<Long, String>>> getMsgMap() {
        return msgMap;
    }

    public Map<Long, List<Map<Long, String>>> getCorssNodemsgMap() {
        return corssNodemsgMap;
    }
}
