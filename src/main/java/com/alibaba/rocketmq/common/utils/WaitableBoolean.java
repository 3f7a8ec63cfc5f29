/*
 * A flag guarded by its own monitor. set stores the value and wakes every waiter. waitUntil blocks
 * until the flag equals the expected value and checks again after each wake-up, so spurious
 * wake-ups and quick changes back are both handled.
 */
package com.alibaba.rocketmq.common.utils;

/**
 * 可等待的布尔值：set 唤醒所有等待者
 */
public class WaitableBoolean {
    private boolean value;

    public WaitableBoolean(boolean value) {
        this.value = value;
    }

    public synchronized void set(boolean value) {
        this.value = value;
        notifyAll();
    }

    public synchronized void waitUntil(boolean expected) throws InterruptedException {
        while (value != expected) {
            wait();
        }
    }
}
