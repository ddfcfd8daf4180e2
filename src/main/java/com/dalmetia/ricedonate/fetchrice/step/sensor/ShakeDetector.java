/*
 * Picks peaks out of a stream of signed samples and reports those that are high enough and spaced
 * apart. Sample magnitudes feed a 100-value moving average; nothing is reported until it fills,
 * and the sample that fills it only seeds the state. A peak is the last value of a rise,
 * recognised when a lower value follows. It fires only if it is at least 1.38 times the average
 * and at least 0.85 and, once enabled, more than 265 ms after the last firing.
 */
package com.dalmetia.ricedonate.fetchrice.step.sensor;

public class ShakeDetector {

    private MovingAverage average = new MovingAverage();
    private long lastTrigger;
    private float peak;
    private float previous;
    private boolean enabled = false;
    private boolean initialized = false;
    public int repeats;
    public int triggers;
    public int samples;
    public int smallPeaks;
    public int tinyPeaks;

    public ShakeDetector() {
    }

    public void enable() {
        enabled = true;
    }

    public boolean detect(float v) {

        samples++;
        average.add(Math.abs(v));
        if (!average.isFilled()) {
            return false;
        }

        if (!initialized) {
            initialized = true;
            peak = v;
            previous = v;
            lastTrigger = 0;
            repeats = tinyPeaks = triggers = smallPeaks = repeats = 0;
            return false;
        }

        if (previous == v) {
            return false;
        }

        if (previous < v) {

            peak = v;
            previous = v;
            return false;
        }

        if (previous < peak) {
            previous = v;
            return false;
        }

        if (previous < average.getAverage() * 1.38f) {
            smallPeaks++;
            previous = v;
            return false;
        }

        if (previous < 0.85f) {
            tinyPeaks++;
            previous = v;
            return false;
        }

        long ms = System.currentTimeMillis();
        if (!enabled || ((ms - lastTrigger) > 265)) {
            lastTrigger = System.currentTimeMillis();
            triggers++;

            previous = v;
            return true;
        }

        repeats++;
        // Zeroing a lastTrigger that a clock change left in the future lets the next peak fire.
        if (lastTrigger > ms) {

            lastTrigger = 0;
        }
        previous = v;
        return false;
    }
}
