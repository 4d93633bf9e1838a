/*
 * Holds the change records of the operation running on this thread, keyed by record id, and the
 * ids of the records it takes into effect, so that the plugins of one operation can pass them on.
 * The plugin that sets them clears them when the operation returns.
 */
package kd.sdk.hr.hpfs.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事务变动记录操作临时变量
 */
public final class ChgRecordOpHelper {
    private static final ThreadLocal<Map<Long, DynamicObject>> CHG_RECORDS = new ThreadLocal<>();
    private static final ThreadLocal<Set<Long>> EFFECT_CHG_RECORD_IDS = new ThreadLocal<>();

    private ChgRecordOpHelper() {
    }

    public static void setChgRecords(Map<Long, DynamicObject> chgRecords) {
        CHG_RECORDS.set(chgRecords);
    }

    /**
     * The records set for this operation, or an empty map when none are.
     */
    public static Map<Long, DynamicObject> getChgRecords() {
        Map<Long, DynamicObject> chgRecords = CHG_RECORDS.get();
        return chgRecords == null ? new HashMap<>() : chgRecords;
    }

    public static void clearChgRecords() {
        CHG_RECORDS.remove();
    }

    public static void setEffectChgRecordIds(Set<Long> effectChgRecordIds) {
        EFFECT_CHG_RECORD_IDS.set(effectChgRecordIds);
    }

    public static Set<Long> getEffectChgRecordIds() {
        Set<Long> ids = EFFECT_CHG_RECORD_IDS.get();
        return ids == null ? new HashSet<>() : ids;
    }

    public static void clearEffectChgRecordIds() {
        EFFECT_CHG_RECORD_IDS.remove();
    }
}
