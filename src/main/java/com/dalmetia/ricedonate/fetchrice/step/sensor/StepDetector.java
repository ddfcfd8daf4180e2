/*
 * Turns accelerometer readings into shake events by passing the vector's length minus Earth's
 * gravity to an enabled ShakeDetector. When the static active flag is set, a two-state filter sits
 * on top. While idle, shakes are held back and tallied in steps until one lands more than 3 s but
 * no more than 40 s after the first, which switches to passing shakes through. A non-shake sample
 * more than 40 s after the last shake returns it to idle.
 */
package com.dalmetia.ricedonate.fetchrice.step.sensor;

import android.hardware.SensorManager;

public class StepDetector {
    private static float gravity = SensorManager.GRAVITY_EARTH;
    private boolean idle = true;
    private ShakeDetector detector = new ShakeDetector();
    private long firstTimeMs = 0;
    private static long maxWindowMs = 40000;
    private static long minIntervalMs = 3000;
    private static boolean active = false;
    public int steps;

    public StepDetector() {
        detector.enable();
    }

    public boolean detectStep(float gx, float gy, float gz) {

        // A device at rest reads about 9.81 m/s², so the detector then sees values near 0.
        float g = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
        boolean shake = detector.detect(g - gravity);
        if (active) {
            if (idle) {

                if (shake) {

                    if (firstTimeMs == 0) {

                        firstTimeMs = System.currentTimeMillis();
                    } else {

                        long interval = System.currentTimeMillis() - firstTimeMs;
                        if (interval > maxWindowMs || interval < 0) {

                            firstTimeMs = 0;
                        } else if (interval > minIntervalMs) {

                            idle = false;
                            firstTimeMs = System.currentTimeMillis();
                        }
                    }

                    if (idle) {
                        // Removes the trigger that ShakeDetector counted for a shake that is held
                        // back.
                        detector.triggers--;
                        steps++;
                        return false;
                    }
                }
            } else {

                if (shake) {

                    firstTimeMs = System.currentTimeMillis();
                } else {

                    long interval = System.currentTimeMillis() - firstTimeMs;
                    if (interval > maxWindowMs || interval < 0) {

                        idle = true;
                        firstTimeMs = 0;
                    }
                }
            }
        }

        return shake;
    }
}
