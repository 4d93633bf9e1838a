/*
 * Stand-in for the business platform: a named lock, held in this process.
 */
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DLock {
    /**
     * Unlike the platform's distributed lock, which servers share, a key here is held only against
     * other DLock objects in this JVM.
     */
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        locked = HELD.add(key);
        return locked;
    }

    public void unlock() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }

}
