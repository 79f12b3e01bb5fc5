/*
 * Lazily creates one instance of each SDK feature and returns that same instance on later calls.
 * Getters marked @MainThread use plain fields with an unsynchronized null check and rely on
 * callers staying on the main thread. Getters without that annotation use volatile fields with
 * double-checked locking on this provider, so any thread may call them. Nothing here clears a
 * field, so each feature lives as long as the provider.
 */
package com.bosch.myspin.serversdk;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;

import com.bosch.myspin.serversdk.service.client.ClientFeature;
import com.bosch.myspin.serversdk.service.client.ConnectionManager;
import com.bosch.myspin.serversdk.service.client.VirtualDisplayFeature;
import com.bosch.myspin.serversdk.service.client.opengl.GlFeature;
import com.bosch.myspin.serversdk.voicecontrol.MySpinVoiceControlFeature;

/**
 * Provides an access to features of the MySpin-SDK-Server.
 */
@AnyThread
public final class FeatureProvider {
    /**
     * Package-private, so only code in this package creates a provider.
     */
    FeatureProvider() {}

    /**
     * volatile is required by the double-checked getters: a thread that reads a non-null reference
     * also sees the object fully constructed.
     */
    private volatile NetworkFeature networkFeature;
    private volatile MySpinVoiceControlFeature voiceControlFeature;
    private volatile ConnectionFeature connectionFeature;
    private volatile NavigationStateFeature navigationStateFeature;
    private volatile ClientFeature clientFeature;
    private volatile VoiceRecognitionFeature voiceRecognitionFeature;
    private volatile PushToTalkFeature pushToTalkFeature;
    private volatile OemDataFeature oemDataFeature;
    private VirtualDisplayFeature virtualDisplayFeature;
    private LauncherAppStateFeature launcherAppStateFeature;
    private KeyboardHandler  keyboardHandler;
    private AppOverLockScreenFeature appOverLockScreenFeature;
    private MainThreadFeature mainThreadFeature;
    private GlFeature glFeature;
    private ActivityTaskFeature activityTaskFeature;
    private ScreenCaptureManager screenCaptureManager;

    /**
     * @return Instance of the {@link ActivityTaskFeature}
     */
    @MainThread
    public ActivityTaskFeature getActivityTaskFeature() {
        // The unsynchronized check is enough only while every caller is on the main thread.
        if (activityTaskFeature == null) {
            activityTaskFeature = new ActivityTaskFeature();
        }
        return activityTaskFeature;
    }

    /**
     * @return Instance of the {@link AppOverLockScreenFeature}
     */
    @MainThread
    public AppOverLockScreenFeature getAppOverLockScreenFeature() {
        if (appOverLockScreenFeature == null) {
            appOverLockScreenFeature = new AppOverLockScreenFeature();
        }
        return appOverLockScreenFeature;
    }

    /**
     * @return Instance of the {@link ConnectionFeature}
     */
    public ConnectionFeature getConnectionFeature() {
        // The first, unlocked read skips locking once the feature exists. The second read inside
        // the lock stops two threads that both saw null from creating two instances.
        if (connectionFeature == null) {
            synchronized (this) {
                if (connectionFeature == null) {
                    connectionFeature = new ConnectionFeature();
                }
            }
        }
        return connectionFeature;

    }

    /**
     * @return Instance of the {@link ConnectionManager}
     */
    public ConnectionManager getConnectionManager() {
        // Same double-checked pattern; the connectionManager field is declared volatile at the end
        // of the class.
        if (connectionManager == null) {
            synchronized (this) {
                if (connectionManager == null) {
                    connectionManager = new ConnectionManager();
                }
            }
        }
        return connectionManager;
    }

    /**
     * @return Instance of the {@link MainThreadFeature}
     */
    @MainThread
    public MainThreadFeature getMainThreadFeature() {
        if (mainThreadFeature == null) {
            mainThreadFeature = new MainThreadFeature();
        }
        return mainThreadFeature;
    }

    /**
     * @return Instance of the {@link NavigationStateFeature}
     */
    public NavigationStateFeature getNavigationStateFeature() {
        if (navigationStateFeature == null) {
            synchronized (this) {
                if (navigationStateFeature == null) {
                    navigationStateFeature = new NavigationStateFeature();
                }
            }
        }
        return navigationStateFeature;
    }

