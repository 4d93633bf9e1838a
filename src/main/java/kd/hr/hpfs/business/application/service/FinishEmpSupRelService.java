/*
 * Ends the superior relations (hrpi_empsuprel) of a person whose position relation ends, through
 * the change record of the bill, so that the relations end when the record takes effect and come
 * back when it is rolled back.
 */
package kd.hr.hpfs.business.application.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hpfs.utils.ChgUtils;

/**
 * 结束员工上级汇报关系服务
 */
public final class FinishEmpSupRelService {
    private static final Log LOG = LogFactory.getLog(FinishEmpSupRelService.class);
    private static final FinishEmpSupRelService INSTANCE = new FinishEmpSupRelService();
    private static final String SUP_REL = "hrpi_empsuprel";

    public static FinishEmpSupRelService getInstance() {
        return INSTANCE;
    }

    /**
     * Ends, on the day before the bill's effective date (not before a relation's start), the
     * bill's employee's current superior relations, each as an update entry of the bill's change
     * record held by the running operation.
     *
     * @param bill                the bill whose before-side position relation ends
     * @param onlyBeforePosRelation true when the person stays and only leaves the bill's
     *                            before-side position relation (a transfer), so only the relations
     *                            of that position relation end; false when the person leaves (a
     *                            termination), so all of them end
     */
    public void finishSupRel(DynamicObject bill, boolean onlyBeforePosRelation) {
        DynamicObject chgRecord = ChgRecordOpHelper.getChgRecords().get(bill.getLong("affrecord"));
        if (chgRecord == null || bill.getDate("b_effectivedate") == null) {
            LOG.info("finishSupRel skipped, no change record or effective date, bill:{}", bill.getPkValue());
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("employee", "=", bill.getLong("bb_em_tid.id")));
        filters.add(new QFilter("iscurrentdata", "=", Boolean.TRUE));
        if (onlyBeforePosRelation) {
            filters.add(new QFilter("empposorgrel", "=", bill.getLong("bb_po_tid.id")));
        }
        DynamicObject[] supRels = new HRBaseServiceHelper(SUP_REL).loadDynamicObjectArray(filters.toArray(new QFilter[0]));
        String employeeModel = ChgUtils.getEntityAndClassify(Collections.singletonList(SUP_REL)).get(SUP_REL);
        String timelineType = ChgUtils.getTimelineModelTypeMap(Collections.singleton(SUP_REL)).get(SUP_REL);
        String privacyPropJson = ChgUtils.getPrivacyPropJson();
        Date endDate = HRDateTimeUtils.getBeforeDay(bill.getDate("b_effectivedate"));
        for (DynamicObject supRel : supRels) {
            DynamicObject entryItem = chgRecord.getDynamicObjectCollection("paramentry").addNew();
            String dataBefore = ChgUtils.setDataBefore(entryItem, supRel, privacyPropJson);
            boolean beforeStart = HRDateTimeUtils.dayBefore(endDate, supRel.getDate("startdate"));
            supRel.set("enddate", beforeStart ? supRel.getDate("startdate") : endDate);
            ChgUtils.buildChgRecordEntry(entryItem, "1", SUP_REL, supRel, supRel, dataBefore, employeeModel,
                    timelineType, privacyPropJson);
        }
        LOG.info("finishSupRel bill:{}, ended:{}", bill.getPkValue(), supRels.length);
    }
}
