/*
 * Starts the Play in-app review flow on the currently visible activity. launch throws a
 * RuntimeException when there is no activity or no Play services; otherwise it asks ReviewManager
 * for ReviewInfo asynchronously and, only on success, launches the flow with it. Outcomes are only
 * logged.
 */
package hr.zalritro.arthur.services.google;

import com.google.android.gms.tasks.Task;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import hr.zalritro.arthur.common.App;

public class GoogleInAppReviewer {
    private static final String TAG = GoogleInAppReviewer.class.getSimpleName();

    public static final int NO_FLAGS = 0;

    public static void launch() {
        Activity activity = App.getCurrentActivity();
        if (activity == null) {
            throw new RuntimeException("no visible activity");
        }
        if (!Helpers.hasGoogleServices(activity)) {
            throw new RuntimeException("no google services");
        }

        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "review flow started");
                ReviewInfo reviewInfo = task.getResult();

                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // Logs the same message whether or not the flow task succeeded.
                flow.addOnCompleteListener(task1 -> Log.d(TAG, "review flow finished"));
            } else {
                Log.e(TAG, "could not start review flow");
            }
        });
    }
}
