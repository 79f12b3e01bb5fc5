/*
 * Picks a cloud drive implementation at run time by looking up class names through reflection and
 * calling each class's static create method. The Google class is tried first, then the Huawei one.
 * The first non-null result is returned; if neither gives one, the result is null.
 */
package hr.zalritro.arthur.common;

import java.lang.reflect.Method;

public abstract class CloudDriveLoader {
    public static Object create() {
        Object drive = instantiateDrive(googleDriveClass);
        if (drive != null) {
            DiagnosticLog.debug( "Using Google Cloud Drive.");
            return drive;
        }
        drive = instantiateDrive(huaweiDriveClass);
        if (drive != null) {
            DiagnosticLog.debug( "Using Huawei Cloud Drive.");
            return drive;
        }
        DiagnosticLog.debug( "Cloud Drive not supported.");
        return null;
    }

    private static String googleDriveClass = "hr.zalritro.arthur.services.google.GoogleCloudDrive";

    private static String huaweiDriveClass = "hr.zalritro.arthur.services.huawei.HuaweiCloudDrive";

    /**
     * Any failure yields null, so create moves on to the next candidate. Failures include the
     * class being absent from the classpath, having no public create method, or create throwing.
     */
    private static Object instantiateDrive(String className) {
        try {
            Class<?> cls = Class.forName(className);
            Method method = cls.getMethod("create");
            // A null receiver works only because create is expected to be static; an instance
            // method would throw and be caught below.
            return method.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
