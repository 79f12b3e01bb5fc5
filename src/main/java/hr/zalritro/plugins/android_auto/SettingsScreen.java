/*
 * The top-level settings list. It has an optional row for the current voice and browsable rows for
 * route settings and audio alerts. Each row opens a sub-screen. For route and audio settings, the
 * current values are first read from the navigation API and then passed to the new screen's
 * constructor. The voice row pushes SelectVoiceScreen and applies the voice it returns.
 */
package hr.zalritro.plugins.android_auto;

import static hr.zalritro.plugins.android_auto.Utils.*;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import app.navigation.EasyApiClient;
import app.navigation.Voice;

import java.util.List;

public class SettingsScreen extends Screen {
    private final List<Voice> mVoices;
    private final static String TAG = "SettingsScreen";
    public SettingsScreen(@NonNull CarContext carContext, List<Voice> voices) {
        super(carContext);
        this.mVoices = voices;
    }

    /**
     * Builds a browsable row with a label, an optional white icon and a click action; onclick::run
     * adapts the Runnable to the row's click listener.
     */
    private Row addItem(String text, String icon, Runnable onclick) {
        Row.Builder bld = new Row.Builder()
                .setTitle(expandMacro(text))
                .setBrowsable(true)
                .setOnClickListener(onclick::run);
        if (icon != null) {
            bld.setImage(getIcon(icon, "white"));
        }
        return bld.build();
    }

    /**
     * Shows the current voice's name. When a voice is picked, it is sent to the API, and then this
     * settings screen also closes; backing out of the picker (null result) keeps this screen open
     * unchanged.
     */
    private Row addVoiceItem(Voice p) {
        return new Row.Builder()
                .setTitle(expandMacro("#voice"))
                .addText(expandMacro(p.voiceName))
                .setOnClickListener(() -> getScreenManager().pushForResult(new SelectVoiceScreen(getCarContext(), mVoices), o -> {
                    if (o == null) return;
                    Voice v = (Voice) o;
                    // The outcome is only logged: status 0 means the voice was set, and any other
                    // status is logged as a failure.
                    api().setVoice(v.voiceId, (status) -> {
                        if(status == 0) {
                            Log.d(TAG, "Voice Set");
                        } else {
                            Log.e(TAG, "Failed to set voice " + status);
                        }
                    });
                    finish();
                }))
                .build();
    }

    /**
     * Reads the current avoid mask first so the route screen opens with the stored toggle states;
     * on a nonzero status no screen is pushed.
     */
    private void showRouteSettings() {
        api().getRouteSettings((status, data) -> {
            if (status != 0) return;
            getCarContext().getCarService(ScreenManager.class).push(new RouteSettingsScreen(getCarContext(), ((EasyApiClient.RouteSettings)data).avoidMask));
        });
    }

    private void showSoundSettings() {
        api().getAudioAlertSettings( (status, data) -> {
            // When audio settings cannot be read, no screen opens.
            if (status != 0) return;
            EasyApiClient.AudioSettings ss = (EasyApiClient.AudioSettings) data;
            // A second read for the mute setting runs only after the audio settings have arrived,
            // and both results go to the new screen together.
            api().getBooleanSetting("mute_guidance", (status2, data2) -> {
                getCarContext().getCarService(ScreenManager.class).
                        push(new AudioSettingsScreen(getCarContext(), (Boolean) data2, ss));
            });
        });
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder bld = new ItemList.Builder();
        // Only the first voice marked selected gets a row; if none is selected, the voice row is
        // left out.
        if (mVoices != null && mVoices.size() > 0) {
            for (Voice v : mVoices) {
                if (v.selected) {
                    bld.addItem(addVoiceItem(v));
                    break;
                }
            }
        }
        bld.addItem(addItem("#route-settings-title", "symbol.svg#i_route_points", this::showRouteSettings));
        bld.addItem(addItem("#carplay-audio-alerts", "symbol.svg#speaker_3", this::showSoundSettings));
        return new ListTemplate.Builder()
                .setTitle(expandMacro("#settings"))
                .setHeaderAction(Action.BACK)
                .setSingleList(bld.build())
                .build();
    }
}
