/*
 * Launches AppActivity through a full Robolectric setup, optionally accepts the agreement so the
 * manager starts, and waits through ScriptPlayer.settle, whose message cursor every other caller
 * shares.
 */
package com.cydatro;

import android.content.Intent;

import com.cydatro.adapter.AppActivity;
import com.cydatro.adapter.Manager;
import com.cydatro.run.ScriptPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Starts the app as Android does and lets the script's calls settle. */
final class Game {
    static ActivityController<AppActivity> launch(Intent intent) {
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    /** Launches and agrees, so the manager starts. */
    static AppActivity start() throws Exception {
        AppActivity activity = launch(null).get();
        Manager.agreement();
        // Settling here also consumes the messages the start produced, so a test's next settle
        // sees only later ones.
        settle();
        return activity;
    }

    static List<String> settle() throws Exception {
        return ScriptPlayer.settle();
    }
}
