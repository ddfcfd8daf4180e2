/*
 * Averages the last 100 values in a ring buffer with a running sum; getAverage stays 0 until 100
 * values have arrived, and after that each add takes the overwritten value out of the sum.
 */
package com.dalmetia.ricedonate.fetchrice.step.sensor;

public class MovingAverage {
    private float[] window = new float[MW_CAPACITY];
    private int index = 0;
    private float sum = 0;
    private float oldest;
    private float average = 0;
    private boolean filled = false;

    private static final int MW_CAPACITY = 100;

    public MovingAverage() {
    }

    public void add(float v) {

        oldest = window[index];
        sum += v;

        window[index++] = v;
        index %= MW_CAPACITY;

        if (filled) {
            sum -= oldest;
            average = sum / MW_CAPACITY;
        } else if (index == 0) {

            average = sum / MW_CAPACITY;
            filled = true;
        }
    }

    public boolean isFilled() {
        return filled;
    }

    public float getAverage() {
        return average;
    }
}
