/*
 * Wraps the system ActivityManager for the calling app's own tasks. getAppTaskHandles wraps each
 * AppTask in an AppTaskHandle, whose check compares the task's base intent action with the mySPIN
 * main action string. startMySpinActivity launches a component with that same action in a new
 * task.
 */
package com.bosch.myspin.serversdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ActivityTaskManager} eases interaction with the ActivityManager
 */
final class ActivityTaskManager {
    private final ActivityManager activityManager;
    private final Context context;

    ActivityTaskManager(Context context) {
        this.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @NonNull
    public List<TaskHandle> getAppTaskHandles() {
        final List<TaskHandle> appTaskHandles = new ArrayList<>();
        // getAppTasks lists only tasks belonging to the calling app; an app with no tasks yields
        // an empty list, never null, as the annotation requires.
        final List<ActivityManager.AppTask> currentTasks = activityManager.getAppTasks();
        for (ActivityManager.AppTask appTask : currentTasks) {
            appTaskHandles.add(new AppTaskHandle(appTask));
        }
        return appTaskHandles;
    }

    public void startMySpinActivity(ComponentName componentName) {
        final Intent intent = new Intent("com.bosch.myspin.action.MAIN");
        intent.setComponent(componentName);
        // FLAG_ACTIVITY_NEW_TASK is required because the stored context need not be an Activity,
        // and starting an activity from a non-Activity context without it fails.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent, null);
    }

    final class AppTaskHandle implements TaskHandle {
        @NonNull
        final ActivityManager.AppTask appTask;

        AppTaskHandle(@NonNull ActivityManager.AppTask appTask) {
            this.appTask = appTask;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean hasCorrectAction() {

            final Intent intent = appTask.getTaskInfo().baseIntent;
            // Calling equalsIgnoreCase on the literal makes a base intent without an action return
            // false instead of throwing.
            return "com.bosch.myspin.action.MAIN".equalsIgnoreCase(intent.getAction());

        }

        @Override
        public void finishAndRemove() {
            appTask.finishAndRemoveTask();
        }

        @SuppressLint("NewApi")
        @Override
        public String toString() {
            return appTask.getTaskInfo().taskDescription.toString();
        }
    }
}
