/*
 * Builds one process-wide hub the first time getInstance is called. Overlay plugins and the first
 * supported device plugin are created by reflection, then the CarLinks and analytics singletons
 * are added and a class named Nuance is constructed if present. Lifecycle callbacks go to every
 * plugin in the list in insertion order. Audio and location calls go to whichever implementation
 * is current, chosen in three layers: a built-in stub, a device plugin that replaces it, and a
 * temporary override that falls back to the device layer when cleared. JSON requests of the form
 * provider/method are routed to registered service providers, and every reply leaves through
 * sendResult.
 */
package hr.zalritro.arthur.common.plugins;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import defaults.CarVolumeHelper;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinks;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugins implements IPlugin, IPluginAudio, IPluginLocation {
    private static Plugins instance = null;

    /**
     * Active plugins
     */
    private final List plugins = new ArrayList();
    /**
     * Maps the provider name, which is the part before the slash in a dispatched method, to its
     * IServiceProvider; the first registration under a name wins.
     */
    private final HashMap providerMap = new HashMap();

    private IPluginDevice devicePlugin;
    private boolean callActive;
    /**
     * Not final because a device audio plugin replaces it, which makes setAudioOverride(null)
     * return to the device plugin instead of the stub.
     */
    private IPluginAudio defaultAudio = new Audio();
    /**
     * Stays the stub for the object's whole life, so comparing deviceLocation against it tells
     * whether a device plugin supplied location.
     */
    private final IPluginLocation defaultLocation = new Location();
    private IPluginAudio audio = defaultAudio;
    private IPluginLocation location = defaultLocation;
    private IPluginLocation deviceLocation = defaultLocation;
    private final String[] overlayPluginNames = {"hr.zalritro.arthur.overlay.ScreenOverlayPlugin"};
    private final String[] devicePluginNames = {
            "hr.zalritro.arthur.plugins.device.HondaDevice",
            "hr.zalritro.arthur.streamax_lcd.StreamaxLCDPlugin",
            "hr.zalritro.arthur.thtc.ThtcPlugin",
    };

    /**
     * Scales the stream's current index to 0..100 with integer division; for example, index 7 of a
     * maximum of 15 gives 700 / 15 = 46. A result of -1 means no AudioManager was available.
     */
    public static int getVolumePercent(int type) {
        AudioManager audioManager = (AudioManager) AppClass.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return -1;
        int maxVol = audioManager.getStreamMaxVolume(type);
        return audioManager.getStreamVolume(type) * 100 / maxVol;
    }

    public static void setVolumePercent(int type, int percent) {
        AudioManager audioManager = (AudioManager) AppClass.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        int maxVol = audioManager.getStreamMaxVolume(type);
        // Rounds down: 50 percent of a maximum of 15 is 750 / 100 = 7. Flags of 0 mean no volume
        // UI is shown.
        int newVol = maxVol * percent / 100;
        audioManager.setStreamVolume(type, newVol, 0);
    }

    public static synchronized Plugins getInstance() {
        if (instance == null) {
            instance = new Plugins();
        }
        return instance;
    }

    /**
     * Needs a public no-argument constructor. A missing class, a failing constructor, or a class
     * that is not an IPluginDevice all give null.
     */
    private IPluginDevice createDevicePlugin(String plug) {
        IPluginDevice p;
        try {
            Class<?> cls = Class.forName(plug);
            Constructor<?> ctor = cls.getConstructor();
            Object o = ctor.newInstance();
            p = (IPluginDevice) o;
        } catch (Exception x) {
            p = null;
        }
        return p;
    }

    /**
     * Same reflective pattern as createDevicePlugin, but the result must be an IPlugin.
     */
    private IPlugin createPlugin(String plug) {
        IPlugin p;
        try {
            Class<?> cls = Class.forName(plug);
            Constructor<?> ctor = cls.getConstructor();
            Object o = ctor.newInstance();
            p = (IPlugin) o;
        } catch (Exception x) {
            p = null;
        }
        return p;
    }

    /**
     * This order fixes the order of lifecycle callbacks: overlay plugins first, then the device
     * plugin, then CarLinks and analytics, which addPlugin skips if they are already present.
     */
    private Plugins() {
        loadPlugins();
        loadDevicePlugin();
        addPlugin(CarLinks.getInstance());
        addPlugin(AppAnalyticsCreator.getInstance());
        loadNuance();
    }

    private void loadDevicePlugin() {
        IPluginDevice p;
        // Names are tried in array order and the loop stops at the first supported one, so later
        // names are never instantiated; unsupported instances are dropped.
        for (String plug : devicePluginNames) {
            p = createDevicePlugin(plug);
            if (p == null) continue;

            if (p.isSupported()) {
                DiagnosticLog.debug(this, "Loaded device plugin: " + plug);
                devicePlugin = p;
                // A device plugin may also implement the audio and location interfaces; each one
                // it implements becomes the device layer for that facade.
                if (p instanceof IPlugin) plugins.add((IPlugin) p);
                if (p instanceof IPluginAudio) {
                    DiagnosticLog.debug(this, "Device plugin " + plug + " is also an audio plugin");
                    setDeviceAudio((IPluginAudio) p);
                }
                if (p instanceof IPluginLocation) {
                    DiagnosticLog.debug(this, "Device plugin " + plug + " is also an location plugin");
                    setDeviceLocation((IPluginLocation) p);
                }
                break;
            }
        }
    }

    private void loadPlugins() {
        IPlugin p;
        for (String plug : overlayPluginNames) {
            p = createPlugin(plug);
            if (p != null) {
                DiagnosticLog.debug(this, "Added plugin: " + plug);
                plugins.add(p);
            }
        }
    }

    /**
     * Returns true if the given type is allowed by the device plugin, or if
     * there is no device plugin.
     **/
    public boolean isAllowed(int interfaceType) {
        if (devicePlugin == null) return true;
        return devicePlugin.isAllowed(interfaceType);
    }

    @Override
    public void abandonFocus() {
        audio.abandonFocus();
    }

    @Override
    public boolean audioData(byte[] data, int stream, int length) {
        return audio.audioData(data, stream, length);
    }

    @Override
    public void audioFlush() {
        audio.audioFlush();
    }

    @Override
    public int audioStream() {
        return audio.audioStream();
    }

    public void addPlugin(IPlugin p) {
        if (!plugins.contains(p)) plugins.add(p);
    }

    @Override
    public void exitApplication(Application app) {
        // Iterates over an array copy, so a callback that adds or removes plugins does not disturb
        // the loop, while the onActivity methods below iterate the live list.
        IPlugin[] g = (IPlugin[]) plugins.toArray(new IPlugin[0]);
        for (IPlugin p : g) p.exitApplication(app);
    }

    @Override
    public int externalLocationType() {
        return location.externalLocationType();
    }

    /**
     * Expects JSON such as {"method":"nav/route","arguments":[...]}, which sends route and the
     * arguments to the provider named nav. A missing method key reads as an empty string.
     */
    public void dispatch(int id, String str) {
        try {
            JSONObject obj = new JSONObject(str);
            String method = obj.optString("method");
            if (method.isEmpty()) {
                sendError(id, "no method specified");
                return;
            }

            // split drops trailing empty parts, so nav/ yields one part and a/b/c yields three;
            // both are rejected here.
            String[] parts = method.split("/");
            if (parts.length != 2) {
                String err = method + " - wrong argument";
                sendError(id, err);
                return;
            }

            IServiceProvider provider =
                    (IServiceProvider) providerMap.get(parts[0]);
            if (provider != null) {
                // This is null when the key is absent or not an array, and the provider receives
                // that null.
                JSONArray arguments = obj.optJSONArray("arguments");
                provider.invoke(id, parts[1], arguments);
            } else {
                String errx = method + " - does not exists!";
                sendError(id, errx);
            }
        } catch (JSONException x) {
            String err = "Invalid JSON: + " + x.getMessage();
            sendError(id, err);
        } catch (Exception x) {
            String err = "Java exception :" + x.getMessage();
            sendError(id, err);
        }
    }

    @Override
    public android.location.Location getLocation() {
        return location.getLocation();
    }

    @Override
    public int getVolume() {
        return audio.getVolume();
    }

    @Override
    public boolean hasLocation() {
        return location.hasLocation();
    }

    public String getDeviceName() {
        if (devicePlugin == null) return null;
        return devicePlugin.getName();
    }

    public boolean isInCall() {
        return callActive || CarLinks.getInstance().inCall();
    }

    @Override
    public long locationTimestamp() {
        return location.locationTimestamp();
    }

    /**
     * The constructed object is not kept, and any failure, including an absent class, is ignored.
     */
    public void loadNuance() {
        try {
            Class<?> cls =
                    Class.forName("hr.zalritro.arthur.nuance.Nuance");
            Constructor<?> ctor = cls.getConstructor();
            ctor.newInstance();
        } catch (Exception ignored) {
        }
    }

    public void onNewIntent(Intent intent) {
        if (devicePlugin != null) {
            devicePlugin.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
        IPlugin l;
        // The update clause makes the call after the body fetches the next plugin, so each plugin
        // in list order gets the callback; the other onActivity methods use the same shape.
        for (Iterator iterator = plugins.iterator(); iterator.hasNext(); l.onActivityCreated(activity)) {
            l = (IPlugin) iterator.next();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        IPlugin l;
        for (Iterator iterator = plugins.iterator(); iterator.hasNext(); l.onActivityDestroyed(activity)) {
            l = (IPlugin) iterator.next();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        IPlugin l;
        for (Iterator iterator = plugins.iterator(); iterator.hasNext(); l.onActivityPaused(activity)) {
            l = (IPlugin) iterator.next();
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        IPlugin l;
        for (Iterator iterator = plugins.iterator(); iterator.hasNext(); l.onActivityResumed(activity)) {
            l = (IPlugin) iterator.next();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        IPlugin l;
        for (Iterator iterator = plugins.iterator(); iterator.hasNext(); l.onActivityStarted(activity)) {
            l = (IPlugin) iterator.next();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        IPlugin l;
        for (Iterator iterator = plugins.iterator(); iterator.hasNext(); l.onActivityStopped(activity)) {
            l = (IPlugin) iterator.next();
        }
    }

    /**
     * Only setDeviceLocation changes deviceLocation, so a temporary setLocationOverride does not
     * count here.
     */
    public boolean hasLocationOverride() {
        return deviceLocation != defaultLocation;
    }

    @Override
    public boolean playTone(String fileName, byte[] data) {
        return audio.playTone(fileName, data);
    }

    /**
     * Replacing defaultAudio too means a later setAudioOverride(null) falls back to this plugin;
     * any active override is dropped at once.
     */
    public void setDeviceAudio(IPluginAudio p) {
        defaultAudio = p;
        audio = p;
    }

    public void setDeviceLocation(IPluginLocation p) {
        deviceLocation = p;
        location = p;
    }

    @Override
    public void registerApplication(Application app) {
        IPlugin[] g = (IPlugin[]) plugins.toArray(new IPlugin[0]);
        for (IPlugin p : g) p.registerApplication(app);
    }

    @Override
    public int requestFocus() {
        return audio.requestFocus();
    }

    /** Convenience method to send JSON error */
    public void sendError(int id, String error) {
        // quote escapes and wraps the text; for example, bad "x" becomes {"error":"bad \"x\""}.
        String str = "{\"error\":" + JSONObject.quote(error) + "}";
        sendResult(id, str);
    }

    @Override
    public void setVolume(int volume) {
        audio.setVolume(volume);
    }

    @Override
    public void startLocationUpdates(int primary) {
        location.startLocationUpdates(primary);
    }

    @Override
    public void stopLocationUpdates() {
        location.stopLocationUpdates();
    }

    public void sendResult(int id, String str) {
        DiagnosticLog.debug(this, str);
        // Replies for this one id are logged but never queued.
        if (id == 559038737) return;

        FrameScheduler.enqueue(id, "svc", str);
    }

    @Override
    public int voiceDelay() {
        return audio.voiceDelay();
    }

    public Bundle getDeviceBundle(Intent intent) {
        return devicePlugin == null ? null : devicePlugin.getExtras(intent);
    }

    /**
     * A duplicate name is logged and ignored, so the first provider is kept. Registered providers
     * also join the lifecycle list.
     */
    public void registerProvider(String name, IServiceProvider provider) {
        if (providerMap.containsKey(name)) {
            String err = "Service provider: " + name + " already exists!";
            DiagnosticLog.info(this, err);
            return;
        }
        providerMap.put(name, provider);
        plugins.add(provider);
    }

    public boolean hasProvider(String name) {
        return providerMap.containsKey(name);
    }

    public void setAudioOverride(IPluginAudio plug) {
        // null restores the device layer, which is the stub unless a device audio plugin was set.
        audio = plug == null ? defaultAudio : plug;
    }

    public void setLocationOverride(IPluginLocation plug) {
        // null restores deviceLocation, which is the stub unless a device plugin supplied
        // location.
        location = plug == null ? deviceLocation : plug;
    }

    /**
     * Default audio layer. Volume, stream and data calls go to CarVolumeHelper with this instance,
     * focus is always reported granted without asking the system, and tones are not played.
     */
    private class Audio implements IPluginAudio {

        @Override
        public boolean audioData(byte[] data, int stream, int length) {
            return CarVolumeHelper.audioData(this, data, stream, length);
        }

        @Override
        public int audioStream() {
            return CarVolumeHelper.audioStream(this);
        }

        @Override
        public void audioFlush() {
            CarVolumeHelper.audioFlush(this);
        }

        @Override
        public void abandonFocus() { /* NOP */ }

        @Override
        public int requestFocus() {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public int voiceDelay() {
            return CarVolumeHelper.voiceDelay(this);
        }

        @Override
        public int getVolume() {
            return CarVolumeHelper.getVolume(this);
        }

        @Override
        public void setVolume(int level) {
            CarVolumeHelper.setVolume(this, level);
        }

        @Override
        public boolean playTone(String fileName, byte[] data) {
            return false;
        }
    }

    /**
     * Default location layer: it never has a fix, reports timestamp and type 0, and ignores update
     * requests.
     */
    private class Location implements IPluginLocation {

        @Override
        public android.location.Location getLocation() {
            return null;
        }

        @Override
        public boolean hasLocation() {
            return false;
        }

        @Override
        public long locationTimestamp() {
            return 0;
        }

        @Override
        public int externalLocationType() {
            return 0;
        }

        @Override
        public void startLocationUpdates(int primary) {
        }

        @Override
        public void stopLocationUpdates() {
        }
    }

    /**
     * True only when the device plugin reports itself active yet has no name.
     */
    public boolean hasUnnamedDevice() {
        if (devicePlugin == null) return false;
        return devicePlugin.isActive() && devicePlugin.getName() == null;
    }
}
