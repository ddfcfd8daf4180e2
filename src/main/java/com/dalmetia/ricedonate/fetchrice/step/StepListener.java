package com.dalmetia.ricedonate.fetchrice.step;

/**
 * Common interface for step counters.
 */
public interface StepListener {

    void onTick();

}
