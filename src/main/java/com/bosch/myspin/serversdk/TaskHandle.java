/*
 * Handle on one app task: check its base action, or finish and remove it.
 */
package com.bosch.myspin.serversdk;

public interface TaskHandle {
    boolean hasCorrectAction();

    void finishAndRemove();
}
