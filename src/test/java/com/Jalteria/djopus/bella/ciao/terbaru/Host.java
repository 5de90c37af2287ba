package com.Jalteria.djopus.bella.ciao.terbaru;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app in the tests: runs each service that the app starts with its
 * intent, an IntentService in a new instance, a plain service in its one running instance.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per plain service class, shared by service() and deliver(), as Android keeps
     * one running.
     */
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    /**
     * Grows across all deliveries, so each onStartCommand gets a new start id.
     */
    private int startId;

    /** The app's process-wide statics start empty in each test, as in a new process. */
    Host() {
        // A LocalBroadcastManager left from an earlier test would keep that test's receivers and
        // its old context.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // These statics would otherwise carry caches and playlists over from earlier tests in the
        // same JVM.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        ReflectionHelpers.setStaticField(Audioplayer_1603885347_e375018bd8_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Audioplayer_1603885342_381489a3e0_PlaylistManager.class, "currentPlaylist", null);
    }

    /** The running instance of a plain service, made on first use; a bind reaches it. */
    <T extends Service> T service(final Class<T> cls) {
        if (!running.containsKey(cls)) {
            final T service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
            // From now on, bindService for this component hands back this binder instead of making
            // a new service.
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
        // Idles first, so work posted to the main looper can start its services before the queue
        // is read.
        idle();
        Intent next;
        // Runs until the queue is empty, including services started by the ones just delivered.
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
                // Each intent gets a new IntentService instance, created here and destroyed once
                // the intent is handled.
                final IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create();
                // CANCEL goes through onStartCommand, not onHandleIntent, so it acts when it
                // arrives rather than in the handling queue.
                if ((intent.getAction() != null) && intent.getAction().endsWith(".CANCEL"))
                    controller.get().onStartCommand(intent, 0, ++startId);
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
            // A component class that can't be found fails the test.
            throw new AssertionError(e);
        }
    }

    /** Every local broadcast of these actions, from now on. */
    List<Intent> record(final String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(final List<Intent> intents) {
        final List<String> names = new ArrayList<String>();
        for (final Intent intent : intents)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /** A server on 127.0.0.1 that answers path with the code, type and body; its URL. */
    static String serve(final String path, final int code, final String type, final byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, so each call gets its own server and URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                // The full body is sent even with an error code, and the length is exact, e.g. 20
                // for the test song.
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the work of other threads makes the condition true. */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries of 10 ms, about 5 seconds, before giving up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more, so a timeout fails as an assertion instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }
}
