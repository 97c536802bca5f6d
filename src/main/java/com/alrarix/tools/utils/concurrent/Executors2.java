/*
 * Adapts an Executor by passing each submitted task through a decorator first, so behaviour can be
 * wrapped around every run.
 */
package com.alrarix.tools.utils.concurrent;

import com.google.common.base.Function;

import java.util.concurrent.Executor;

/**
 * Executor adapters.
 */
public final class Executors2 {

    private Executors2() {
    }

    /**
     * An executor passing each task, decorated when submitted, to executor.
     */
    public static Executor wrap(final Executor executor, final Function<? super Runnable, ? extends Runnable> decorator) {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                // The decorator runs on the submitting thread when execute is called, not when the
                // task runs; the Runnable it returns is what executor receives.
                executor.execute(decorator.apply(command));
            }
        };
    }
}
