// Stand-in for the mySPIN server SDK's NMEA location factory (vendor SDK, served by no registry).
// It parses with the SDK's own NmeaParser from the tree and turns its GeoLocation into a Location.
package com.bosch.myspin.serversdk.vehicledata.nmea;

import android.location.Location;

import com.bosch.myspin.serversdk.GeoLocation;
import com.bosch.myspin.serversdk.NmeaParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class MySpinLocationFactory {
    private static final double KNOTS_TO_MPS = 1852.0 / 3600.0;

    /**
     * NmeaParser keeps the fields of an RMC sentence under these getters: getUtcTime the time
     * hhmmss[.sss], getSource the date ddmmyy, getAccuracy the speed in knots, getSpeed the course;
     * latitude and longitude are signed degrees. The time stays 0 when the sentence has none.
     */
    public static Location parseNmea(String nmea) throws ParseException {
        try {
            GeoLocation g = NmeaParser.getInstance().parse(nmea);
            Location location = new Location("EXTERNAL");
            location.setLatitude(g.getLatitude());
            location.setLongitude(g.getLongitude());
            if (g.hasAccuracy())
                location.setSpeed((float) (g.getAccuracy() * KNOTS_TO_MPS));
            if (g.hasSpeed())
                location.setBearing((float) g.getSpeed());
            String time = g.getUtcTime();
            if (!time.isEmpty()) {
                SimpleDateFormat format = new SimpleDateFormat("ddMMyyHHmmss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                int dot = time.indexOf('.');
                long millis = format.parse(g.getSource() + (dot < 0 ? time : time.substring(0, dot))).getTime();
                if (dot >= 0)
                    millis += Math.round(Double.parseDouble("0" + time.substring(dot)) * 1000);
                location.setTime(millis);
            }
            return location;
        } catch (RuntimeException e) {
            throw new ParseException("failed to parse NMEA: " + nmea, -1);
        }
    }
}
