package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The device facts that the engine asks Callback for. */
@RunWith(RobolectricTestRunner.class)
public class CallbackDeviceTest {
    @Test
    public void deviceFactsComeFromThePhone() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e61");
        AppClass.getInstance().start();
        Callback cb = Callback.instance();

        // id source "guid" (res/values device_id_order) plus the hash of the account or serial
        String id = cb.getDeviceID();
        assertTrue(id, id.matches("5e1f0c2a9b7d4e61-.{10}"));
        assertEquals("5e1f0c2a9b7d4e61", PreferenceManager.getDefaultSharedPreferences(ctx).getString("device_id", null));
        assertEquals("5e1f0c2a9b7d4e61", cb.getSpecificID("device_guid"));
        assertTrue(cb.getSpecificID("ALL").contains("IMEI=5e1f0c2a9b7d4e61"));
        assertEquals("", cb.getSpecificID("unknown"));

        assertTrue(cb.featureAvailable("svc:logging"));
        assertFalse(cb.featureAvailable("svc:nothing"));
        assertFalse(cb.featureAvailable("bosch"));
        assertFalse(cb.featureAvailable("google_play"));
        assertFalse(cb.featureAvailable("car.parking"));

        JSONObject info = new JSONObject(cb.getSupportInfo());
        assertTrue(info.getString("OS"), info.getString("OS").contains("SDK: 35, ARCH: "));
        assertEquals("5e1f0c2a9b7d4e61", info.getString("IMEI"));
        assertEquals("1.0", info.getString("Version"));
        assertEquals(Locale.getDefault().toString(), cb.getLanguageISOCode());
        assertEquals("", cb.getNetworkOperator());
        assertEquals(0, cb.voiceCmdDelay());

        cb.setVolume(60);
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(60, cb.getVolume());
        assertFalse(cb.isOnBluetooth());

        assertFalse(cb.isTablet());
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi");
        assertTrue(cb.isTablet());
    }
}
