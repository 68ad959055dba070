/*
 * Attachments uploaded on an evaluation object. They are kept as platform attachment records
 * (bos_attachment) whose bill type is the evaluation object entity and whose owner id is the
 * evaluation object's id.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ActEvalObjAttachmentService {

    private static final HRBaseServiceHelper ATTACHMENT_HELPER = new HRBaseServiceHelper("bos_attachment");

    /**
     * 查询考核对象的附件数量
     *
     * @param actEvalObjId 考核对象ID
     * @return 附件数量
     */
    public int countAttachments(Long actEvalObjId) {
        if (actEvalObjId == null || actEvalObjId == 0L) {
            return 0;
        }
        // The owner id is stored as text, so the long id is converted before comparing.
        QFilter filter = new QFilter("fbilltype", "=", "epa_actevalobj");
        filter.and("finterid", "=", Long.toString(actEvalObjId));
        return ATTACHMENT_HELPER.count("bos_attachment", new QFilter[]{filter});
    }
}
