/*
 * Tests a debouncer: posts arriving within the delay collapse into one run after the delay.
 * Dispose drops a pending run and any later posts, and a guard that refuses drops the run.
 */
package com.alrarix.tools.utils.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class HysteresisTest {

    @Test
    void burstOfPostsRunsOnceAfterTheDelay() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        Hysteresis hysteresis = Hysteresis.Builder.on(runs::incrementAndGet).delayedBy(300).build();
        // Five posts 30 ms apart all land within the 300 ms delay, so nothing has run when the
        // loop ends.
        for (int i = 0; i < 5; i++) {
            hysteresis.post();
            Thread.sleep(30);
        }
        assertEquals(0, runs.get());
        Thread.sleep(600);
        assertEquals(1, runs.get());

        hysteresis.post();
        // Disposing right after a post cancels that pending run, and the post after dispose is
        // ignored.
        hysteresis.dispose();
        hysteresis.post();
        Thread.sleep(600);
        assertEquals(1, runs.get());
    }

    @Test
    void guardRefusingTheTaskDropsTheRun() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        Hysteresis hysteresis = Hysteresis.Builder.on(runs::incrementAndGet).delayedBy(10)
                .guardedBy(task -> runs.get() > 0).build();
        hysteresis.post();
        Thread.sleep(200);
        assertEquals(0, runs.get());
    }
}
