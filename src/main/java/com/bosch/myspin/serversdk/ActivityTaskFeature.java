package com.bosch.myspin.serversdk;

import android.content.ComponentName;
import android.content.Context;

import com.bosch.myspin.serversdk.utils.Logger;

import java.util.List;

/**
 * Logic to relaunch the app in a task started with the mySPIN main action.
 */
public final class ActivityTaskFeature {
    /**
     * Define log tag
     */
    private static final Logger.LogComponent logComponent = Logger.LogComponent.SDKMain;
    /**
     * Set by initialize and cleared by deinitialize, which also turns the feature off.
     */
    ActivityTaskManager taskManager;
    private boolean enabled;

    public void initialize(Context context) {
        taskManager = new ActivityTaskManager(context);
    }

    public void deinitialize() {
        taskManager = null;
        enabled = false;
    }

    /**
     * Returns true only when the activity was started in a new task. It returns false when
     * disabled, when the app has no task, or when a task with the mySPIN main action is kept.
     */
    public boolean relaunchInMySpinTask(ComponentName componentName) {
        Logger.logDebug(logComponent, "ActivityTaskFeature/relaunchInMySpinTask called with: componentName = ["
                + componentName + "], enabled = [" + enabled + "]");
        if (!enabled) {
            return false;
        }
        List<TaskHandle> currentTasks = taskManager.getAppTaskHandles();
        int size = currentTasks.size();
        if (currentTasks.isEmpty()) {
            Logger.logDebug(logComponent, "ActivityTaskFeature/relaunchInMySpinTask empty task list");
            return false;
        }
        // If there is exactly one task and it has the correct intent, then we don't need to restart.
        if (size == 1) {
            // there is only one task. Only if it has not the correct action,
            // remove it and relaunch the activity.
            TaskHandle taskHandle = currentTasks.get(0);
            if (taskHandle.hasCorrectAction()) {
                Logger.logDebug(logComponent, "ActivityTaskFeature/relaunchInMySpinTask exist one task with correct action");
                return false;
            } else {
                Logger.logDebug(logComponent, "ActivityTaskFeature/relaunchInMySpinTask recreation"
                        + " - one task with incorrect action. Removed task: " + taskHandle);
                // The old task is removed before the activity is started, so only the new task
                // remains.
                taskHandle.finishAndRemove();
                taskManager.startMySpinActivity(componentName);
                return true;
            }
        } else {
            boolean noTaskWithCorrectIntent = true;
            // Otherwise we have to remove all tasks with not correct intent and restart the
            // activity if no task with the correct intent is left.
            for (TaskHandle taskHandle : currentTasks) {
                // Every task without the action is removed, even when another task has it. All
                // tasks with the action are kept.
                if (!taskHandle.hasCorrectAction()) {
                    taskHandle.finishAndRemove();
                    Logger.logDebug(logComponent, "ActivityTaskFeature/relaunchInMySpinTask removed task: " + taskHandle);
                } else {
                    noTaskWithCorrectIntent = false;
                }
            }
            Logger.logDebug(logComponent,
                    "ActivityTaskFeature/relaunchInMySpinTask more than one task. "
                            + (noTaskWithCorrectIntent
                            ? "All tasks with incorrect action. Will relaunch"
                            : "Exist at least one task"
                            + "with correct action. Will not relaunch."));
            if (noTaskWithCorrectIntent) {
                // all tasks were removed, so relaunch the activity in a new task
                taskManager.startMySpinActivity(componentName);
            }
            // Example: three tasks, one with the action. Two are removed, nothing is started, and
            // the result is false.
            return noTaskWithCorrectIntent;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
