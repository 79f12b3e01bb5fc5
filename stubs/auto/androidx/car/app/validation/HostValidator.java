// Stand-in for androidx.car.app.validation.HostValidator (Car App Library, not on Maven Central):
// which car hosts may bind; no host binds to the stand-in service.
package androidx.car.app.validation;

import android.content.Context;

public final class HostValidator {
    public static final HostValidator ALLOW_ALL_HOSTS_VALIDATOR = new HostValidator();

    public static final class Builder {
        public Builder(Context context) {
        }

        /** The library reads the allowed hosts from this string array; the stand-in keeps none. */
        public Builder addAllowedHosts(int allowListResId) {
            return this;
        }

        public HostValidator build() {
            return new HostValidator();
        }
    }
}
