/*
 * Checks, one evaluation object at a time, whether its flow instance passes the handler
 * verification required before its process starts, and returns counts plus failure messages.
 * Objects arrive Base64-serialized under "evaluationObjects". Each object's evalflowins id is sent
 * on its own to verifyHandlerBeforeStartProcess, and a null result or code "-1" counts as a
 * failure. Failure rows are built from the result's two message maps, looked up by the object's
 * own id. Progress is reported as a percentage after every object, and the summary is returned
 * under "data".
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

import org.apache.commons.collections.MapUtils;

public class StartEvaluatedCheckTask extends AbstractTask {

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
    // The payload must deserialize to a DynamicObject array. An empty array returns early with no
    // progress and no custom data.
    DynamicObject[] evalObjs = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(params.get("evaluationObjects").toString());
    if (ObjectUtils.isEmpty(evalObjs)) {
      return;
    }
    String messageInfo = ResManager.loadKDString("正在初始化，请勿退出页面或执行保存等操作。",
            "StartEvaluatedCheckTask_0",
            "opmc-epa-business", new Object[0]);

    this.feedbackProgress(0, messageInfo, null);

    //返回结果集
    int allSize = evalObjs.length;
    // Starts at the total and drops by one per failure, so the fail count is derived as the
    // difference.
    int successSize = allSize;
    HashMap<String, Object> result = new HashMap<>(16);

    //返回结果失败明细行数据
    List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
    // Reused list that always holds exactly one id per call, because it is cleared at the end of
    // each iteration.
    List<Long> evalFlowInsIds = Lists.newArrayListWithCapacity(10);
    for (int i = 0; i < allSize; i++) {
      DynamicObject evalObj = evalObjs[i];
      evalFlowInsIds.add(evalObj.getLong("evalflowins.id"));
      // A new service instance is created for every object, and each call verifies only the
      // current object's flow instance.
      FlowCommonResultBo flowCommonResultBo = new FlowRuProcDomainService().verifyHandlerBeforeStartProcess(evalFlowInsIds);
      // A null result still counts as a failure, but buiderFailResult adds no rows for it.
      if (Objects.isNull(flowCommonResultBo) || HRStringUtils.equals(flowCommonResultBo.getCode(), "-1")) {
        buiderFailResult(evalObj, failList, flowCommonResultBo);
        successSize--;
      }
      // Percentage of objects processed so far. Example: with 4 objects, i=1 gives 2 / 0.04 =
      // 50.0, reported as 50; intValue truncates any fraction.
      Double process = (i + 1) / (evalObjs.length * 0.01);
      this.feedbackProgress(process.intValue(), messageInfo, null);
      evalFlowInsIds.clear();
    }

    //返回批量审核结果
    buiderResult(allSize, successSize, failList, result);

    this.feedbackCustomdata(result);
  }


  /**
   * Packs totals under "data". For example, 5 objects with 3 successes give failcount 2. failList
   * holds one row per message, so its size can differ from failcount.
   */
  private void buiderResult(int allSize, int successSize, List<Map<String, String>> failList, HashMap<String, Object> result) {
    Map<String, Object> content = Maps.newHashMapWithExpectedSize(16);
    content.put("totalcount", allSize);
    content.put("sucesscount", successSize);
    content.put("failcount", allSize - successSize);
    content.put("failList", failList);
    result.put("data", content);
  }

  /**
   * Adds one row per message for this object. The Long keys of the inner maps are ignored and only
   * the message text is used. A failed object adds no rows when the result is null, both maps are
   * empty, or neither map has an entry for its id.
   */
  private void buiderFailResult(DynamicObject evalObj, List<Map<String, String>> failList, FlowCommonResultBo flowCommonResultBo) {
    if (Objects.isNull(flowCommonResultBo)) {
      return;
    }

    Map<Long, List<Map<Long, String>>> msgMap = flowCommonResultBo.getMsgMap();
    Map<Long, List<Map<Long, String>>> corssNodemsgMap = flowCommonResultBo.getCorssNodemsgMap();
    if (MapUtils.isEmpty(msgMap) && MapUtils.isEmpty(corssNodemsgMap)) {
      return;
    }
    // Messages are looked up by the evaluation object's id, not by its flow instance id.
    List<Map<Long, String>> detail = MapUtils.isEmpty(msgMap) ? null : msgMap.get(evalObj.getLong("id"));
    List<Map<Long, String>> crossedDetail = MapUtils.isEmpty(corssNodemsgMap) ? null : corssNodemsgMap.get(evalObj.getLong("id"));
    if (CollectionUtils.isEmpty(detail) && CollectionUtils.isEmpty(crossedDetail)) {
      return;
    }

    // Every row repeats the person's name and number and the perffile number, the last stored
    // under the key "preffileno".
    if (detail != null) {
      for (Map<Long, String> detailInfo : detail) {
        for (Map.Entry<Long, String> entry : detailInfo.entrySet()) {
          Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
          failMessage.put("dealername", evalObj.getString("person.name"));
          failMessage.put("dealernum", evalObj.getString("person.number"));
          failMessage.put("preffileno", evalObj.getString("perffile.number"));
          failMessage.put("detail", entry.getValue());
          failList.add(failMessage);
        }
      }
    }

    // Cross-node messages are appended after the ordinary ones with the same row shape, so they
    // cannot be told apart in failList.
    if (crossedDetail != null) {
      for (Map<Long, String> crossedDetailInfo : crossedDetail) {
        for (Map.Entry<Long, String> entry : crossedDetailInfo.entrySet()) {
          Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
          failMessage.put("dealername", evalObj.getString("person.name"));
          failMessage.put("dealernum", evalObj.getString("person.number"));
          failMessage.put("preffileno", evalObj.getString("perffile.number"));
          failMessage.put("detail", entry.getValue());
          failList.add(failMessage);
        }
      }
    }
  }
}
