/*
 * Routes EMF change notifications from a root notifier and its whole containment tree to
 * registered handlers. on attaches one Propagator adapter per root. That adapter, an
 * EContentAdapter, spreads itself to contained objects as they are added and forwards each
 * notification to its broker's dispatch. Handlers are grouped into Reg registrations, which
 * receive notifications only while active, that is, between register() and unregister(). Each
 * Handler may be filtered by notifier class or by feature, and each call runs through SafeRunner
 * so one failing handler does not stop the others.
 */
package com.alrarix.tools.ide.emf.edit.util;

import com.alrarix.tools.utils.collect.Block;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.core.runtime.SafeRunner;

/**
 * Passes the notifications of a root and of everything it contains, now or later, to handlers,
 * each filtered by the notifier's class or by the feature. Handlers run on the notifying thread,
 * in the order added; their exceptions are logged.
 */
public final class NotificationBroker {

    /**
     * Copy-on-write lets dispatch iterate while handlers register or unregister on this or another
     * thread. A registration added during a dispatch is not seen by that dispatch, because the
     * iterator works on a snapshot.
     */
    private final List<Reg> registrations = new CopyOnWriteArrayList<Reg>();

    private NotificationBroker() {
    }

    /**
     * The broker of notifications in root's containment tree, made on first use.
     */
    public static NotificationBroker on(Notifier root) {
        // Reuses the Propagator already on root, so repeated calls return the same broker. The
        // root check skips Propagators that reached this notifier by being spread down from an
        // ancestor's tree.
        for (Adapter next : root.eAdapters()) {
            if (next instanceof Propagator && ((Propagator) next).root == root) {
                return ((Propagator) next).broker;
            }
        }
        // Adding the adapter makes EContentAdapter attach it to everything root already contains
        // as well.
        Propagator propagator = new Propagator(root);
        root.eAdapters().add(propagator);
        return propagator.broker;
    }

    /**
     * A registration of handler for all notifications; it is active after {@link Registration#register()}.
     */
    public Registration register(Block<? super Notification> handler) {
        // The cast selects the private Object overload and leaves a null filter, which accepts
        // every notification.
        return new Reg().add(handler, (Object) null);
    }

    /**
     * A registration of handler for notifications from instances of notifierType.
     */
    public Registration register(Block<? super Notification> handler, EClass notifierType) {
        return new Reg().add(handler, notifierType);
    }

    /**
     * A registration of handler for notifications of feature.
     */
    public Registration register(Block<? super Notification> handler, EStructuralFeature feature) {
        return new Reg().add(handler, feature);
    }

    /**
     * The active flag is checked per handler, so an unregister during a dispatch stops that
     * registration's remaining handlers, even though the snapshot still lists the registration.
     */
    private void dispatch(final Notification notification) {
        for (Reg reg : registrations) {
            for (final Handler handler : reg.handlers) {
                if (reg.active && handler.accepts(notification)) {
                    // SafeRunner catches and logs the handler's exception, so later handlers still
                    // run for this notification.
                    SafeRunner.run(() -> handler.block.apply(notification));
                }
            }
        }
    }

    /**
     * Handlers delivered together, between {@link #register()} and {@link #unregister()}.
     */
    public interface Registration {

        Registration add(Block<? super Notification> handler, EClass notifierType);

        Registration add(Block<? super Notification> handler, EStructuralFeature feature);

        /**
         * Starts delivery; returns this.
         */
        Registration register();

        /**
         * Stops delivery.
         */
        void unregister();
    }

    private final class Reg implements Registration {
        /**
         * Handlers may be added after register(); copy-on-write lets them join while a dispatch is
         * iterating.
         */
        final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
        /**
         * Volatile so that an unregister on one thread is seen by a dispatch running on another.
         */
        volatile boolean active;

        Reg add(Block<? super Notification> handler, Object filter) {
            handlers.add(new Handler(handler, filter));
            return this;
        }

        @Override
        public Registration add(Block<? super Notification> handler, EClass notifierType) {
            return add(handler, (Object) notifierType);
        }

        @Override
        public Registration add(Block<? super Notification> handler, EStructuralFeature feature) {
            return add(handler, (Object) feature);
        }

        @Override
        public Registration register() {
            // The active check keeps a second register() from listing this registration twice,
            // which would deliver every notification twice.
            if (!active) {
                active = true;
                registrations.add(this);
            }
            return this;
        }

        @Override
        public void unregister() {
            active = false;
            registrations.remove(this);
        }
    }

    private static final class Handler {
        final Block<? super Notification> block;
        /** null, an EClass or an EStructuralFeature. */
        final Object filter;

        Handler(Block<? super Notification> block, Object filter) {
            this.block = block;
            this.filter = filter;
        }

        boolean accepts(Notification notification) {
            // A class filter matches only EObject notifiers, so a Resource's notifications never
            // pass it. isInstance lets instances of subclasses of the EClass match too.
            if (filter instanceof EClass) {
                return notification.getNotifier() instanceof EObject && ((EClass) filter).isInstance(notification.getNotifier());
            }
            // A feature filter compares the notification's feature by identity.
            return filter == null || notification.getFeature() == filter;
        }
    }

    /**
     * Spreads itself over the containment tree of root and feeds the broker.
     */
    private static final class Propagator extends EContentAdapter {
        final Notifier root;
        /**
         * Each Propagator owns exactly one broker, made together with it, so the broker stays
         * reachable as long as the adapter stays on root.
         */
        final NotificationBroker broker = new NotificationBroker();

        Propagator(Notifier root) {
            this.root = root;
        }

        @Override
        public void notifyChanged(Notification notification) {
            // The super call comes first so EContentAdapter attaches to new children and detaches
            // from removed ones before handlers react to the change.
            super.notifyChanged(notification);
            int type = notification.getEventType();
            // Adapter removal and proxy resolution are not passed on; handlers see all other event
            // types.
            if (type != Notification.REMOVING_ADAPTER && type != Notification.RESOLVE) {
                broker.dispatch(notification);
            }
        }
    }
}
