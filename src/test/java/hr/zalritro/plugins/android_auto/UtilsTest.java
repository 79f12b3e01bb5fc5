/*
 * Checks how Utils.createDistance rounds a metre count and which unit it picks, in metric and
 * imperial. The imperial flag is static state on Utils, so @After resets it to metric for later
 * tests.
 */
package hr.zalritro.plugins.android_auto;

import static org.junit.Assert.*;

import androidx.car.app.model.Distance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @After
    public void metric() {
        Utils.setImperialUnits(false);
    }

    static void assertDistance(double value, int unit, Distance distance) {
        assertEquals(value, distance.getDisplayDistance(), 0.001);
        assertEquals(unit, distance.getDisplayUnit());
    }

    @Test
    public void distancesAreRoundedPerUnit() {
        assertDistance(990, Distance.UNIT_METERS, Utils.createDistance(994));
        assertDistance(1.2, Distance.UNIT_KILOMETERS_P1, Utils.createDistance(1200));
        assertDistance(12, Distance.UNIT_KILOMETERS, Utils.createDistance(12345));
        Utils.setImperialUnits(true);
        // For example, 50 m is about 164 ft and is shown as 160 ft. Likewise 500 m, about 547 yd,
        // is shown as 550 yd, and 20000 m, about 12.4 mi, is shown as 12 mi.
        assertDistance(160, Distance.UNIT_FEET, Utils.createDistance(50));
        assertDistance(550, Distance.UNIT_YARDS, Utils.createDistance(500));
        assertDistance(12, Distance.UNIT_MILES, Utils.createDistance(20000));
    }
}
