package com.ellelor.mlbbnewheroringtones;

/**
 * Holds the task that would make the current-time label blink on each tick. The screens create
 * one but never start it.
 */
public final class BlinkTimer {

    private final Runnable task;

    public BlinkTimer(Runnable task) {
        this.task = task;
    }
}
