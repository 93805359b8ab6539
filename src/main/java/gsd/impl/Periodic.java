/*
 * Runs a task repeatedly on the transport's loop at a randomised interval. start schedules one
 * run, and each run first schedules the next and then runs the task. The chain ends when the
 * transport closes, because schedule then schedules nothing.
 */
package gsd.impl;

import java.util.Random;

/**
 * A task that runs on the transport's loop, each run interval plus a random share of additional
 * milliseconds after the last.
 */
public abstract class Periodic {
    private Random rand;
    private Transport net;
    private int interval;
    private int additional;

    public Periodic(Random rand, Transport net, int interval, int additional) {
        this.rand = rand;
        this.net = net;
        this.interval = interval;
        this.additional = additional;
    }

    public void start() {
        // Each delay lies in [interval, interval + additional): interval 1000 and additional 500
        // give 1000 to 1499 ms.
        net.schedule(new Runnable() {
            public void run() {
                // Scheduling before the run counts the next delay from the start of this run, so
                // the task's own running time does not stretch the period.
                start();
                Periodic.this.run();
            }
        }, interval + (additional > 0 ? rand.nextInt(additional) : 0));
    }

    public abstract void run();
}
