/*
 * Shows a permission rationale chosen by the permission group named in the launching intent, with
 * a general text for any other group, plus a link line that responds to taps. Requires Android S
 * or later.
 */
package hr.zalritro.arthur.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import hr.zalritro.arthur.common.DiagnosticLog;
import hr.zalritro.arthur.common.ResourceIdsJ;
import hr.zalritro.arthur.common.ResourceIdsK;
import hr.zalritro.arthur.common.ResourceIdsL;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.S)
public class PermissionsRationaleActivity extends Activity {
    /**
     * Raw Map type, hence the Integer cast at lookup. It cannot be modified after the static
     * block.
     */
    private static final Map GROUP_TEXTS;

    static {
        Map<String, Integer> groupTexts = new Hashtable<String, Integer>();
        groupTexts.put("android.permission-group.LOCATION", ResourceIdsL.rationale_location);
        groupTexts.put("android.permission-group.MICROPHONE", ResourceIdsL.rationale_mic);
        groupTexts.put("android.permission-group.CONTACTS", ResourceIdsL.rationale_contacts);
        GROUP_TEXTS = Collections.unmodifiableMap(groupTexts);
    }

    private static final int DEFAULT_TEXT = ResourceIdsL.rationale_general;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String group = intent.getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME);
        DiagnosticLog.debug(this, intent.getAction(), group);

        // A null group is handled before the lookup because Hashtable rejects null keys. For
        // example, the CONTACTS group gets rationale_contacts, and an unlisted group gets
        // rationale_general.
        int rationaleText = group == null
                ? DEFAULT_TEXT
                : (Integer) GROUP_TEXTS.getOrDefault(group, DEFAULT_TEXT);
        setContentView(ResourceIdsK.permission_rationale);
        ((TextView) findViewById(ResourceIdsJ.header)).setText(rationaleText);
        TextView tvLink = findViewById(ResourceIdsJ.link);
        // LinkMovementMethod makes the links in this text respond to taps.
        tvLink.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
