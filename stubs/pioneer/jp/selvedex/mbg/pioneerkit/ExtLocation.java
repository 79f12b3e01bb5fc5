// Stand-in for the Pioneer kit's location fix from the unit's GPS (vendor SDK, not served).
package jp.selvedex.mbg.pioneerkit;

public class ExtLocation {
    private final double latitude, longitude, altitude;
    private final float bearing, speed, accuracy;
    private final boolean realGpsTime;
    private final long time;

    public ExtLocation(double latitude, double longitude, double altitude, float bearing, float speed,
                       float accuracy, boolean realGpsTime, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.bearing = bearing;
        this.speed = speed;
        this.accuracy = accuracy;
        this.realGpsTime = realGpsTime;
        this.time = time;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAltitude() { return altitude; }
    public float getBearing() { return bearing; }
    public float getSpeed() { return speed; }
    public float getAccuracy() { return accuracy; }
    public boolean isRealGpsTime() { return realGpsTime; }
    public long getTime() { return time; }
}
