package com.rentafen.khachiaa.Nasser.AlQatami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a device would: `mvn -q test -Dtest=StartApp` opens the player screen and
 * prints what it shows. Robolectric is the host; this class does the host's part that Android
 * does on a device and Robolectric does not: it connects bindService to the real services'
 * binders, runs started-service intents on the real services, and gives the media player its
 * media. The tests start the app through it too.
 * ShadowManagedDialogs prepares a dialog on every showDialog and dismisses it on removeDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Length that the host's media player gives every track. */
    static final int TRACK_MS = 30000;

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /**
     * Opens the player screen and waits until nothing is pending.
     */
    static Audio607624 open() {
        return open(null);
    }

    /**
     * Opens the player screen with the given intent, or with none.
     */
    static Audio607624 open(Intent intent) {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        broadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        bindTo(new Intent("com.rentafen.khachiaa.Nasser.AlQatami.audio.action.START", null, app,
                AudioService.class), AudioService.class);
        bindTo(new Intent("com.rentafen.khachiaa.Nasser.AlQatami.audio.action.PLAY", null, app,
                AudioService.class), AudioService.class);
        bindTo(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        Audio607624 activity = Robolectric.buildActivity(Audio607624.class, intent).setup().get();
        pump();
        return activity;
    }

    /**
     * This test's broadcast manager. The support library's one outlives a test, and screens of
     * earlier tests must not hear this one's broadcasts.
     */
    static LocalBroadcastManager broadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        Object last = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (last != null && ReflectionHelpers.getField(last, "mAppContext") != app) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        return LocalBroadcastManager.getInstance(app);
    }

    private static void bindTo(Intent intent, Class<? extends Service> serviceClass) {
        Service service = service(serviceClass);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(service, serviceClass), service.onBind(intent));
    }

    /**
     * The running instance of a service, created when it is not running.
     */
    @SuppressWarnings("unchecked")
    static <S extends Service> S service(Class<S> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (S) controller.get();
    }

    /**
     * Runs each started-service intent on its service and idles the main looper, until nothing
     * is left. An IntentService finishes its queue and is destroyed, as on a device.
     */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> serviceClass;
            try {
                serviceClass = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            @SuppressWarnings("unchecked")
            Service service = service((Class<? extends Service>) serviceClass);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
                services.remove(serviceClass).destroy();
            }
        }
    }

    /**
     * Pumps until condition holds, for work on other threads; at most ten seconds.
     */
    static void pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    /**
     * What the screen shows, a line each.
     */
    static String describe(Audio607624 activity) {
        StringBuilder out = new StringBuilder();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        out.append("Title: ").append(toolbar.getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(row.findViewById(R.id.row_current).getVisibility() == View.VISIBLE ? " > " : "   ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText()).append('\n');
        }
        out.append("Now: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText())
                .append('\n');
        out.append("Controls: ")
                .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[Play]" : "[Pause]")
                .append(" [Prev] [Next] [Shuffle] [Repeat]\n");
        return out.toString();
    }

    @Test
    public void start() {
        Audio607624 activity = open();
        System.out.print(describe(activity));
    }
}
