/*
 * Debounces a task. post cancels any scheduled run and schedules a new one on a shared
 * single-threaded daemon timer, so only the last post of a burst leads to a run. When the timer
 * fires, fire runs on the timer thread or on the configured executor; it then rechecks disposal,
 * takes the optional lock, asks the optional guard and runs the task through SafeRunner. Instances
 * are made only through Builder, and post and dispose synchronize on the instance so that pending
 * is replaced as one step.
 */
package com.alrarix.tools.utils.concurrent;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.eclipse.core.runtime.SafeRunner;

/**
 * Runs a task once a burst of {@link #post()} calls has settled: each post restarts the delay, and
 * the task runs when the delay passes without another post. The run goes to the executor (by
 * default the timer's own background thread), takes the lock if one is given, and is skipped when
 * the guard refuses the task.
 */
public final class Hysteresis {

    /**
     * A single timer thread serves all instances, so without an executor a long task delays the
     * scheduled runs of every other Hysteresis. It is a daemon thread, so it does not keep the JVM
     * alive.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("Hysteresis").build()); //$NON-NLS-1$

    private final Runnable task;
    private final long delay;
    private final Executor executor;
    private final Lock lock;
    private final Predicate<? super Runnable> guard;

    /**
     * The latest scheduled run, guarded by the instance monitor; it is null until the first post.
     */
    private ScheduledFuture<?> pending;
    /**
     * Volatile because fire reads it on the timer or executor thread without holding the monitor.
     */
    private volatile boolean disposed;

    private Hysteresis(Builder builder) {
        this.task = builder.task;
        this.delay = builder.delay;
        this.executor = builder.executor;
        this.lock = builder.lock;
        this.guard = builder.guard;
    }

    /**
     * (Re)starts the delay; may be called from any thread. Ignored once disposed.
     */
    public synchronized void post() {
        if (!disposed) {
            if (pending != null) {
                // cancel(false) does not interrupt a run already in progress, so a post during a
                // run lets that run finish and schedules another. Example with 500 ms: posts at 0,
                // 300 and 700 ms cancel the first two runs, and the task runs once, at 1200 ms.
                pending.cancel(false);
            }
            pending = TIMER.schedule(new Runnable() {
                @Override
                public void run() {
                    // When an executor is set, handing the run to it adds that executor's own
                    // queueing delay after the timer delay.
                    if (executor == null) {
                        fire();
                    } else {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                fire();
                            }
                        });
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels a pending run; later posts are ignored.
     */
    public synchronized void dispose() {
        disposed = true;
        if (pending != null) {
            pending.cancel(false);
        }
    }

    private void fire() {
        // Rechecked here because dispose can come after the timer has already started this run,
        // when cancel can no longer stop it.
        if (disposed) {
            return;
        }
        if (lock != null) {
            // The lock is taken before the try, so unlock runs only once the lock is actually
            // held.
            lock.lock();
        }
        try {
            if (guard == null || guard.apply(task)) {
                // SafeRunner reports an exception thrown by the task, so it does not propagate
                // into the timer or executor thread.
                SafeRunner.run(task::run);
            }
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Configures a {@link Hysteresis}. The delay defaults to 500 ms.
     */
    public static final class Builder {
        private final Runnable task;
        /**
         * In milliseconds; a zero or negative delay schedules the run as soon as the timer thread
         * is free.
         */
        private long delay = 500;
        private Executor executor;
        private Lock lock;
        private Predicate<? super Runnable> guard;

        private Builder(Runnable task) {
            this.task = task;
        }

        public static Builder on(Runnable task) {
            return new Builder(task);
        }

        public Builder delayedBy(long millis) {
            this.delay = millis;
            return this;
        }

        public Builder executingWith(Executor executor) {
            this.executor = executor;
            return this;
        }

        /**
         * The lock held while the guard is tested and the task runs.
         */
        public Builder synchronizedOn(Lock lock) {
            this.lock = lock;
            return this;
        }

        /**
         * A run is dropped when guard answers false for the task.
         */
        public Builder guardedBy(Predicate<? super Runnable> guard) {
            this.guard = guard;
            return this;
        }

        public Hysteresis build() {
            return new Hysteresis(this);
        }
    }
}
