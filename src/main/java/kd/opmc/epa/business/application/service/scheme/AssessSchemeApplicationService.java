/*
 * Facade over SchemeBaseInfoDomainService for assessment schemes. Each method creates a new domain
 * service object and forwards its arguments and result unchanged, adding no checks, defaults or
 * conversions. It covers saving, deleting and querying schemes and their organisation and cycle
 * entries, plus a lookup from person to user id. With no fields, the methods can be called
 * independently and in any order.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService;

public class AssessSchemeApplicationService {
    public static AssessSchemeApplicationService getInstance() {
        // Instances come from ServiceFactory; because the class keeps no state, which instance is
        // used does not affect the results.
        return ServiceFactory.getService(AssessSchemeApplicationService.class);
    }

    public void save(DynamicObject[] dataEntities) {

        // The array is passed on as is, so any validation or defaulting is left to the domain
        // service or to the caller.
        new SchemeBaseInfoDomainService().save(dataEntities);

    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {

        return new SchemeBaseInfoDomainService().queryListBySchemeId(schemeId);
    }

    public Long getUserIdByPersonInfo(Long personId) {
        return new SchemeBaseInfoDomainService().getUserIdByPersonInfo(personId);
    }

    public DynamicObject queryOneById(Long schemeId) {
        return new SchemeBaseInfoDomainService().queryOneById(schemeId);
    }

    /**
     * 方案列表数据
     */
    public DynamicObject[] querySchemeByIds(List<Long> schemeIds) {
        return new SchemeBaseInfoDomainService().querySchemeByIds(schemeIds);
    }

    public String getTips(String key, DynamicObject dynamicObject)
    {
        return new SchemeBaseInfoDomainService().getTips(key, dynamicObject);
    }

    public DynamicObject queryOrgEntryById(Long schemeId) {
        return new SchemeBaseInfoDomainService().queryOrgEntryById(schemeId);
    }


    public DynamicObject queryCycleInfoById(Long schemeId) {
        return new SchemeBaseInfoDomainService().queryCycleInfoById(schemeId);
    }

    /**
     * The parameter is a primitive long, so passing a null Long fails with a NullPointerException
     * on unboxing before the call starts.
     */
    public List<Long> getAllOrgIds(long id) {
        return new SchemeBaseInfoDomainService().getAllOrgIds(id);
    }

    /**
     * Both boolean flags reach the domain service unchanged and are not interpreted here.
     */
    public boolean queryOrgIsExistEvalObjInAct(Long pkValue, Long orgId, boolean isContainCur, boolean isContainLower) {
        return new SchemeBaseInfoDomainService().queryOrgIsExistEvalObjInAct(pkValue, orgId, isContainCur, isContainLower);
    }

    public DynamicObject[] querySchemePeriodCycle(List<Long> idList) {
        return new SchemeBaseInfoDomainService().querySchemePeriodCycle(idList);
    }

    public void deleteSchemeInfoById(List<Long> deleteIdList) {
        new SchemeBaseInfoDomainService().deleteSchemeInfoById(deleteIdList);
    }

    /**
     * Selectors, filters and the order string are forwarded verbatim.
     */
    public DynamicObject[] query(String selectors, QFilter[] queryFilters, String order) {
        return new SchemeBaseInfoDomainService().query(selectors, queryFilters, order);
    }

    public DynamicObject queryOne(String selector, Long schemeId ) {
        return new SchemeBaseInfoDomainService().queryOne(selector, schemeId);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String periodconfentity) {
        return new SchemeBaseInfoDomainService().generateEmptyEntryDynamicObject(periodconfentity);
    }

    public DynamicObject[] getSchemeArrBySchemeIdList(List<Long> schemeIdList) {
        return new SchemeBaseInfoDomainService().getSchemeArrBySchemeIdList(schemeIdList);
    }
}
