/*
 * Applies a bill side's organisation values to an assignment.
 */
package kd.sdk.hr.hpfs.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 人员异动模板组装工具
 */
public final class PerChgBillTplAssembleUtils {
    private PerChgBillTplAssembleUtils() {
    }

    /**
     * The assignment's org becomes the bill's org, or, without one, the HR business unit of the
     * new position's admin org; its admin org becomes the bill's managing admin org when the bill
     * has one. Values the bill does not give stay as they are.
     */
    public static void setAssignmentOrgAndAdminOrg(DynamicObject bill, DynamicObject assignment, DynamicObject orgDy,
                                                   DynamicObject manageAdminOrgDy, DynamicObject hrBuOrg) {
        DynamicObject org = orgDy != null ? orgDy : hrBuOrg;
        if (org != null) {
            assignment.set("org", org);
        }
        if (manageAdminOrgDy != null) {
            assignment.set("adminorg", manageAdminOrgDy);
        }
    }
}
