package com.bosch.myspin.serversdk;

/**
 * Constructs StringBuilder instances that are pre-initialized with a marker.
 */
public final class StringBuilderFactory {

    /**
     * @param marker the text the builder starts with
     * @return a new StringBuilder initialized with the marker
     */
    public static StringBuilder create(final String marker) {
        // A null marker appends the text "null", as StringBuilder.append(String) does.
        return new StringBuilder().append(marker);
    }

}
