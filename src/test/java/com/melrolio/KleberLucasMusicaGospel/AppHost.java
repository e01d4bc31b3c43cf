package com.melrolio.KleberLucasMusicaGospel;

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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the part of the Android host around the app under Robolectric, which records started and
 * bound services without running them: the audio and cache services are created once and handed
 * to binders, every started intent is run through its service, tasks run at once, and the media
 * player knows every data source as a two-second track.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** The intents run so far, in order. */
    final List<Intent> ran = new ArrayList<>();

    AppHost() {
        // A real process starts with none of these: the Robolectric sandbox keeps them between tests.
        resetStatic(LocalBroadcastManager.class, "mInstance");
        resetStatic(AudioCacheService.class, "cacheMaps");
        Audio570981_PlaylistManager.setCurrentPlaylist(null);
        Audio570993_PlaylistManager.setCurrentPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Every bind to AudioService gets this one instance's binder, so the screens and the test
        // share its state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache service's binder is registered for this start-action intent, so screens
        // binding with it reach the same cache instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Every data source reports a 2000 ms duration, with no real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Tasks run synchronously on the thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs started intents and idles the main looper until nothing is left to do. */
    AppHost settle() {
        // The 200-round cap turns services that keep starting each other into a failure instead of
        // a hang.
        for (int i = 0; i < 200; i++) {
            // Idling first lets main-thread work posted by the last run start more services before
            // the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return this;
            run(intent);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    void run(Intent intent) {
        ran.add(intent);
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // The two long-lived services get the intent on their existing instance and keep their
            // state. Any other service is treated as an IntentService: it is built fresh, handled
            // synchronously and destroyed.
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 0);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 0);
            } else {
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
                // onHandleIntent is protected, so it is reached through IntentService's
                // declaration by reflection.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Collects the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // The receiver is never unregistered, and the list keeps growing for as long as this
        // AppHost's manager lives.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    private static void resetStatic(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the app's code, read as the screens hold it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        // Only fields declared on the runtime class itself are found; an inherited field throws.
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The actions of the intents run so far that went to the given service. */
    List<String> actionsRunBy(Class<?> service) {
        List<String> actions = new ArrayList<>();
        // Expects explicit intents; an intent without a component would throw here.
        for (Intent i : ran) if (i.getComponent().getClassName().equals(service.getName())) actions.add(i.getAction());
        return actions;
    }
}
