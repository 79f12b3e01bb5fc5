package com.bosch.myspin.serversdk;

/**
 * This class is used as wrapper to provide GPS information from the client to the server.
 * It is advised to update all values that should be provided to navigation software.
 */
public final class GeoLocation {

    private String utcTime;
    private String date;
    private String fixStatus;
    private String source;
    private double latitude;
    private double longitude;

    /**
     * These flags tell a real 0.0 apart from a value that was never set. The getters return 0.0
     * while a value is unset.
     */
    private boolean altitudeSet;
    private double altitude;

    private boolean speedSet;
    private double speed;

    private boolean accuracySet;
    private double accuracy;

    public GeoLocation() {
        // The strings start empty, so the getters never return null unless a setter was passed
        // null.
        utcTime = "";
        date = "";
        fixStatus = "";
        source = "";
    }

    /**
     * For internal usage only.
     *
     * @param utcTime as received from gps satellites
     */
    protected final void setUtcTime(final String utcTime) {
        this.utcTime = utcTime;
    }

    /**
     * For internal usage only.
     *
     * @param date as received from gps satellites
     */
    protected final void setDate(final String date) {
        this.date = date;
    }

    /**
     * For internal usage only.
     *
     * @param fixStatus one of [A,V]
     */
    protected final void setFixStatus(final String fixStatus) {
        this.fixStatus = fixStatus;
    }

    /**
     * For internal usage only.
     *
     * @param source one of [gps,network,init]
     * @see GeoLocation#getSource()
     */
    protected final void setSource(final String source) {
        this.source = source;
    }

    /**
     * For internal usage only.
     *
     * @param latitude in degrees: [d]dd.dddddd; e.g. 37.422006
     */
    protected final void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    /**
     * For internal usage only.
     *
     * @param longitude in degrees: [d]dd.dddddd; e.g. -122.084673
     */
    protected final void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    /**
     * For internal usage only.
     *
     * @param altitude in meters; e.g. 5
     */
    protected final void setAltitude(final double altitude) {
        this.altitude = altitude;
        // Once set, the flag is never cleared, even if 0 is written later.
        this.altitudeSet = true;
    }

    /**
     * For internal usage only.
     *
     * @param speed in m/s; e.g. 66
     */
    protected final void setSpeed(final double speed) {
        this.speed = speed;
        this.speedSet = true;
    }

    /**
     * For internal usage only.
     *
     * @param accuracy in meters; e.g. 7
     */
    protected final void setAccuracy(final double accuracy) {
        this.accuracy = accuracy;
        this.accuracySet = true;
    }

    /**
     * Assumes the format dddmm.mmmm (e.g. 13345.4567)
     *
     * @param value     e.g. 13345.4567
     * @param direction either 'E' or 'W'
     * @return longitude in degrees, negative for west
     */
    public static double parseLongitude(final String value, final String direction) {
        // The first three characters are degrees and the rest are minutes. For example,
        // "13345.4567" gives 133 + 45.4567 / 60 ≈ 133.757612. A value shorter than three
        // characters throws StringIndexOutOfBoundsException.
        String degrees = value.substring(0, 3);
        String minutes = value.substring(3);
        double result = Double.parseDouble(degrees) + Double.parseDouble(minutes) / 60;
        // Any direction other than exactly "E", including "e" or "W", makes the result negative. A
        // null direction throws NullPointerException.
        if (!direction.equals("E")) {
            result *= -1;
        }
        return result;
    }

    /**
     * Assumes the format ddmm.mmmm (e.g. 4844.123)
     *
     * @param value     e.g. 4844.123
     * @param direction either 'N' or 'S'
     * @return latitude in degrees, negative for south
     */
    public static double parseLatitude(final String value, final String direction) {
        // Here the first two characters are degrees. For example, "4844.123" gives 48 + 44.123 /
        // 60 ≈ 48.735383.
        String degrees = value.substring(0, 2);
        String minutes = value.substring(2);
        double result = Double.parseDouble(degrees) + Double.parseDouble(minutes) / 60;

        // Any direction other than exactly "N" makes the result negative.
        if (!direction.equals("N")) {
            result *= -1;
        }
        return result;
    }

    /**
     * @return e.g. 17:19:26,000
     */
    public final String getUtcTime() {
        return utcTime;
    }

    /**
     * @return e.g. 20140710
     */
    public final String getDate() {
        return date;
    }

    /**
     * @return one of [A,V]; A represents accurate measurement, V represents invalid measurement
     */
    public final String getFixStatus() {
        return fixStatus;
    }

    /**
     * @return one of [gps, network, init]
     */
    public final String getSource() {
        return source;
    }

    /**
     * @return latitude in degrees: [d]dd.dddddd; e.g. 37.422006
     */
    public final double getLatitude() {
        return latitude;
    }

    /**
     * @return longitude in degrees: [d]dd.dddddd; e.g. -122.084673
     */
    public final double getLongitude() {
        return longitude;
    }

    /**
     * @return true, if value has been set before
     */
    public final boolean hasAltitude() {
        return altitudeSet;
    }

    /**
     * @return altitude in meters; e.g. 6666
     */
    public final double getAltitude() {
        return altitude;
    }

    /**
     * @return true, if value has been set before
     */
    public final boolean hasSpeed() {
        return speedSet;
    }

    /**
     * @return speed in m/s; e.g. 32
     */
    public final double getSpeed() {
        return speed;
    }

    /**
     * @return true, if value has been set before
     */
    public final boolean hasAccuracy() {
        return accuracySet;
    }

    /**
     * @return accuracy in meters; e.g. 11
     */
    public final double getAccuracy() {
        return accuracy;
    }

}
