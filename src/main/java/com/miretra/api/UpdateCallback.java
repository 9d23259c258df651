package com.miretra.api;

/**
 *
 * Callback for reporting an update action and whether it succeeded.
 */
public interface UpdateCallback {

    /**
     * Reports the action name and whether it succeeded.
     */
    public void doUpdate(String action, boolean success);

}
