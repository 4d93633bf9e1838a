/*
 * Queries the rows of any person-information entity.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员信息通用仓储
 */
public final class CommonRepository {
    private CommonRepository() {
    }

    /**
     * Builds a helper for the given entity on each call and returns only the selected fields;
     * AssignmentRepository, for example, asks hrpi_empposorgrel for assignment and startdate.
     */
    public static DynamicObject[] query(String entityNumber, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entityNumber).query(selectFields, filters);
    }
}
