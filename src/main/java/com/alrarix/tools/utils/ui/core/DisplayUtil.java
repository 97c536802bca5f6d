/*
 * Locates the SWT display and moves Runnables onto its thread. All public run variants funnel into
 * the package-private run(Display, Runnable, boolean), which UIExecutors also uses. When the
 * caller is already on the display thread the work runs inline, instead of waiting behind pending
 * events.
 */
package com.alrarix.tools.utils.ui.core;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * Access to the display and running code on its thread.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    /**
     * A shell provider answering the shell for dialogs that is active when it is asked (to be asked
     * on the UI thread), or null.
     */
    public static IShellProvider getActiveShellProvider() {
        return new IShellProvider() {
            @Override
            public Shell getShell() {
                // The shell is looked up on each getShell call, not when the provider is made, so
                // it follows whichever dialog shell is current.
                if (PlatformUI.isWorkbenchRunning()) {
                    return PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
                }
                Display display = Display.getCurrent();
                // Without a running workbench, a thread that is not a UI thread has no current
                // display and gets null.
                return display == null ? null : display.getActiveShell();
            }
        };
    }

    /**
     * The current thread's display, else the workbench's, else the default display.
     */
    public static Display getDisplay() {
        Display result = Display.getCurrent();
        if (result == null) {
            // Display.getDefault creates a display when none exists, which makes the calling
            // thread its UI thread.
            result = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
        }
        return result;
    }

    /**
     * Runs r now on the UI thread, else posts it there.
     */
    public static void run(Runnable r) {
        run(getDisplay(), r, false);
    }

    /**
     * Runs r now on the thread of context's display, else posts it there; nothing is run while
     * context is null or disposed.
     */
    public static void run(final Widget context, final Runnable r) {
        // Checked before posting, because getDisplay on a disposed widget throws.
        if (context != null && !context.isDisposed()) {
            run(context.getDisplay(), new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the UI thread, because the widget may be disposed between
                    // posting and running.
                    if (!context.isDisposed()) {
                        r.run();
                    }
                }
            }, false);
        }
    }

    /**
     * Runs r now on display's thread, else through syncExec if synchronous, else asyncExec.
     */
    static void run(Display display, Runnable r, boolean synchronous) {
        // On the display thread r runs inline in every mode. From another thread, syncExec blocks
        // the caller until r has run, while asyncExec returns at once.
        if (display.getThread() == Thread.currentThread()) {
            r.run();
        } else if (synchronous) {
            display.syncExec(r);
        } else {
            display.asyncExec(r);
        }
    }
}
