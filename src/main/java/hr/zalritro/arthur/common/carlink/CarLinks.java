/*
 * Singleton hub for car-integration links. On construction it tries to instantiate a fixed list of
 * link classes by reflection and keeps those that succeed, keyed by class name. One link is
 * current at a time; a built-in default stands in when none is selected. Calls, screen metrics,
 * key mapping and playback go only to the current link, while lifecycle, dialog and vehicle-id
 * calls go to every loaded link. setCurrentLink also swaps the audio and location overrides in
 * Plugins and refreshes orientation on the activity remembered from onActivityCreated.
 */
package hr.zalritro.arthur.common.carlink;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import carlink.CarLinkImpl;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.plugins.IPlugin;
import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.common.plugins.IPluginLocation;
import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.services.NotificationService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class CarLinks implements IPlugin {
    /**
     * Returns a constant false, so isSupported is always true.
     */
    private static boolean isFeatureDisabled() {
        return false;
    }

    public static boolean isSupported() {
        return !isFeatureDisabled();
    }

    private static CarLinks instance = null;

    /**
     * True only when the Bosch link is both current and connected.
     */
    public static boolean isBoschActive() {
        return getInstance().isLinkActive("hr.zalritro.arthur.bosch.BoschCarlink");
    }

    /**
     * Returns the link cast to clazz, or null when the link is null or lacks that capability.
     */
    private Object castLink(ICarLink link, Class clazz) {
        return link != null && clazz.isInstance(link) ? clazz.cast(link) : null;
    }

    /**
     * Fallback link. hasActiveLink and hasKnownLink test identity against it, so it must never be
     * replaced.
     */
    private final ICarLink defaultLink = new CarLinkImpl();
    private ICarLink currentLink = defaultLink;
    /**
     * Class name to link instance. registerApplication removes entries whose registration threw.
     */
    private final Hashtable links = new Hashtable();
    /**
     * A name is added before its constructor runs, so a class whose constructor throws counts as
     * loaded but has no entry in links.
     */
    private final HashSet loadedPlugins = new HashSet();
    /**
     * Weak so the activity can still be collected. It is set in onActivityCreated and cleared in
     * onActivityDestroyed.
     */
    private WeakReference activityRef;

    private CarLinks() {
        registerPlugins();
    }

    /**
     * Needs a public no-argument constructor. Every failure is silent.
     */
    private void loadPlugin(String path) {
        try {
            Class clazz = Class.forName(path);
            Constructor ctor = clazz.getConstructor(new Class[]{});
            loadedPlugins.add(path);
            ICarLink link = (ICarLink) ctor.newInstance(new Object[]{});
            links.put(path, link);

            DiagnosticLog.debug(this, "Loaded plugin: " + path);
        } catch (Exception ex) {
        }
    }

    /**
     * McLarenPlugin is tried only on O and later, and the demo plugin only when McLarenPlugin was
     * not marked loaded. On an older device, for example, the demo plugin is tried.
     */
    private void registerPlugins() {
        loadPlugin("hr.zalritro.arthur.bosch.BoschCarlink");
        loadPlugin("hr.zalritro.arthur.harman.HarmanCarlink");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            loadPlugin("hr.zalritro.arthur.mclaren.McLarenPlugin");
        }
        if (!isPluginLoaded("hr.zalritro.arthur.mclaren.McLarenPlugin")) {
            loadPlugin("hr.zalritro.arthur.mclaren.McLarenDemoPlugin");
        }
        loadPlugin("hr.zalritro.arthur.flyaudio.FlyAudioPlugin");
        loadPlugin("hr.zalritro.arthur.mg.MgPlugin");
        loadPlugin("hr.zalritro.arthur.weblink.WeblinkCarlink");
        loadPlugin("hr.zalritro.arthur.pioneer.PioneerCarlink");
        loadPlugin("hr.zalritro.arthur.w601.W601Carlink");
        loadPlugin("hr.zalritro.plugins.android_auto.AndroidAutoPlugin");
        loadPlugin("com.zalritro.iveco.link.IvecoLink");

        loadPlugin("com.stellantis.crony2.link.Crony2Link");
        loadPlugin("hr.zalritro.arthur.mg2.MgPlugin2");

        loadPlugin("hr.zalritro.arthur.daf.DafCarlink");
    }

    /**
     * Built lazily under the lock. The first call pays for all reflective plugin loading.
     */
    public static synchronized CarLinks getInstance() {
        if (instance == null) {
            instance = new CarLinks();
        }
        return instance;
    }

    /**
     * Does nothing when no activity is held, the activity has been collected, or it is not an App.
     * On the main thread the orientation is updated directly; otherwise the update is posted to
     * the activity's UI thread.
     */
    private void refreshActivity() {
        Activity activity = activityRef == null ? null : (Activity) activityRef.get();
        if (activity == null) {
            return;
        }
        if (activity instanceof App) {
            App app = (App) activity;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                app.updateOrientation();
            } else {
                activity.runOnUiThread(() -> {
                    app.updateOrientation();
                });
            }
        }
    }

    public boolean call(String number) {
        return currentLink.call(number);
    }

    public boolean canCall() {
        return currentLink.canCall();
    }

    /**
     * Takes the absolute value, so a link returning -160 yields 160.
     */
    public int dpi(View v) {
        return Math.abs(currentLink.dpi(v));
    }

    @Override
    public void exitApplication(Application application) {
        Iterator it = links.values().iterator();
        while (it.hasNext()) {
            ICarLink link = (ICarLink) it.next();
            link.exitApplication(application);
        }
    }

    /**
     * Asks every loaded link, not just the current one, and skips null or empty ids. The result
     * follows Hashtable iteration order, which is unspecified.
     */
    public Collection getVehicleIds() {
        Iterator it = links.values().iterator();
        ArrayList list = new ArrayList();
        while (it.hasNext()) {
            ICarLink link = (ICarLink) it.next();
            String vId = link.getVehicleID();
            if (vId != null && vId.length() != 0) {
                list.add(vId);
            }
        }
        return list;
    }

    /**
     * True when no link is selected (the default is current) or when one of five named links is
     * current and connected.
     */
    public boolean hasKnownLink() {
        return currentLink == defaultLink || isLinkActive("hr.zalritro.arthur.weblink.WeblinkCarlink") || isLinkActive("hr.zalritro.arthur.bosch.BoschCarlink") || isLinkActive("hr.zalritro.plugins.android_auto.AndroidAutoPlugin") || isLinkActive("hr.zalritro.arthur.harman.HarmanCarlink") || isLinkActive("hr.zalritro.arthur.daf.DafCarlink");
    }

    public String getProperty(String key) {
        return currentLink.getProperty(key);
    }

    public boolean inCall() {
        return currentLink.inCall();
    }

    public boolean hasActiveLink() {
        return currentLink != defaultLink;
    }

    public boolean isLinkActive(String name) {
        // Identity check against the stored instance. An unloaded name gives null, which never
        // equals currentLink because setCurrentLink substitutes the default.
        return currentLink == links.get(name) && currentLink.isConnected();
    }

    public boolean isPluginLoaded(String name) {
        return loadedPlugins.contains(name);
    }

    public ICarLink getLoadedLink(String name) {
        return (ICarLink) links.get(name);
    }

    public int lockedOrientation() {
        int lockedOrientation = currentLink.lockedOrientation();
        // A link value of 0 means no lock of its own, so the Natives value is used instead.
        return lockedOrientation != 0 ? lockedOrientation : Natives.lockedOrientation();
    }

    public int mainScreenFlags() {
        return currentLink.mainScreenFlags();
    }

    public int mapKey(int code, KeyEvent ev) {
        return currentLink.mapKey(code, ev);
    }

    public void setCurrentLink(ICarLink currentLink) {
        // The outgoing link's location capability is captured before currentLink is overwritten,
        // since the comparison below needs both.
        IPluginLocation currentLocationLink = (IPluginLocation) castLink(this.currentLink, IPluginLocation.class);
        IPluginLocation newLocationLink = (IPluginLocation) castLink(currentLink, IPluginLocation.class);

        this.currentLink = currentLink == null ? defaultLink : currentLink;

        // The audio override comes from the new current link, or null when it lacks IPluginAudio.
        // The same applies to the location override.
        Plugins.getInstance().setAudioOverride((IPluginAudio) castLink(this.currentLink, IPluginAudio.class));
        Plugins.getInstance().setLocationOverride(newLocationLink);

        if (currentLocationLink != null && newLocationLink == null) {
            // Acts only when the old link supplied location and the new one does not, and skips
            // this when no scheduler instance exists.
            if (FrameScheduler.peekInstance() != null) {
                // Ako locatin plugin zatvori trenutnu lokaciju
                // potrebno je da mi dođemo sa svoje lokacije
                FrameScheduler.peekInstance().ensureRunning();
            }
        }

        // Orientation depends on lockedOrientation, which now comes from the new link.
        refreshActivity();
    }

    public void onActivityCreated(Activity activity) {
        // The activity is stored before the fan-out so a link that calls setCurrentLink during the
        // callback can refresh it.
        activityRef = new WeakReference(activity);
        Iterator it = links.values().iterator();
        while (it.hasNext()) {
            ICarLink link = (ICarLink) it.next();
            link.onActivityCreated(activity);
        }
    }

    public void onActivityDestroyed(Activity activity) {
        Iterator it = links.values().iterator();
        while (it.hasNext()) {
            ICarLink link = (ICarLink) it.next();
            link.onActivityDestroyed(activity);
        }
        // Cleared after the callbacks so later refreshActivity calls do nothing.
        activityRef = null;
    }

    public void onActivityPaused(Activity activity) {
        Iterator it = links.values().iterator();
        while (it.hasNext()) {
            IPlugin link = (ICarLink) it.next();
            if (link != null) {
                link.onActivityPaused(activity);
            }
        }
    }

    public void onActivityResumed(Activity activity) {
        Iterator it = links.values().iterator();
        while (it.hasNext()) {
            ICarLink link = (ICarLink) it.next();
            link.onActivityResumed(activity);
        }
    }

    public void onActivityStarted(Activity activity) {
        Iterator it = links.values().iterator();
        while (it.hasNext()) {
            ICarLink link = (ICarLink) it.next();
            link.onActivityStarted(activity);
        }
    }

    public void onActivityStopped(Activity activity) {
        Iterator it = links.values().iterator();
        while (it.hasNext()) {
            ICarLink link = (ICarLink) it.next();
            link.onActivityStopped(activity);
        }
    }

    public void onSplashFinished(Activity activity) {
        Iterator it = links.values().iterator();
        while (it.hasNext()) {
            ICarLink link = (ICarLink) it.next();
            link.onSplashFinished(activity);
        }
    }

    public void notifyUser(boolean val) {
        // If the current link does not handle the notification (returns false),
        // NotificationService shows it instead.
        if (!currentLink.showNotification(val)) {
            NotificationService.showNotification(val);
        }
    }

    public boolean playFile(String filePath) {
        return currentLink.playFile(filePath);
    }

    public boolean playToFile() {
        return currentLink.playToFile();
    }

    @Override
    public void registerApplication(Application application) {
        // Failed keys are collected and removed after the loop, because removing from the
        // Hashtable while iterating its entry set would break the iterator. Throwable is caught so
        // class-loading errors are also caught. A removed link stays in loadedPlugins and may
        // still be currentLink.
        ArrayList invalidLinks = new ArrayList();
        Iterator it = links.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            try {
                ICarLink value = (ICarLink) entry.getValue();
                value.registerApplication(application);
            } catch (Throwable ex) {
                DiagnosticLog.info(this, "Exception in registerApplication() - removing car link: " + (String) entry.getKey(), ex);
                invalidLinks.add((String) entry.getKey());
            }
        }
        it = invalidLinks.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            links.remove(key);
        }
    }

    public void registerDialog(Dialog d) {
        Iterator it = links.values().iterator();
        while (it.hasNext()) {
            ICarLink link = (ICarLink) it.next();
            link.registerDialog(d);
        }
    }

    public void showHomeScreen() {
        currentLink.showHomeScreen();
    }

}
