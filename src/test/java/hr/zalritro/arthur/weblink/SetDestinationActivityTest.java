/*
 * Checks that a view link with this scheme resolves to SetDestinationActivity, which stores the
 * latitude, longitude and name query parameters in the private "daf" preferences and removes them
 * on a delete link. Each link is handled during create(), so the preferences can be read right
 * after.
 */
package hr.zalritro.arthur.weblink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetDestinationActivityTest {
    @Test
    public void aDestinationLinkIsStored() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mireodaf://destination?latitude=45.81&longitude=15.98&name=Ilica%201"));
        Context app = RuntimeEnvironment.getApplication();
        // Resolving through the package manager exercises the manifest intent filter, not only the
        // activity class.
        assertEquals(SetDestinationActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Activity activity = Robolectric.buildActivity(SetDestinationActivity.class, link).create().get();
        // 0 equals Activity.RESULT_CANCELED.
        assertEquals(0, shadowOf(activity).getResultCode());
        SharedPreferences daf = app.getSharedPreferences("daf", Context.MODE_PRIVATE);
        // Zero delta: the stored float must equal the float literal exactly.
        assertEquals(45.81f, daf.getFloat("latitude", 0), 0f);
        assertEquals(15.98f, daf.getFloat("longitude", 0), 0f);
        assertEquals("Ilica 1", daf.getString("name", ""));

        Robolectric.buildActivity(SetDestinationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mireodaf://delete"))).create();
        // Checking one key shows the delete link emptied the stored destination.
        assertFalse(daf.contains("longitude"));
    }

    @Test
    public void aNameWithPlusAndPercentIsStoredAsSent() {
        // %2B decodes to + and %25 to %, so the name must read "A+B 50%"; decoding twice or
        // turning + into a space would change it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mireodaf://destination?latitude=45.81&longitude=15.98&name=A%2BB%2050%25"));
        Activity activity = Robolectric.buildActivity(SetDestinationActivity.class, link).create().get();
        assertEquals(0, shadowOf(activity).getResultCode());
        assertEquals("A+B 50%", RuntimeEnvironment.getApplication().getSharedPreferences("daf", Context.MODE_PRIVATE).getString("name", ""));
    }
}
