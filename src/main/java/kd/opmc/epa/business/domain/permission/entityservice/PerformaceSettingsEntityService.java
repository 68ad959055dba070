/*
 * Reads the access settings stored in epa_performacesettings through one static helper that is
 * also given to the inherited OpmcEntityService. Each query returns activity, pbsnodetypeid.id and
 * nodeparameter, which identify where a setting applies, plus columns for one kind of permission:
 * page areas, score items, or fields in a given area. The field queries all fetch the same
 * fieldentry columns and differ only in the AreaEnum value they match against areapageregid.id.
 */
package kd.opmc.epa.business.domain.permission.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerformaceSettingsEntityService extends OpmcEntityService {

	/**
	 * One helper for the whole class, bound to the epa_performacesettings entity.
	 */
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_performacesettings");

	/**
	 * Points the inherited OpmcEntityService operations at the same entity as the queries here.
	 */
	@Override
	protected HRBaseServiceHelper getServiceHelper() {
		return HELPER;
	}

	/**
	 * 查询页面区域所有权限
	 * 
	 * @return
	 */
	public DynamicObject[] queryAreaPermission() {
		// 查询所有可访问范围
		return HELPER.query("activity, pbsnodetypeid.id,nodeparameter,areapageregid.id,areadisplay, areaupdate", null);
	}

	/**
	 * 查询评分项可访问范围
	 * 
	 * @return
	 */
	public DynamicObject[] queryShowAreaPermission() {
		// Skips settings whose scoreentry is null and returns the score show area and score
		// content ids from each score entry.
		return HELPER.query(
				"activity, pbsnodetypeid.id,nodeparameter,scoreentry.scoreshowareaid,scoreentry.scorecontentid",
				new QFilter("scoreentry", QCP.not_equals, null).toArray());
	}

	/**
	 * 查询员工信息所有字段权限
	 * 
	 * @return
	 */
	public DynamicObject[] queryEmpFieldPermission() {
		// Limited to the EMPINFO area. Each row carries the display, update and required flags
		// together with the registered field id.
		return HELPER.query(
				"activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
				new QFilter("areapageregid.id", QCP.equals, AreaEnum.EMPINFO.getValue()).toArray());
	}

	/**
	 * 查询常态化指标所有字段权限
	 * 
	 * @return
	 */
	public DynamicObject[] queryNormalFieldPermission() {
		// Same columns as the employee query, limited to the NORMINDCTR area.
		return HELPER.query(
				"activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
				new QFilter("areapageregid.id", QCP.equals, AreaEnum.NORMINDCTR.getValue()).toArray());

	}

	/**
	 * 查询PM±所有字段权限
	 * 
	 * @return
	 */
	public DynamicObject[] queryPlusFieldPermission() {
		// Same columns, limited to the PLUSMINUS area.
		return HELPER.query(
				"activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
				new QFilter("areapageregid.id", QCP.equals, AreaEnum.PLUSMINUS.getValue()).toArray());

	}

	/**
	 * 查询附加评分所有字段权限
	 * 
	 * @return
	 */
	public DynamicObject[] queryAttachFieldPermission() {
		// Same columns, limited to the ATTACH area.
		return HELPER.query(
				"activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
				new QFilter("areapageregid.id", QCP.equals, AreaEnum.ATTACH.getValue()).toArray());

	}

	/**
	 * 查询统计项所有字段权限
	 * 
	 * @return
	 */
	public DynamicObject[] querySumFieldPermission() {
		// Same columns, limited to the SUM area.
		return HELPER.query(
				"activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
				new QFilter("areapageregid.id", QCP.equals, AreaEnum.SUM.getValue()).toArray());

	}

	/**
	 * 查询自定义指标所有字段权限
	 */
	public DynamicObject[] queryCustomFieldPermission() {
		// Same columns, limited to the CUSTOM area.
		return HELPER.query(
				"activity, pbsnodetypeid.id,nodeparameter,fieldentry.fielddisplay,fieldentry.fieldupdate,fieldentry.fieldrequired,fieldentry.areafieldregid",
				new QFilter("areapageregid.id", QCP.equals, AreaEnum.CUSTOM.getValue()).toArray());
	}
}