    /**
     * @return Instance of the {@link ClientFeature}
     */
    public ClientFeature getClientFeature() {
        if (clientFeature == null) {
            synchronized (this) {
                if (clientFeature == null) {
                    clientFeature = new ClientFeature();
                }
            }
        }
        return clientFeature;

    }

    /**
     * @return Instance of the {@link KeyboardHandler}
     */
    @MainThread
    public KeyboardHandler getKeyboardHandler() {
        if (keyboardHandler == null) {
            keyboardHandler = new KeyboardHandler();
        }
        return keyboardHandler;
    }

    /**
     * @return Instance of the {@link LauncherAppStateFeature}
     */
    @MainThread
    public LauncherAppStateFeature getLauncherAppStateFeature() {
        if (launcherAppStateFeature == null) {
            launcherAppStateFeature = new LauncherAppStateFeature();
        }
        return launcherAppStateFeature;
    }

    /**
     * @return Instance of the {@link OemDataFeature}
     */
    public OemDataFeature getOemDataFeature() {
        if (oemDataFeature == null) {
            synchronized (this) {
                if (oemDataFeature == null) {
                    oemDataFeature = new OemDataFeature();
                }
            }
        }
        return oemDataFeature;
    }

    /**
     * @return Instance of the {@link GlFeature}
     */
    @MainThread
    public GlFeature getGlFeature() {
        if (glFeature == null) {
            glFeature = new GlFeature();
        }
        return glFeature;
    }

    /**
     * @return Instance of the {@link VoiceRecognitionFeature}
     */
    public VoiceRecognitionFeature getVoiceRecognitionFeature() {
        // Locks on this, like the other thread-safe getters, so concurrent first calls to
        // different features wait on each other briefly.
        if (voiceRecognitionFeature == null) {
            synchronized (this) {
                if (voiceRecognitionFeature == null) {
                    voiceRecognitionFeature = new VoiceRecognitionFeature();
                }
            }
        }
        return voiceRecognitionFeature;
    }

    /**
     * @return Instance of the {@link PushToTalkFeature}
     */
    public PushToTalkFeature getPushToTalkFeature() {
        if (pushToTalkFeature == null) {
            synchronized (this) {
                if (pushToTalkFeature == null) {
                    pushToTalkFeature = new PushToTalkFeature();
                }
            }
        }
        return pushToTalkFeature;
    }

    /**
     * @return Instance of the {@link ScreenCaptureManager}
     */
    @MainThread
    public ScreenCaptureManager getScreenCaptureManager() {
        // Main-thread-only creation, as with the other non-volatile fields.
        if (screenCaptureManager == null) {
            screenCaptureManager = new ScreenCaptureManager();
        }
        return screenCaptureManager;
    }

    /**
     * @return Instance of the {@link NetworkFeature}
     */
    public NetworkFeature getNetworkFeature() {
        if (networkFeature == null) {
            synchronized (this) {
                if (networkFeature == null) {
                    networkFeature = new NetworkFeature();
                }
            }
        }
        return networkFeature;
    }

    /**
     * @return Instance of the {@link VirtualDisplayFeature}
     */
    @MainThread
    public VirtualDisplayFeature getVirtualDisplayFeature() {
        if (virtualDisplayFeature == null) {
            virtualDisplayFeature = new VirtualDisplayFeature();
        }
        return virtualDisplayFeature;
    }

    /**
     * Provides a getter for the {@link MySpinVoiceControlFeature}.
     * @return The instance of the {@link MySpinVoiceControlFeature}.
     */
    public MySpinVoiceControlFeature getVoiceControlFeature() {
        if (voiceControlFeature == null) {
            synchronized (this) {
                if (voiceControlFeature == null) {
                    voiceControlFeature = new MySpinVoiceControlFeature();
                }
            }
        }
        return voiceControlFeature;
    }
    /**
     * volatile like the other fields read by double-checked getters; its position after the
     * methods does not affect behaviour.
     */
    private volatile ConnectionManager connectionManager;
}
