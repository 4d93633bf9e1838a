/*
 * Person-information repositories that the personnel change plugins read: assignments and the
 * position relations (hrpi_empposorgrel) of assignments and employees. Queries of "current"
 * relations take the current, undeleted rows.
 */
package kd.sdk.hr.hpfs.business.internal;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员信息仓储
 */
public final class Repository {
    private Repository() {
    }

    /**
     * 任职
     */
    public static final class AssignmentRepository {
        private static final HRBaseServiceHelper ASSIGNMENT_HELPER = new HRBaseServiceHelper("hrpi_assignment");

        private AssignmentRepository() {
        }

        public static DynamicObject[] loadDynamicObjectArray(Set<Long> ids) {
            return ASSIGNMENT_HELPER.loadDynamicObjectArray(ids.toArray());
        }
    }

    /**
     * 任职经历
     */
    public static final class EmpposorgrelRepository {
        private static final HRBaseServiceHelper EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

        private EmpposorgrelRepository() {
        }

        public static DynamicObject[] load(String selectFields, QFilter[] filters) {
            return EMPPOSORGREL_HELPER.query(selectFields, filters);
        }

        public static DynamicObject[] load(String selectFields, Set<Long> ids) {
            return EMPPOSORGREL_HELPER.loadDynamicObjectArray(ids.toArray());
        }

        /**
         * The current relations with the given sequence number of the assignments.
         */
        public static DynamicObject[] queryByAssignmentIds(List<Long> assignmentIds, int orgRelSeq, String selectFields) {
            return EMPPOSORGREL_HELPER.query(selectFields, new QFilter[]{new QFilter("assignment", "in", assignmentIds),
                    new QFilter("orgrelseq", "=", orgRelSeq), current()});
        }

        /**
         * The current relations of the employees.
         */
        public static DynamicObject[] queryByEmployeeIds(List<Long> employeeIds) {
            return EMPPOSORGREL_HELPER.query("", new QFilter[]{new QFilter("employee", "in", employeeIds), current()});
        }

        private static QFilter current() {
            return new QFilter("iscurrentdata", "=", Boolean.TRUE).and(new QFilter("isdeleted", "=", Boolean.FALSE));
        }
    }
}
