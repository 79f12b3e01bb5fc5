package com.solrelio.wrapped.mcs.utils;

import java.util.Arrays;

/**
 * Rolling Average helper
 * compute dynamic average of a value
 */
public class RollingAverage {
    /**
     * array of samples
     */
    protected long[] samples;
    /**
     * index
     */
    protected int idx;
    /**
     * count
     */
    protected long count;
    /**
     * sum
     */
    protected long sum;

    /**
     * @param size number of latest samples that the average covers
     */
    public RollingAverage(int size) {
        samples = new long[size];
    }

    /**
     * get the average of the stored samples
     *
     * @return the current average, or 0 if no value was added
     */
    public synchronized long getAverage(){
        // Divides by the filled sample count until the window is full. For example, with a window
        // of 4, adding 10 and then 20 gives 30 / 2 = 15. The division truncates.
        return (count > 0) ? (sum / (samples.length <= count ? samples.length : count)) : 0;
    }

    /**
     * add a value to the Rolling Average
     *
     * @param value value to add
     */
    public synchronized void add(long value) {
        // Slots start at 0, so the subtraction has no effect until the window wraps.
        sum -= samples[idx];
        samples[idx] = value;
        sum += value;

        idx = ++idx % samples.length;
        count++;
    }

    /**
     * reset the rolling average
     */
    public synchronized void reset() {
        Arrays.fill(samples, 0);
        idx = 0;
        sum = 0;
        count = 0;
    }
}
