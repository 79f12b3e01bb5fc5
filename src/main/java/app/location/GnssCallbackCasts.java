/*
 * Casts an object to GnssStatus.Callback, throwing ClassCastException otherwise.
 */
package app.location;

import android.location.GnssStatus;

public abstract class GnssCallbackCasts
{
    public static GnssStatus.Callback asGnssCallback(Object obj)
    {
        return (GnssStatus.Callback) obj;
    }
}
