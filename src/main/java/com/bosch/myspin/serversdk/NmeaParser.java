/*
 * Parses one comma-separated NMEA sentence with the RMC field layout into a GeoLocation, through a
 * lazily created singleton. The text before '*' is split with empty fields kept. The sentence is
 * rejected unless it has at least 12 fields, field 2 is A, and the integer parts of fields 3 and 5
 * have four and five digits. Fields are then copied into the GeoLocation, with latitude and
 * longitude converted by GeoLocation helpers.
 */
package com.bosch.myspin.serversdk;

import java.text.ParseException;

/**
 * Internal class.
 *
 * This class is the parser of NMEA data.
 */
public final class NmeaParser {

    private volatile static NmeaParser instance;

    private NmeaParser() {

    }

    /**
     * @return Singleton of {@link NmeaParser}.
     */
    public static NmeaParser getInstance() {
        if (instance == null) {
            instance = new NmeaParser();
        }
        return instance;
    }

    /**
     * Parses the given NMEA string.
     *
     * @param nmea NMEA string.
     * @return a new instance of GeoLocation
     * @throws ParseException if exception occurred during parsing the NMEA string.
     */
    public GeoLocation parse(String nmea) throws ParseException {
        if(nmea != null && !nmea.isEmpty()){
            // The limit of -1 keeps trailing empty fields, so indices up to 11 exist even when the
            // last fields are blank.
            String[] nmeaArray = nmea.split("\\*")[0].split(",",-1);
            // Example: "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A"
            // gives 12 fields, field 2 "A", "4807" (4 digits) and "01131" (5 digits), so it
            // passes.
            final boolean valid = nmeaArray.length >= 12 && nmeaArray[2].equalsIgnoreCase("A") && nmeaArray[3].split("\\.")[0].length() == 4 && nmeaArray[5].split("\\.")[0].length() == 5;
            if (valid) {
                GeoLocation geoLocation = new GeoLocation();

                String[] gprmcSentencePieces = nmea.split("\\*")[0].split(",",-1);
                String nmeaLongitude;
                String nmeaLatitude;

                geoLocation.setUtcTime(gprmcSentencePieces[1]);
                nmeaLatitude =gprmcSentencePieces[3];
                geoLocation.setDate(gprmcSentencePieces[4]);
                // Field 3 is non-empty after validation, but field 4 may still be blank, which
                // leaves latitude unset.
                if(!gprmcSentencePieces[3].equals("") && !gprmcSentencePieces[4].equals("") ) {
                    geoLocation.setLatitude(
                            GeoLocation.parseLatitude(
                                    nmeaLatitude, geoLocation.getDate()));
                }
                nmeaLongitude=gprmcSentencePieces[5];
                geoLocation.setFixStatus(gprmcSentencePieces[6]);
                if(!gprmcSentencePieces[5].equals("") && !gprmcSentencePieces[6].equals("") ) {
                    geoLocation.setLongitude(
                            GeoLocation.parseLongitude(
                                    nmeaLongitude, geoLocation.getFixStatus()));
                }

                if(!gprmcSentencePieces[7].equals("") ) {
                    // A non-numeric value throws an unchecked NumberFormatException rather than
                    // ParseException.
                    geoLocation.setAccuracy(Double.parseDouble(gprmcSentencePieces[7]));
                }
                if(!gprmcSentencePieces[8].equals("") ) {
                    geoLocation.setSpeed(Double.parseDouble(gprmcSentencePieces[8]));
                }
                geoLocation.setSource(gprmcSentencePieces[9]);
                // Any NumberFormatException from this check propagates to the caller.
                if(!gprmcSentencePieces[10].equals("") && !gprmcSentencePieces[11].equals("") ) {
                    // the value is only checked to be a number, it is not stored
                    Double.parseDouble(gprmcSentencePieces[10]);
                }
                return geoLocation;
            }
        }
        // Null, empty and invalid input all end here, with error offset -1.
        throw new ParseException("failed to parse NMEA: " + nmea, -1);
    }
}
