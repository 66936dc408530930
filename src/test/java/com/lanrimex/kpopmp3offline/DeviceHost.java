/*
 * Builds a table of asset lengths from their Ogg headers and installs it as the media player
 * shadow's source of durations. Then it creates and binds AudioCacheService and AudioService once
 * each, caching every service by class name. Tests call service() for those same instances,
 * deliver() to pass recorded starts to onStartCommand, and idle() to alternate delivery with
 * draining IntentService worker loopers until both are quiet. close() destroys the cached services
 * and resets the LocalBroadcastManager singleton, so the next test begins with no receivers.
 */
package com.lanrimex.kpopmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Test-side host: does under Robolectric what the device would do for the app. It runs the
 * started and bound services (IntentService work on their own worker threads), delivers sent
 * PendingIntents (they arrive as started services) and plays as the device's decoder would:
 * shipped Ogg assets and files for their real length, a remote Ogg file after fetching it, and
 * any other remote address as a live stream.
 */
final class DeviceHost {
    /**
     * A live stream has no end; an hour stands for it.
     */
    static final int STREAM_MILLISECS = 3600000;

    private final Application app;
    /**
     * One instance per class name, created on first request by service().
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Keyed by the "asset@" string that the descriptor transform produces, so durationOf finds
     * shipped assets here without reading them again.
     */
    private final Map<String, Integer> assetDurations = new HashMap<>();
    /**
     * Robolectric records a bind as a start too; the device only starts a service it is asked
     * to. A PLAY bind follows a PLAY start, so it is the one bind that is not told apart.
     */
    private final Set<Intent.FilterComparison> bindOnlyIntents = new HashSet<>();
    /**
     * Increments once per delivered intent across the host's lifetime, giving each start its own
     * id.
     */
    private int startId;

    DeviceHost(Application app) throws IOException {
        this.app = app;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks run at once, so that idle() finds their results posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset's descriptor is known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each key uses the descriptor's start offset, exactly as the transform above does, so the
        // key and the player's data source string agree.
        for (String folder : new String[] {"Audio625787", "Audio625788"}) {
            for (String name : app.getAssets().list(folder)) {
                AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + name);
                InputStream in = fd.createInputStream();
                assetDurations.put("asset@" + fd.getStartOffset(), oggDurationMillis(readAll(in)));
                in.close();
                fd.close();
            }
        }
        // Reads the shadow data source's private dataSource string by reflection and sizes it. The
        // second argument is the preparation delay, zero here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                durationOf(ReflectionHelpers.getField(source, "dataSource")), 0));
        // The services activities bind to run here, created once as the system would.
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        bind(new Intent("com.example.kpopmp3offline.audio.action.START", null, app, AudioService.class),
                AudioService.class);
        bind(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), AudioService.class);
        // FilterComparison compares action, data, type, component and categories but not extras,
        // so any recorded start equal to these in those fields is skipped by deliver().
        bindOnlyIntents.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
        bindOnlyIntents.add(new Intent.FilterComparison(
                new Intent("com.example.kpopmp3offline.audio.action.START", null, app, AudioService.class)));
    }

    /**
     * Creates the service through service() if needed and registers its onBind result as the
     * binder for this exact intent.
     */
    private void bind(Intent intent, Class<? extends Service> serviceClass) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass.getName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        // Only create() is run on a new instance; onStartCommand comes later through deliver() or
        // the tests. An unknown class name becomes an IllegalStateException, and a wrong T fails
        // with a ClassCastException where the caller assigns the result.
        Service service = services.get(className);
        if (service == null) {
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(className);
                service = IntentService.class.isAssignableFrom(serviceClass)
                        ? Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass).create().get()
                        : Robolectric.buildService(serviceClass).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /**
     * Runs everything the app started until nothing is left to do: started service intents,
     * service workers and the main looper.
     */
    void idle() {
        // Capped at 100 rounds, so work that keeps rescheduling itself ends the loop without an
        // error instead of hanging the test.
        for (int round = 0; round < 100; ++round) {
            deliver();
            if (!idleWorkers()) {
                return;
            }
        }
    }

    /**
     * Hands each started intent to its service and runs the main looper, without waiting for
     * the services' workers.
     */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bindOnlyIntents.contains(new Intent.FilterComparison(intent))) {
                // Each recorded start is delivered to the service named by its component and gets
                // the next start id: 1, 2, 3 and so on.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            // Idling after each start lets that start's broadcasts and posts land before the next
            // start is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for each IntentService's worker thread to finish its queue, the intent it is running
     * included.
     *
     * @return true when the workers left results to deliver.
     */
    private boolean idleWorkers() {
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                // IntentService keeps its worker's looper in a private field; idling that looper
                // runs the queued intents on the test thread.
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
        // True when the main looper still has messages or another started intent is waiting.
        // idle() then runs another round.
        return !shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null;
    }

    /**
     * Ends the app's process as the device would: its services are destroyed and its local
     * broadcast receivers, the screens' among them, are gone with it.
     */
    void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Clearing the singleton makes the next getInstance build a fresh manager with no
        // receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Checks the asset table first, then fetches http sources or reads a file path. Ogg data is
     * measured, and anything else counts as an hour-long stream. The loopback server's /radio body
     * of 4096 zero bytes, for example, lacks the Ogg signature and gets STREAM_MILLISECS. A failed
     * read becomes an IllegalArgumentException.
     */
    private int durationOf(String source) {
        try {
            if (assetDurations.containsKey(source)) {
                return assetDurations.get(source);
            }
            byte[] data = source.startsWith("http") ? readAll(new URL(source).openStream())
                    : Files.readAllBytes(new File(source).toPath());
            return isOgg(data) ? oggDurationMillis(data) : STREAM_MILLISECS;
        } catch (IOException e) {
            throw new IllegalArgumentException("The device cannot play " + source, e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Ends when read returns no bytes, then closes the stream itself.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    private static boolean isOgg(byte[] data) {
        // Requires more than four bytes, so a file holding only the four-byte signature is not
        // treated as Ogg.
        return data.length > 4 && new String(data, 0, 4).equals("OggS");
    }

    /**
     * An Ogg Vorbis file's length: the last page's granule position over the sample rate of the
     * identification header.
     */
    private static int oggDurationMillis(byte[] data) {
        int rate = 0;
        long granule = 0;
        for (int i = 0; i + 27 < data.length; ++i) {
            if (data[i] == 'O' && data[i + 1] == 'g' && data[i + 2] == 'g' && data[i + 3] == 'S') {
                granule = littleEndian(data, i + 6, 8);
            } else if (rate == 0 && data[i] == 1 && new String(data, i + 1, 6).equals("vorbis")) {
                rate = (int) littleEndian(data, i + 12, 4);
            }
        }
        return (int) (granule * 1000 / rate);
    }

    private static long littleEndian(byte[] data, int offset, int length) {
        long value = 0;
        // Builds the value from the highest-addressed byte down, and masking stops sign extension.
        // For example, bytes 0x44, 0xAC, 0, 0 give 0xAC44 = 44100.
        for (int i = length - 1; i >= 0; --i) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }
}
