/*
 * Stand-in for the lifecycle observer of AndroidX Activity that ties an OnBackPressedDispatcher to
 * its activity's platform back dispatcher (generated name, not public in the served
 * androidx.activity): on ON_CREATE it hands the activity's OnBackInvokedDispatcher (API 33) to the
 * dispatcher. The first argument is the kind of observer; kind 0 is the only one.
 */
package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class g_2 implements LifecycleEventObserver {
    private final OnBackPressedDispatcher dispatcher;
    private final ComponentActivity activity;

    public g_2(int kind, OnBackPressedDispatcher dispatcher, ComponentActivity activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            dispatcher.setOnBackInvokedDispatcher(activity.getOnBackInvokedDispatcher());
        }
    }
}
