package de.ixbenia.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the magnetometer using the <code>SensorManager</code>'s <code>TYPE_ORIENTATION</code>.
 * <p/>
 * The sensor directly gives the azimuth value; taking values low-pass-filtered using a
 * time-continuous <code>dampen</code> value.
 */
public class MagneticCompass implements SensorEventListener {

    private SensorManager mSensorManager;
    private Sensor mOrientation;

    /**
     * Despite the class comment, this is the weight of the previous smoothed value in
     * onSensorChanged: 0 follows the sensor instantly, 1 never moves.
     */
    private float mDampen = 1.0f;
    private int mLastDegree = -1;

    /**
     * Azimuth is smoothed as sine and cosine so averaging across north works; averaging 359 and 1
     * directly would give 180.
     */
    private float mLastSin;
    private float mLastCos;

    private boolean mIsRunning = false;

    private MagneticCompassUpdateListener mListener;

    public interface MagneticCompassUpdateListener {
        void onUpdate(String direction, int degree);
    }

    /**
     * @param context The context used to get the <code>SensorManager</code>.
     * @param dampen  The dampening value, clamped to the range 0.0f to 1.0f.
     */
    public MagneticCompass(final Context context, final float dampen) {
        // Clamp, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
        mDampen = Math.min(Math.max(dampen, 0.00f), 1.00f);

        // get the SensorManager and the orientation sensor
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    /**
     * Start listening to updates from the magnetometer.
     */
    public void start(final MagneticCompassUpdateListener listener) {
        // Repeated starts are ignored, so the first listener stays in place until stop.
        if (mIsRunning) {
            return;
        }
        mIsRunning = true;
        mListener = listener;

        mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Stop listening to updates from the magnetometer.
     */
    public void stop() {
        if (!mIsRunning) {
            return;
        }
        mIsRunning = false;
        mSensorManager.unregisterListener(this);
    }

    /**
     * Helper function that takes <code>input</code> and low-pass it into
     * <code>output</code>, taking the dampening value into account.
     *
     * @param input  The input vector.
     * @param output The output vector.
     * @return The updated output vector.
     */
    protected float[] lowPass(final float[] input, final float[] output) {

        if (output == null) {
            return input;
        }

        for (int i = 0; i < input.length; i++) {
            // Here mDampen weights the new input, the opposite of its use in onSensorChanged.
            output[i] = output[i] + mDampen * (input[i] - output[i]);
        }

        return output;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:

                final float w = 1.0f - mDampen;
                mLastSin = w * (float) Math.sin(Math.toRadians(event.values[0])) + mDampen * mLastSin;
                mLastCos = w * (float) Math.cos(Math.toRadians(event.values[0])) + mDampen * mLastCos;

                float degree = (float) Math.toDegrees(Math.atan2(mLastSin, mLastCos));
                // atan2 yields -180 to 180; e.g. -90 becomes 270.
                degree = (degree + 360.0f) % 360.0f;

                final int roundedDegree = Math.round(degree);

                // Listeners are only called when the rounded degree changes, not on every sensor
                // event.
                if (mLastDegree != roundedDegree) {
                    mLastDegree = roundedDegree;

                    String direction = "?";
                    // Each compass sector spans 45 degrees centred on its heading, e.g. NE covers
                    // 22.5 to 67.5. Boundary values go to the cardinal direction.
                    if (degree <= 360.0f && degree >= 337.5 || degree >= 0.0f && degree <= 22.5) {
                        direction = "N";
                    } else if (degree > 22.5 && degree < 67.5) {
                        direction = "NE";
                    } else if (degree >= 67.5 && degree <= 112.5) {
                        direction = "E";
                    } else if (degree > 112.5 && degree < 157.5) {
                        direction = "SE";
                    } else if (degree >= 157.5 && degree <= 202.5) {
                        direction = "S";
                    } else if (degree > 202.5 && degree < 247.5) {
                        direction = "SW";
                    } else if (degree >= 247.5 && degree <= 292.5) {
                        direction = "W";
                    } else if (degree > 292.5 && degree < 337.5) {
                        direction = "NW";
                    }

                    if (mListener != null) {
                        mListener.onUpdate(direction, roundedDegree);
                    }
                }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
