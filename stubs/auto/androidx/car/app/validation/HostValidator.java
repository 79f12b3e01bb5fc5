// Stand-in for androidx.car.app.validation.HostValidator (Car App Library, not on Maven Central):
// which car hosts may bind; no host binds to the stand-in service.
package androidx.car.app.validation;

public final class HostValidator {
    public static final HostValidator ALLOW_ALL_HOSTS_VALIDATOR = new HostValidator();
}
