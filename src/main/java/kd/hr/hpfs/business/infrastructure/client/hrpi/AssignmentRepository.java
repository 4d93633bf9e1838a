/*
 * Reads the position relations of assignments.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 任职仓储
 */
public final class AssignmentRepository {
    private static final AssignmentRepository INSTANCE = new AssignmentRepository();

    public static AssignmentRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The undeleted primary position relations of the assignments, all of them, so that the
     * caller can take the latest start of each.
     */
    public DynamicObject[] getLatestPrimaryEmpposorgrel(List<Long> assignmentIds) {
        return CommonRepository.query("hrpi_empposorgrel", "assignment,startdate", new QFilter[]{
                new QFilter("assignment", "in", assignmentIds), new QFilter("isprimary", "=", Boolean.TRUE),
                new QFilter("isdeleted", "=", Boolean.FALSE)});
    }
}
