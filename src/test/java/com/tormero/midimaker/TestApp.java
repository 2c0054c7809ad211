package com.tormero.midimaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.tormero.midimaker.engine.SoundEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity as a user would: storage granted, then the first start's pack install and demo load. */
public class TestApp {

    /** The last start's MainActivity, to take it through the rest of its life. */
    public static ActivityController<MainActivity> controller;

    public static MainActivity start(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the background work (pack install, project load) has gone quiet. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            sleep(50);
        }
    }

    /** Stops the engine's render thread and forgets the tracks, as leaving the app does. */
    public static void stop() {
        SoundEngine.getInstance().stopSequence();
        SoundEngine.getInstance().stopPlayback();
        SoundEngine.getInstance().clearTracks();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
