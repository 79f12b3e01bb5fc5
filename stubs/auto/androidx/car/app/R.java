// Stand-in for the Car App Library's resource ids (androidx.car.app:app, not on Maven Central): the
// sample list of car hosts that the library ships. The stand-in ships no resources (id 0), and no host
// binds to the stand-in service.
package androidx.car.app;

public final class R {
    public static final class array {
        public static final int hosts_allowlist_sample = 0;
    }
}
