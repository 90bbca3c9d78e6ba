package cn.rongcloud.rce.kit.lock.manager;

/**
 * Whether the app is locked, for this run of the process; a login sets it unlocked (1).
 */
public class LockManager {

    private static final LockManager INSTANCE = new LockManager();

    private volatile int lockState;

    private LockManager() {
    }

    public static LockManager getInstance() {
        return INSTANCE;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }
}
