/*
 * Builds and saves target-set score records (entity epa_objsetscorerecord) from evaluation-object
 * rows. The two batch save methods turn each evaluation into a new record and pass the collection
 * to the inherited save. Each record copies the evaluation's id, activity, org, year, period and
 * finish type, and is stamped with the given node, the current user and the current time. The
 * overloads differ only in where score, level and reason come from: caller-supplied values, or
 * each evaluation's own MSOAC/MLOAC fields plus a reason map keyed by evaluation id.
 * generateObjsetScoreRecord builds one record the same way but does not save it.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 目标集得分记录服务类
 *
 */
public class ObjsetScoreRecordDomainService extends OpmcEntityService {

	/**
	 * All three methods create records from this helper, and getServiceHelper returns it so the
	 * inherited save writes to the same entity.
	 */
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objsetscorerecord");

	@Override
	protected HRBaseServiceHelper getServiceHelper() {
		return HELPER;
	}

	/**
	 * 获取服务实例
	 */
	public static ObjsetScoreRecordDomainService getInstance(){
		return ServiceFactory.getService(ObjsetScoreRecordDomainService.class);
	}
	/**
	 * 根据评估结果保存目标集得分记录
	 * @param evals					实体数组
	 * @param score					目标集总得分
	 * @param level					目标集绩效等级
	 * @param reason				目标集变更原因
	 * @param assessNodeId			活动节点ID
	 */
	public Object[] saveEntityByEval(DynamicObjectCollection evals,BigDecimal score,String level,Object reason,Long assessNodeId){

		// A null or empty collection returns an empty array without reading the current user or
		// calling save.
		if (CollectionUtils.isEmpty(evals)){
			return new Object[]{};
		}
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		// The user id and timestamp are read once before the loop, so every record in a batch has
		// the same creator, modifier and times.
		long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		for (DynamicObject eval : evals) {
			DynamicObject dy= HELPER.generateEmptyDynamicObject();
			dy.set("actevalobj",eval.getLong("id"));
			dy.set("activity",eval.get("activity.id"));
			dy.set("perforg",eval.get("perforg.id"));
			dy.set("assessyear",eval.getLong("assessyear"));
			dy.set("assessperiod",eval.getString("assessperiod"));
			dy.set("assessnode",assessNodeId);
			// A null score falls back to each evaluation's own MSOAC value, or zero if that is
			// also null; a non-null score is applied to every record in the batch.
			if(null == score){
				dy.set("score",null==eval.getBigDecimal(AssessScoreAbbrEnum.MSOAC.getCode()) ? BigDecimal.ZERO:eval.getBigDecimal(AssessScoreAbbrEnum.MSOAC.getCode()));
			}else{
				dy.set("score",Objects.isNull(score)?BigDecimal.ZERO:score);
			}
			// Records whether the caller passed a score, not where the stored value came from:
			// with score null and an evaluation MSOAC of 85, score is 85 and scoreisnull is true.
			dy.set("scoreisnull",Objects.isNull(score));
			// Level uses the same fallback: an empty argument takes the evaluation's MLOAC string,
			// and stores "" rather than null when that is empty too.
			if(HRStringUtils.isEmpty(level)){
				dy.set("level",HRStringUtils.isEmpty(eval.getString(AssessScoreAbbrEnum.MLOAC.getCode())) ? "":eval.getString(AssessScoreAbbrEnum.MLOAC.getCode()));
			} else {
				dy.set("level",StringUtils.isEmpty(level)?"":level);
			}
			dy.set("changetype",eval.getString("evalfinishtype"));
			// When reason is null, the field keeps the empty object's default.
			if (null != reason){
				dy.set("reason",reason);
			}
			dy.set("modifier",userId);
			dy.set("modifytime",date);
			dy.set("creator",userId);
			dy.set("createtime",date);
			dyColl.add(dy);
		}
		// Returns whatever the inherited save returns for the built records.
		return super.save(dyColl);
	}

	/**
	 * 根据目标集总得分，绩效等级手工评估结果保存目标集得分记录
	 * @param evals					实体数组
	 * @param reasonMap				评估对象主键及变更原因映射key-value
	 * @param assessNodeId			活动节点ID
	 */
	public Object[] saveEntityByEval(DynamicObjectCollection evals,Map<Long, Object> reasonMap,Long assessNodeId){

		if (CollectionUtils.isEmpty(evals)){
			return new Object[]{};
		}
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		for (DynamicObject eval : evals) {
			DynamicObject dy= HELPER.generateEmptyDynamicObject();
			dy.set("actevalobj",eval.getLong("id"));
			dy.set("activity",eval.get("activity.id"));
			dy.set("perforg",eval.get("perforg.id"));
			dy.set("assessyear",eval.getLong("assessyear"));
			dy.set("assessperiod",eval.getString("assessperiod"));
			dy.set("assessnode",assessNodeId);
			// Score and level here always come from the evaluation, defaulting to zero and "";
			// scoreisnull is never set.
			dy.set("score",null == eval.getBigDecimal(AssessScoreAbbrEnum.MSOAC.getCode()) ? BigDecimal.ZERO:eval.getBigDecimal(AssessScoreAbbrEnum.MSOAC.getCode()));
			dy.set("level",HRStringUtils.isEmpty(eval.getString(AssessScoreAbbrEnum.MLOAC.getCode())) ? "":eval.getString(AssessScoreAbbrEnum.MLOAC.getCode()));
			dy.set("changetype",eval.getString("evalfinishtype"));
			// Reasons are looked up by evaluation id, and ids absent from the map leave the field
			// at its default. reasonMap must be non-null whenever evals is non-empty.
			Object reason = reasonMap.get(eval.getLong("id"));
			if (null != reason){
				dy.set("reason",reason);
			}
			dy.set("modifier",userId);
			dy.set("modifytime",date);
			dy.set("creator",userId);
			dy.set("createtime",date);
			dyColl.add(dy);
		}
		return super.save(dyColl);
	}

	/**
	 * 生成目标集得分记录
	 * @param eval					评估对象
	 * @param score					目标集总得分
	 * @param level					目标集绩效等级
	 * @param reason				目标集变更原因
	 * @param assessNodeId			活动节点ID
	 */
	public DynamicObject generateObjsetScoreRecord(DynamicObject eval,BigDecimal score,String level,Object reason,Long assessNodeId){
		// Builds one record and never saves it. A null score is stored as zero with scoreisnull
		// true, an empty level is stored as "", and reason is set even when it is null.
		DynamicObject dy = HELPER.generateEmptyDynamicObject();
		Date date = new Date();
		dy.set("actevalobj",eval.getLong("id"));
		dy.set("activity",eval.get("activity.id"));
		dy.set("perforg",eval.get("perforg.id"));
		dy.set("assessyear",eval.getLong("assessyear"));
		dy.set("assessperiod",eval.getString("assessperiod"));
		dy.set("assessnode",assessNodeId);
		dy.set("score",Objects.isNull(score)?BigDecimal.ZERO:score);
		dy.set("scoreisnull",Objects.isNull(score));
		dy.set("level",StringUtils.isEmpty(level)?"":level);
		dy.set("changetype",eval.getString("evalfinishtype"));
		dy.set("reason",reason);
		// The user is read on each call, so records built in separate calls may differ in both
		// user and time.
		long userId = UserServiceHelper.getCurrentUserId();
		dy.set("modifier",userId);
		dy.set("modifytime",date);
		dy.set("creator",userId);
		dy.set("createtime",date);
		return dy;
	}
}
