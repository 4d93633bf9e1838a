/*
 * Loads change actions (hpfs_chgaction).
 */
package kd.hr.hpfs.business.domain.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 变动操作仓储
 */
public final class ChgActionRepository {
    /**
     * The one shared instance that getInstance hands out.
     */
    private static final ChgActionRepository INSTANCE = new ChgActionRepository();

    /**
     * Bound to hpfs_chgaction, so every load reads change actions only.
     */
    private final HRBaseServiceHelper chgActionHelper = new HRBaseServiceHelper("hpfs_chgaction");

    public static ChgActionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the full change actions with the given ids, for example the actions named by a bill's
     * affaction.
     */
    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return chgActionHelper.loadDynamicObjectArray(ids);
    }
}
