/*
 * Executor factories for the SWT UI thread, differing in when a task runs and when it is dropped.
 * The async variants always defer through asyncExec, and two of them check a shell or a control
 * when the task finally runs. The adaptive ones reuse DisplayUtil.run, so a caller already on the
 * UI thread runs the task inline.
 */
package com.alrarix.tools.utils.ui.core;

import java.util.concurrent.Executor;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Executors running tasks on the UI thread.
 */
public final class UIExecutors {

    private UIExecutors() {
    }

    /**
     * Always posts to the display (asyncExec), even from the UI thread.
     */
    public static Executor async() {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                // The display is found again on each execute through DisplayUtil.getDisplay.
                DisplayUtil.getDisplay().asyncExec(command);
            }
        };
    }

    /**
     * Posts to the display; a task is skipped if the site's shell is gone when it runs.
     */
    public static Executor async(final IShellProvider site) {
        return new Executor() {
            @Override
            public void execute(final Runnable command) {
                DisplayUtil.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // The shell is fetched when the task runs, so a site closed after
                        // submission skips the task, as does a null shell.
                        Shell shell = site.getShell();
                        if (shell != null && !shell.isDisposed()) {
                            command.run();
                        }
                    }
                });
            }
        };
    }

    /**
     * Posts to control's display; a task is dropped if control is disposed when it is submitted
     * or when it runs.
     */
    public static Executor async(final Control control) {
        return new Executor() {
            @Override
            public void execute(final Runnable command) {
                // A task is dropped silently at submission if the control is already disposed,
                // which also avoids calling getDisplay on a disposed control.
                if (!control.isDisposed()) {
                    control.getDisplay().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            if (!control.isDisposed()) {
                                command.run();
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Runs a task at once on the UI thread, else posts it there.
     */
    public static Executor adaptive() {
        // Same as adaptive(false): other threads post the task and return without waiting.
        return adaptive(false);
    }

    /**
     * Runs a task at once on the UI thread; from other threads it runs through syncExec if
     * synchronous, else asyncExec.
     */
    public static Executor adaptive(final boolean synchronous) {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                // With synchronous true, a caller that is not on the UI thread blocks until the
                // task has run there.
                DisplayUtil.run(DisplayUtil.getDisplay(), command, synchronous);
            }
        };
    }
}
