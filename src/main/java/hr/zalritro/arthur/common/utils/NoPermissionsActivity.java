/*
 * Screen that holds the user until every permission in permissionItems is granted, then runs any
 * pending action and forwards to the stored intent or to the main activity. While the screen is
 * resumed, a poller on the main looper checks every 100 ms whether a car link is active. It swaps
 * the content between a hint text and a list of permission rows whenever that state changes.
 * Tapping an ungranted row requests its permission through PermissionHelper, or opens the app's
 * settings page once the request has been made and the system stops offering a rationale. onResume
 * checks the grants again, so returning from settings with everything granted moves on.
 */
package hr.zalritro.arthur.common.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.ResourceIdsJ;
import hr.zalritro.arthur.common.ResourceIdsK;
import hr.zalritro.arthur.common.ResourceIdsL;
import hr.zalritro.arthur.common.carlink.CarLinks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoPermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Holds one entry, fine location. Any added entry joins both grant checks and the list.
     */
    private static final PermissionItem[] REQUIRED_PERMISSIONS = new PermissionItem[]{
            new PermissionItem("android.permission.ACCESS_FINE_LOCATION", ResourceIdsL.fine_location, ResourceIdsL.rationale_location)
    };

    /**
     * Both permission checks iterate this list.
     */
    private static final ArrayList<PermissionItem> permissionItems = new ArrayList<>(Arrays.asList(REQUIRED_PERMISSIONS));

    /**
     * Static, so it outlives any single activity instance. finishAndContinue runs it once and then
     * clears it.
     */
    private static Runnable pendingAction;

    private static class PermissionItem {
        final String permission;
        final int labelRes;
        final int descriptionRes;

        PermissionItem(String permission, int labelRes, int descriptionRes) {
            this.permission = permission;
            this.labelRes = labelRes;
            this.descriptionRes = descriptionRes;
        }

        boolean isGranted(Context ctx) {
            return ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Cached as a row's tag, so a recycled row skips findViewById.
     */
    private static class ItemViews {
        final CheckBox checkBox;
        final TextView titleView;
        final TextView descriptionView;

        ItemViews(TextView text, TextView desc, CheckBox box) {
            titleView = text;
            descriptionView = desc;
            checkBox = box;
        }
    }

    public interface PermissionAction {
        void perform(Context context, Runnable onDone);
    }

    /**
     * Same check as hasAllPermissions against this activity. Returns true when the list is empty.
     */
    private boolean allPermissionsGranted() {
        for (PermissionItem item : permissionItems) {
            if (!item.isGranted(this)) return false;
        }
        return true;
    }

    /**
     * Static form that needs no instance. Returns true when the list is empty.
     */
    public static boolean hasAllPermissions(Context ctx) {
        for (PermissionItem item : permissionItems) {
            if (!item.isGranted(ctx)) return false;
        }
        return true;
    }

    /**
     * The poller is cancelled before leaving, so a queued run cannot swap content on a finishing
     * activity. The forward intent gets NEW_TASK and CLEAR_TASK, so it replaces the task instead
     * of stacking on it.
     */
    private void finishAndContinue() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        poller.cancel();
        if (forwardIntent != null) {
            forwardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(forwardIntent);
        } else {
            App.startMainActivity(this);
        }
        finish();
    }

    /**
     * Per-permission flag in a private preferences file, set after a request result. False means
     * the permission was never asked for here.
     */
    private boolean readRequestFlag(String perm) {
        SharedPreferences prefs = getSharedPreferences("NoPermissionsActivity", MODE_PRIVATE);
        return prefs.getBoolean(perm, false);
    }

    /**
     * Replaces the content with a padded explanation text that fills the layout.
     */
    private void showRationaleView() {
        TextView tv = new TextView(this);
        tv.setText(ResourceIdsL.coarse_location_required_explanation);
        tv.setPadding(10, 10, 10, 10);
        LinearLayout layout = new LinearLayout(this);
        layout.addView(tv, new LinearLayout.LayoutParams(-1, -1));
        setContentView(layout);
        // A tap anywhere on the hint closes the screen.
        layout.setOnClickListener(this::close);
    }

    private void close(View view) {
        finish();
    }

    private void saveRequestFlag(String perm) {
        SharedPreferences.Editor editor = getSharedPreferences("NoPermissionsActivity", MODE_PRIVATE).edit();
        editor.putBoolean(perm, true);
        editor.apply();
    }

    /**
     * Binds one row per PermissionItem. Granted rows are checked, dimmed to half alpha, disabled
     * and left without a click handler.
     */
    class PermissionAdapter extends ArrayAdapter<PermissionItem> {
        private final LayoutInflater inflater;

        PermissionAdapter(Context context, List<PermissionItem> items) {
            super(context, ResourceIdsK.no_permissions_item, items);
            inflater = getLayoutInflater();
        }

        /**
         * Reads only the first permission and the first result, matching the one-element arrays
         * built in getView. The flag is saved even on denial, so the next tap can detect a
         * permanent denial.
         */
        private void onRequestResult(CheckBox cb, View root, String[] perms, int[] results) {
            boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            if (perms.length > 0) {
                String perm = perms[0];
                saveRequestFlag(perm);
            }
            cb.setChecked(granted);
            root.setAlpha(granted ? 0.5f : 1.f);

            // Finishing here moves on right after the last grant, without waiting for onResume.
            if (allPermissionsGranted()) {
                finishAndContinue();
            }
        }

        /**
         * A non-null action replaces the whole request flow and is given a null completion
         * callback.
         */
        private void requestItemPermission(PermissionAction permissionAction, String[] perms, View root) {
            if (permissionAction != null) {
                permissionAction.perform(NoPermissionsActivity.this, null);
                return;
            }
            ItemViews iv = (ItemViews) root.getTag();
            // Once asked and the system no longer shows a rationale, only the app settings can grant it
            if (readRequestFlag(perms[0]) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(NoPermissionsActivity.this, perms[0])) {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                i.setData(uri);
                startActivity(i);
            } else {
                // The checkbox comes from the tag set in getView, so root must be a row built
                // there.
                PermissionHelper.requestPermissions(NoPermissionsActivity.this, perms, (permissions, grantResults) -> PermissionAdapter.this.onRequestResult(iv.checkBox, root, permissions, grantResults));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PermissionItem item = getItem(position);
            CheckBox cb;
            TextView tvTitle;
            TextView tvDesc;
            // A new row is inflated and its views are cached in the tag; a recycled row reuses the
            // cached views.
            if (convertView == null) {
                convertView = inflater.inflate(ResourceIdsK.no_permissions_item, null);
                tvTitle = convertView.findViewById(ResourceIdsJ.title);
                tvDesc = convertView.findViewById(ResourceIdsJ.text);
                cb = convertView.findViewById(ResourceIdsJ.checkBox);
                convertView.setTag(new ItemViews(tvTitle, tvDesc, cb));
            } else {
                ItemViews iv = (ItemViews) convertView.getTag();
                cb = iv.checkBox;
                tvTitle = iv.titleView;
                tvDesc = iv.descriptionView;
            }
            tvTitle.setText(item.labelRes);
            tvDesc.setText(item.descriptionRes);
            boolean granted = item.isGranted(NoPermissionsActivity.this);
            cb.setChecked(granted);
            // Alpha and listener are set in both branches because a recycled row may carry the
            // other state.
            if (!granted) {
                String[] perms = new String[]{item.permission};
                convertView.setAlpha(1.f);
                convertView.setOnClickListener(new PermissionClickListener(this, null, perms));
            } else {
                convertView.setAlpha(0.5f);
                convertView.setOnClickListener(null);
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            PermissionItem item = getItem(position);
            return item != null && !item.isGranted(NoPermissionsActivity.this);
        }

        /**
         * Static entry point that lets PermissionClickListener, a separate top-level class, reach
         * the private requestItemPermission.
         */
        public static void handleItemClick(PermissionAdapter adapter, PermissionAction action, String[] perms, View view) {
            adapter.requestItemPermission(action, perms, view);
        }

    }

    // While a car link is active only a hint is shown, otherwise the permission list
    private class Poller implements Runnable {
        /**
         * Main-looper handler, so every run and every content swap happens on the UI thread.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Null forces the first run to build content whatever the link state.
         */
        Boolean lastGranted = null;
        boolean cancelled = false;

        /**
         * Both steps are needed: removeCallbacks drops a queued run, and cancelled makes any later
         * run return before it reschedules.
         */
        public void cancel() {
            handler.removeCallbacks(poller);
            cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) return;

            boolean granted = CarLinks.getInstance().hasActiveLink();
            // Content is rebuilt only on a change. For example, false followed by true shows the
            // hint once, and further true results leave it alone.
            if (lastGranted == null || lastGranted != granted) {
                if (granted) {
                    showRationaleView();
                } else {
                    buildPermissionList();
                }
                lastGranted = granted;
            }
            // Reschedules itself every 100 ms until cancelled.
            handler.postDelayed(poller, 100);
        }
    }

    private final Poller poller = new Poller();

    /**
     * Intent started once everything is granted. When it is null, the main activity is started
     * instead.
     */
    private Intent forwardIntent;

    private void buildPermissionList() {
        setContentView(ResourceIdsK.no_permissions_activity);
        ((TextView) findViewById(ResourceIdsJ.header)).setText(ResourceIdsL.app_requires_this_permissions);
        ListView listView = findViewById(ResourceIdsJ.list);
        PermissionAdapter adapter = new PermissionAdapter(this, permissionItems);
        listView.setAdapter(adapter);
    }

    /**
     * The forward intent travels in the extra named intent. A Service has no activity task, so in
     * that case the activity starts in a new, cleared task.
     */
    public static void start(Context context, Intent forwardIntent) {
        Intent intent = new Intent(context, NoPermissionsActivity.class);
        intent.putExtra("intent", forwardIntent);

        if (context instanceof Service) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves forwardIntent null, which leads to the main activity.
        Intent intent = (Intent) getIntent().getParcelableExtra("intent");
        if (intent != null) {
            forwardIntent = intent;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes every result on to PermissionHelper unchanged.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, which covers grants made in the settings screen.
        if (allPermissionsGranted()) {
            finishAndContinue();
        } else {
            // Resetting both fields restarts polling and forces the content to be rebuilt on this
            // run.
            poller.lastGranted = null;
            poller.cancelled = false;
            poller.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not in the foreground.
        poller.cancel();
    }
}
