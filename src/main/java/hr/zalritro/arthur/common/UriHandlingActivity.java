package hr.zalritro.arthur.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import encoding.HexEncoder;

import java.net.URLDecoder;

/**
 * Trampoline activity: it forwards the intent's URL, starts the main activity and finishes at
 * once.
 */
public class UriHandlingActivity extends Activity {
    public static void handleIntent(Intent intent) {
        if (intent == null)
            return;

        String payload = null;
        String url = intent.getDataString();
        if (url != null && url.length() != 0) {
            DiagnosticLog.debug("processURLRequest " + url);
            if (AppClass.getInstance().hasCustomTitle()) {
                Uri uri = intent.getData();
                // With a custom title, a scheme equal to the app id is rewritten to
                // App.getBrand().
                if (uri.getScheme() != null && uri.getScheme().equals(App.getAppId())) {
                    uri = uri.buildUpon().scheme(App.getBrand()).build();
                    url = uri.toString();
                }
            }
            int m;
            // m > 0 requires text before the marker. The 8 skips "//api?d=". The payload is
            // URL-decoded, hex-decoded and read as UTF-8. On failure, url stays unchanged and
            // payload stays null.
            if ((m = url.indexOf("//api?d=")) > 0) {
                try {
                    String hexEncoded, hexDecoded, encoded = url.substring(m + 8);
                    hexEncoded = URLDecoder.decode(encoded, "UTF-8");
                    hexDecoded = new String(HexEncoder.decode(hexEncoded), "UTF-8");
                    payload = hexDecoded;
                    url = App.getBrand() + "://api?";
                } catch (Exception ex) {
                    DiagnosticLog.info("Error decoding API URI: " + url, ex.getMessage());
                }
            }

            FrameScheduler.enqueue(0, url, payload);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
        App.startMainActivity(this);
        finish();
    }
}
