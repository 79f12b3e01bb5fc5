/*
 * Lists audio settings as toggle rows: guidance voice, plus alerts for speed limits, safety
 * cameras and petrol stations. The caller passes in the current guidance mute state and an
 * AudioSettings snapshot, and onGetTemplate reads the rows' checked states from those. Flipping a
 * toggle sends the new value straight to the navigation API. It does not change the stored fields,
 * so a later rebuild of the template shows the values given to the constructor.
 */
package hr.zalritro.plugins.android_auto;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.model.Toggle;

import app.navigation.EasyApiClient;

public class AudioSettingsScreen extends Screen
{
    private final static String TAG = "AudioSettingsScreen";

    private final boolean mGuidanceMuted;
    private final EasyApiClient.AudioSettings mAlerts;

    static final String guidance_sound_name = "#guidance";
    static final String guidance_sound_icon = "symbol.svg#nav_junctionview";

    static final String safety_cameras_sound_name = "#safety-cameras";
    static final String safety_cameras_sound_icon = "symbol.svg#ga_speedcamera";

    static final String speed_limits_sound_name = "#speed-limits";
    static final String speed_limits_sound_icon = "symbol.svg#nav_speedlimit";

    static final String petrol_stations_sound_name = "#petrol-stations";
    static final String petrol_stations_sound_icon = "symbol.svg#ga_petrolstation";

    public AudioSettingsScreen(@NonNull CarContext carContext, boolean guidanceMuted, EasyApiClient.AudioSettings alerts)
    {
        super(carContext);
        mGuidanceMuted = guidanceMuted;
        mAlerts = alerts;
    }

    private void toggleGuidance(boolean isChecked)
    {
        // A checked toggle means audible, so the mute argument is the inverse: unchecking sends
        // true.
        Utils.api().muteGuidance(!isChecked, (s) -> Log.d(TAG, "unmute guidance"));
    }

    private void toggleAlertSetting(int alertId, boolean isChecked)
    {
        final EasyApiClient api = Utils.api();
        // 2 plays the alert, 0 turns it off
        api.setAudioAlerts(alertId, isChecked ? 2 : 0, (s) -> Log.d(TAG, "audio alert"));
    }

    private Row addGuidanceItem(boolean enabled)
    {
        return new Row.Builder()
                .setTitle(Utils.expandMacro(guidance_sound_name))
                .setImage(Utils.getIcon(guidance_sound_icon, "white"))
                .setToggle(new Toggle.Builder(this::toggleGuidance).setChecked(enabled).build())
                .build();
    }

    private Row addAlertItem(int alert, String alertName, String alertIcon, boolean enabled)
    {
        return new Row.Builder()
                .setTitle(Utils.expandMacro(alertName))
                .setImage(Utils.getIcon(alertIcon, "white"))
                .setToggle(new Toggle.Builder(b -> toggleAlertSetting(alert, b)).setChecked(enabled).build())
                .build();
    }

    @Override
    public @NonNull Template onGetTemplate()
    {
        ItemList.Builder builder = new ItemList.Builder();
        // The guidance row is checked when guidance is not muted.
        builder.addItem(addGuidanceItem(!mGuidanceMuted));

        // Alert ids 1, 2 and 3 go to speed limits, safety cameras and petrol stations. A row is
        // checked when its snapshot value is nonzero, whether that is 2 or any other nonzero
        // value.
        builder.addItem(addAlertItem(1, speed_limits_sound_name, speed_limits_sound_icon, mAlerts.speed != 0));
        builder.addItem(addAlertItem(2, safety_cameras_sound_name, safety_cameras_sound_icon, mAlerts.safetyCamera != 0));
        builder.addItem(addAlertItem(3, petrol_stations_sound_name, petrol_stations_sound_icon, mAlerts.petrolStations != 0));

        return new ListTemplate.Builder()
                        .setTitle(Utils.expandMacro("#audio-alerts-cap"))
                        .setHeaderAction(Action.BACK)
                        .setSingleList(builder.build())
                        .build();
    }
}
