/*
 * Loads and stores change records (hpfs_chgrecord).
 */
package kd.hr.hpfs.business.domain.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 事务变动记录仓储
 */
public final class ChgRecordRepository {
    /**
     * A single helper for hpfs_chgrecord that all the static methods share.
     */
    private static final HRBaseServiceHelper CHG_RECORD_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");

    private ChgRecordRepository() {
    }

    /**
     * Loads whole records, paramentry rows included, as crossValidateBatch does before it filters
     * out rolled-back records.
     */
    public static DynamicObject[] load(QFilter[] filters) {
        return CHG_RECORD_HELPER.loadDynamicObjectArray(filters);
    }

    /**
     * Queries only the listed fields of the matching records.
     */
    public static DynamicObject[] load(String selectFields, QFilter[] filters) {
        return CHG_RECORD_HELPER.query(selectFields, filters);
    }

    /**
     * Saves the records directly; the rollback operation uses this to store the revoked flag.
     */
    public static void save(DynamicObject[] chgRecords) {
        CHG_RECORD_HELPER.save(chgRecords);
    }
}
