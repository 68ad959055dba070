/*
 * Stand-in for the performance-file module's domain service of performance files: new empty
 * files and files loaded by id, from the store through PerffileEntityService.
 */
package kd.opmc.pmd.business.domain.perffile.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

public class PerffileDomainService {

    /** A new, unsaved performance file. */
    public DynamicObject generateEmpty() {
        return new PerffileEntityService().generateEmptyDynamicObject();
    }

    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        return new PerffileEntityService().getPerffileListByIds(selectFields, ids);
    }

    /** The whole performance files of the given ids; ids without a file are left out. */
    public DynamicObject[] loadDynamicObjectArray(List<Long> ids) {
        return new PerffileEntityService().loadDynamicObjectArray(ids);
    }
}
