package com.Jalteria.djopus.bella.ciao.terbaru;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app in the tests: runs each service that the app starts with its
 * intent, an IntentService in a new instance, a plain service in its one running instance.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    private int startId;

    /** The running instance of a plain service, made on first use; a bind reaches it. */
    <T extends Service> T service(final Class<T> cls) {
        if (!running.containsKey(cls)) {
            final T service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(new Intent()));
        }
        return cls.cast(running.get(cls));
    }

    /** Hands the intent to its service, then runs every service started in turn. */
    void start(final Intent intent) {
        deliver(intent);
        drain();
    }

    void drain() {
        idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            deliver(next);
            idle();
        }
    }

    /** A CANCEL is taken in onStartCommand, as on Android; an IntentService handles the others. */
    @SuppressWarnings("unchecked")
    private void deliver(final Intent intent) {
        try {
            final Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                final IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create();
                if ((intent.getAction() != null) && intent.getAction().endsWith(".CANCEL"))
                    controller.startCommand(0, ++startId);
                else
                    controller.handleIntent();
                controller.destroy();
            } else if (intent.getAction() != null) {
                service((Class<? extends Service>) cls).onStartCommand(intent, 0, ++startId);
            } else {
                // Robolectric records a bind as a start too; a bind only creates the service.
                service((Class<? extends Service>) cls);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the work of other threads makes the condition true. */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
