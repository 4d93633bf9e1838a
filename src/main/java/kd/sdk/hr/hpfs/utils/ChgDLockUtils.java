/*
 * Locks personnel change bills one by one under a lock named after the bill id, so that two
 * operations do not synchronise the same bill at once. A bill whose lock is held elsewhere is left
 * out of the returned map.
 */
package kd.sdk.hr.hpfs.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 人员异动单分布式锁
 */
public final class ChgDLockUtils {
    private static final Log LOG = LogFactory.getLog(ChgDLockUtils.class);

    private ChgDLockUtils() {
    }

    public static Map<Long, DLock> lock(List<DynamicObject> bills) {
        Map<Long, DLock> locks = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            DLock lock = DLock.create("hpfs/perchgbill/" + billId);
            if (lock.tryLock()) {
                locks.put(billId, lock);
            } else {
                LOG.warn("bill {} is locked by another operation", billId);
            }
        }
        return locks;
    }

    public static List<DynamicObject> getLockedBills(List<DynamicObject> bills, Set<Long> lockedIds) {
        return bills.stream().filter(bill -> lockedIds.contains(bill.getLong("id"))).collect(Collectors.toList());
    }

    public static void unlock(Map<Long, DLock> locks) {
        locks.values().forEach(DLock::unlock);
    }
}
