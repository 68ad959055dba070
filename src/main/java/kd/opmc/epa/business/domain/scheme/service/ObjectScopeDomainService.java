/*
 * Creates the objects that decide which evaluation targets a scheme covers, and fronts the entity
 * services that store them. Every method makes a new ObjectScopeEntityService or
 * AssessGroupEntityService and passes its arguments straight through. The only real logic is
 * generateDefaultData. It first saves one default object scope for a scheme, then saves one
 * default assess group that points at that saved scope's id. The group's number comes from the
 * code rule for epa_assessgroup, prefixed with the same literal as the scope number. The creator
 * on both records is the current request user.
 */
package kd.opmc.epa.business.domain.scheme.service;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ObjectScopeEntityService;

public class ObjectScopeDomainService {

    public static ObjectScopeDomainService getInstance() {
        return ServiceFactory.getService(ObjectScopeDomainService.class);
    }

    /**
     * Returns every object scope row whose scheme matches schemeId, as loaded by the entity
     * service.
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return new ObjectScopeEntityService().queryListBySchemeId(schemeId);
    }

    /**
     * Counts rows in the entity service and loads none, so callers can test whether a scheme
     * already has scopes without fetching them.
     */
    public int queryCountBySchemeId(Long schemeId) {
        return new ObjectScopeEntityService().queryCountBySchemeId(schemeId);
    }

    /**
     * Writes two records and no more. Calling it twice for one scheme gives two default scopes and
     * two default groups, because the shown code makes no check for existing ones.
     */
    public void generateDefaultData(Long schemeId) {
        String defaultScopeName = ResManager.loadKDString("默认评估对象范围", "ObjectScopeDomainService_0", "opmc-epa-business",
                new Object[0]);
        String defaultGroupName = ResManager.loadKDString("默认考核组", "ObjectScopeDomainService_1", "opmc-epa-business",
                new Object[0]);
        String defaultScopeDesc = ResManager.loadKDString("默认生成的评估对象范围", "ObjectScopeDomainService_2", "opmc-epa-business",
                new Object[0]);
        String defaultGroupDesc = ResManager.loadKDString("默认生成的考核组", "ObjectScopeDomainService_3", "opmc-epa-business",
                new Object[0]);
        // Read once, so the scope and the group record the same creator.
        Long creator = RequestContext.get().getCurrUserId();
        //生成默认评估对象范围
        DynamicObject objectScope = new ObjectScopeEntityService().generateEmpty();
        objectScope.set("scheme", schemeId);
        objectScope.set("number", "1010_S");
        objectScope.set("name", defaultScopeName);
        objectScope.set("description", defaultScopeDesc);
        objectScope.set("status", "C");
        objectScope.set("enable", "1");
        objectScope.set("creator", creator);
        // The scope must be saved before the group is built, since the group needs the id assigned
        // on save.
        DynamicObject savedObjectScope = (DynamicObject) new ObjectScopeEntityService().saveOne(objectScope);

        //生成默认考核组
        DynamicObject assessGroup = new AssessGroupEntityService().generateEmpty();
        assessGroup.set("scheme", schemeId);
        // Links the default group to the scope just saved, using the id that saveOne returned.
        assessGroup.set("objectscope", savedObjectScope.getLong("id"));
        assessGroup.set("isdefault", "1");

        // Fields set before this call, such as scheme, objectscope and isdefault, are already on
        // the object when the code rule is looked up and the number is generated.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("epa_assessgroup", assessGroup, "");
        // The generated sequence is appended to the scope's literal prefix, so both default
        // records share that leading text.
        assessGroup.set("number", "1010_S" + CodeRuleServiceHelper.getNumber(codeRuleInfo, assessGroup));
        assessGroup.set("name", defaultGroupName);
        assessGroup.set("description", defaultGroupDesc);
        assessGroup.set("status", "C");
        assessGroup.set("enable", "1");
        assessGroup.set("creator", creator);
        new AssessGroupEntityService().saveOne(assessGroup);
    }

    public void deleteById(Long id) {
        new ObjectScopeEntityService().deleteById(id);
    }

    /**
     * Delegates to generateEmptyDynamicObject, which is a different entity-service method from the
     * generateEmpty used inside generateDefaultData.
     */
    public DynamicObject generateEmpty() {
        return new ObjectScopeEntityService().generateEmptyDynamicObject();
    }

    public DynamicObject queryOne(Long id) {
        return new ObjectScopeEntityService().queryOne(id);
    }

    public DynamicObject[] query(QFilter[] queryFilters) {
        return new ObjectScopeEntityService().query(queryFilters);
    }
}
