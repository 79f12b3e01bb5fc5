/*
 * Keeps one hierarchy change listener on a view group and on every view group below it, including
 * groups added later. attach walks the tree through ListenerApplier and sets a shared
 * HierarchyChangeDispatcher on each ViewGroup. That dispatcher installs itself on added child
 * groups and clears removed ones. It forwards each event to the user delegate and then to the
 * listener ViewListenerRegistry holds for the parent. Only a weak reference to the dispatcher is
 * kept here, so setHierarchyChangeListener reaches it only while it is still alive.
 */
package com.bosch.myspin.serversdk;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;

/**
 * Internal class.
 *
 * Helper for attaching an {@link ViewGroup.OnHierarchyChangeListener} to a View and all its children
 * even if the hierarchy changes afterwards.
 */
public final class HierarchyListenerAttacher {

    /**
     * Stored so that a dispatcher created by a later attach starts with this listener as its
     * delegate.
     */
    @Nullable
    private ViewGroup.OnHierarchyChangeListener listener;
    private ListenerApplier applier;
    /**
     * Weak, so this object does not keep the dispatcher alive; the view groups it is set on hold
     * it. Once it is collected, the next attach builds a fresh one.
     */
    @Nullable
    @VisibleForTesting
    WeakReference<HierarchyChangeDispatcher> listenerRef;

    public HierarchyListenerAttacher() {
        applier = new ListenerApplier(new ViewTreeWalker());
    }

    /**
     * attach hierarchy change listener to ViewGroup and future children
     *
     * @param root - ViewGroup to attach listener to
     */
    public void attach(@NonNull ViewGroup root) {

        HierarchyChangeDispatcher listener = null;

        // Reusing a live dispatcher lets repeated attach calls on several roots share one
        // delegate.
        if (listenerRef != null) {
            listener = listenerRef.get();
        }

        if (listener == null) {
            listener = new HierarchyChangeDispatcher(applier);
            listener.setDelegate(this.listener);
        }

        // The reference is stored only after the tree is updated, so the views hold the dispatcher
        // before it becomes weakly reachable.
        applier.applyListener(root, listener);
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * detach hierarchy change listener to ViewGroup and future children
     *
     * @param root - ViewGroup to detach listener
     */
    public void detach(@NonNull ViewGroup root) {
        // Passing null clears the listener on every visited ViewGroup. Dropping the reference
        // makes the next attach create a new dispatcher with the current delegate.
        applier.applyListener(root, null);
        listenerRef = null;
    }


    /**
     * assign hierarchy change listener to dispatcher
     *
     * @param listener - HierarchyChangeListener to assign
     */
    public void setHierarchyChangeListener(
            @Nullable ViewGroup.OnHierarchyChangeListener listener) {

        this.listener = listener;

        HierarchyChangeDispatcher hierarchyChangeDispatcher = null;
        if (listenerRef != null) {
            hierarchyChangeDispatcher = listenerRef.get();
        }

        // With no live dispatcher, the stored listener takes effect on the next attach.
        if (hierarchyChangeDispatcher == null) {
            return;
        }

        hierarchyChangeDispatcher.setDelegate(listener);
    }

    @VisibleForTesting
    static final class HierarchyChangeDispatcher implements ViewGroup.OnHierarchyChangeListener {

        @Nullable
        private ViewGroup.OnHierarchyChangeListener delegate;
        @NonNull
        private ListenerApplier applier;

        @VisibleForTesting
        HierarchyChangeDispatcher(@NonNull ListenerApplier applier) {
            this.applier = applier;
        }

        /**
         * set new delegate listener
         *
         * @param delegate - new delegate listener
         */
        public void setDelegate(
            @Nullable ViewGroup.OnHierarchyChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onChildViewAdded(View parent, View child) {
            // Nested groups get this same dispatcher, so children added to them later are reported
            // too.
            if (child instanceof ViewGroup) {
                applier.applyListener(child, this);
            }

            // Reading the field once into a local keeps the null check and the call on the same
            // object, even if setDelegate runs in between.
            final ViewGroup.OnHierarchyChangeListener l = delegate;
            if (l != null) {
                l.onChildViewAdded(parent, child);
            }

            // After the delegate, any listener registered for the parent in ViewListenerRegistry
            // also receives the event.
            final ViewGroup.OnHierarchyChangeListener defaultListener =
                    ViewListenerRegistry.getInstance().getHierarchyChangeListener(parent);

            if (defaultListener != null) {
                defaultListener.onChildViewAdded(parent, child);
            }

        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            if (child instanceof ViewGroup) {
                // The removed subtree loses the listener, so it no longer reports changes.
                applier.applyListener(child, null);
            }
            final ViewGroup.OnHierarchyChangeListener l = delegate;
            if (l != null) {
                l.onChildViewRemoved(parent, child);
            }
            final ViewGroup.OnHierarchyChangeListener defaultListener =
                    ViewListenerRegistry.getInstance().getHierarchyChangeListener(parent);

            if (defaultListener != null) {
                defaultListener.onChildViewRemoved(parent, child);
            }
        }

    }

    @VisibleForTesting
    static final class ListenerApplier {
        @NonNull
        private ViewTreeWalker walker;


        ListenerApplier(@NonNull ViewTreeWalker walker) {
            this.walker = walker;
        }

        /**
         * assign hierarchy change listener to ViewGroup
         *
         * @param view - ViewGroup to assign listener to
         * @param listener - listener to assign
         */
        public void applyListener(View view, final ViewGroup.OnHierarchyChangeListener listener) {
            walker.walk(view, new ViewTreeWalker.ViewVisitor() {
                @Override
                public void visit(View v) {
                    // Plain views cannot hold a hierarchy listener and are skipped.
                    if (v instanceof ViewGroup) {
                        ((ViewGroup) v).setOnHierarchyChangeListener(listener);
                    }
                }
            });
        }
    }

}
