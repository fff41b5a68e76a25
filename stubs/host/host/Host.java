/*
 * Host stand-in: under Robolectric, it plays the parts of Android that the app leans on and that
 * Robolectric leaves to the caller: the service manager (a started GpsService is created, given
 * its intents and listed as running, and destroyed when it stops itself), the user's yes to the
 * permission requests, a phone with a device id, and the AsyncTask threads (counted, so that the
 * host can wait for them). It starts the tracking web service stand-in and points
 * AppConstants.serverUrl at it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import ma.gpsweb.track.GPSWebTrack;
import ma.gpsweb.track.core.AppConstants;
import ma.gpsweb.track.services.GpsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webservice.TrackingServer;

public class Host {
    public final TrackingServer server = new TrackingServer();
    public final String serverUrl;
    public ActivityController<GPSWebTrack> controller;
    public ServiceController<GpsService> service;
    private final AtomicInteger busy = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private int startId = 0;

    public Host() throws Exception {
        // Each task handed to this executor runs on its own thread from an unbounded cached pool,
        // so several can run at once. On Android, AsyncTask.execute runs tasks one after another.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            busy.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        });
        // All three permissions are held from the start, so no request is ever shown to the user
        // the way a device would show one. TrackingTest denies the location permissions again
        // through the same shadow.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setDeviceId("356938035643809");
        serverUrl = server.start(0);
        setServerUrl(serverUrl);
    }

    /** The phone's id (IMEI); null for a device that has none to give. */
    public static void setDeviceId(String id) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
    }

    /** AppConstants.serverUrl is the setting of the server that the app talks to. */
    public static void setServerUrl(String url) throws Exception {
        Field field = AppConstants.class.getDeclaredField("serverUrl");
        field.setAccessible(true);
        field.set(null, url);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does (a second call is a new start) and lets it settle. */
    public GPSWebTrack start() {
        if (controller != null) {
            controller.pause().stop().destroy();
            settle();
        }
        controller = Robolectric.buildActivity(GPSWebTrack.class).setup();
        settle();
        return controller.get();
    }

    /** Ends the app, its GPS service and the web service stand-in. */
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        pool.shutdown();
    }

    /** Runs the main looper and the started services until no task is left running. */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            deliverServiceIntents();
            main.idle();
            if (busy.get() > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } while (busy.get() > 0 || !main.isIdle() || shadowOf(app()).peekNextStartedService() != null);
    }

    /** Lets the app and its timers run for the given time. */
    public void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            settle();
            Thread.sleep(50);
        }
        settle();
    }

    private void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(GpsService.class, intent).create();
                listRunning(true);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // as on a device, the intents sent before the service stopped itself still reach it
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            listRunning(false);
        }
    }

    private void listRunning(boolean running) {
        ArrayList<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), GpsService.class);
            list.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }
}
