/*
 * Computes compass azimuth in degrees from the magnetic field and accelerometer sensors, corrected
 * for display rotation. create returns null when the sensor or window service is missing; start
 * registers both sensors, and onSensorChanged low-pass filters their readings into a rotation
 * matrix and then an azimuth. onSpeedChanged switches the sensors off while movement stays fast
 * and back on once it slows, returning the latest azimuth. The value -10000 marks no azimuth: it
 * lies outside the 0 to 360 range produced and is set whenever the sensors stop, fail to register
 * or have not both reported.
 */
package app.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import hr.zalritro.arthur.common.DiagnosticLog;

public class OrientationTracker implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor magneticSensor;
    private final Sensor accelerometerSensor;
    private final Display display;

    private OrientationTracker(SensorManager sensorManager, Display display) {
        this.sensorManager = sensorManager;
        // Either sensor may be null on a device without it; start then leaves the tracker not
        // running.
        this.magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.display = display;
    }

    public static OrientationTracker create(Context context) {
        // Get reference to sensor service.
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Not supported?
        if (sensorManager == null) {
            return null;
        }

        // Get the display.
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return null;
        }
        final Display display = windowManager.getDefaultDisplay();
        return new OrientationTracker(sensorManager, display);
    }

    /**
     * Exponential smoothing that moves each output value 40% toward the input: output 10 and input
     * 20 give 14. With no previous output the reading is returned as is and seeds the filter.
     */
    private float[] lowPass(float input[], float output[]) {
        if (output == null) return input;
        for (int l = 0; l < input.length; l++) {
            output[l] = output[l] + 0.4f * (input[l] - output[l]);
        }
        return output;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void stop()
    {
        if (!running)  // Stop before start
            return;

        DiagnosticLog.debug("Sensor receiver onPause()");
        running = false;
        // Filter state is dropped so a later start does not blend in stale readings.
        gravity = null;
        geomagnetic = null;
        azimuth = -10000d;
        if (magneticSensor != null) {
            sensorManager.unregisterListener(this, magneticSensor);
        }
        if (accelerometerSensor != null) {
            sensorManager.unregisterListener(this, accelerometerSensor);
        }
    }

    public void start()
    {
        if (running)
            return;

        DiagnosticLog.debug("Sensor receiver onResume()");
        gravity = null;
        geomagnetic = null;

        // Check which sensors are available
        if (magneticSensor == null || !sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI)) {
            azimuth = -10000d;
            return;
        }
        if (accelerometerSensor == null || !sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)) {
            // Undoes the magnetic registration so no half-registered listener remains.
            sensorManager.unregisterListener(this, magneticSensor);
            azimuth = -10000d;
            return;
        }

        // Registered to sensors
        running = true;
    }

    // Returns current azimuth.
    public double onSpeedChanged(float speed)
    {
        // Sensors are switched off after more than 5 fast updates in a row and back on once slow again
        if(speed > 2.777778f) {
            // Counts consecutive fast readings; the sixth in a row stops a running tracker, and
            // later fast readings keep counting without stopping again.
            stableCount++;
            if (running && stableCount > 5) {
                azimuth = -10000d;
                stop();
            }
        }
        else
        {
            // Restarts only if the sensors were stopped after a fast run; a tracker stopped
            // otherwise with a count of 5 or less stays off. The count resets on every slow
            // reading.
            if(!running && stableCount > 5) {
                azimuth = -10000d;
                start();
            }
            stableCount = 0;
        }
        // This is -10000 while the sensors are off or have not both reported.
        return this.azimuth;
    }

    private float[] gravity = null;
    private float[] geomagnetic = null;
    /**
     * Reused buffers, so matrix work allocates nothing per event beyond the cloned values.
     */
    private float[] rotationMatrix = new float[9];
    private float[] remappedMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] orientation = new float[3];

    private double azimuth = -10000d;
    private int stableCount = 0;

    private boolean running = false;

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) { }

    @Override
    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType()) {

            case Sensor.TYPE_MAGNETIC_FIELD:
                // Values are cloned so the filter state is an array separate from the event's
                // buffer.
                geomagnetic = lowPass(event.values.clone(), geomagnetic);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                gravity = lowPass(event.values.clone(), gravity);
                break;
        }

        // Until both sensors have reported since start, no azimuth is available.
        if (gravity == null || geomagnetic == null) {
            azimuth = -10000d;
            return;
        }

        // * rotationMatrix.    Transforms device coordinates to world coordinates.
        // * inclinationMatrix. Defines the magnetic axis relative to the gravity axis.
        boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);

        // When getRotationMatrix fails, azimuth keeps its previous value.
        if (success) {

            // Use the display rotation
            switch (this.display.getRotation()) {
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
                    // The remap writes to a separate buffer, which is copied back so
                    // getOrientation reads the remapped matrix.
                    System.arraycopy(remappedMatrix, 0, rotationMatrix, 0, 9);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
                    System.arraycopy(remappedMatrix, 0, rotationMatrix, 0, 9);
                    break;
            }
            SensorManager.getOrientation(rotationMatrix, orientation);

            // With the below method, azimuth values are between -pi and +pi.
            // Value of 0 is magnetic north. Positive values are in the East direction
            // and negative values are in the West direction.
            azimuth = Math.toDegrees(orientation[0]);

            if (azimuth < 0.0d) {  // convert it to be between 0-360 degrees.
                // For example -90 degrees becomes 270.
                azimuth += 360.0d;
            }

        }
    }
}
