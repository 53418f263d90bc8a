/*
 * Drives the app from a text script and reports what the app sends back to the game script. run
 * starts GameServer, builds AppActivity, then plays each line and prints its result followed by
 * whatever settle collected. settle both waits for the app to go quiet and moves a static log
 * cursor, so every caller, the tests included, shares one view of which messages are new.
 */
package com.cydatro.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.cocos.lib.JsbBridge;
import com.cydatro.adapter.AppActivity;
import com.cydatro.adapter.Manager;
import com.cydatro.adapter.SdkApplication;
import com.cydatro.stubs.GameServer;
import com.cydatro.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: runs the app under Robolectric, the host, and plays the game's script from the file
 * named by -Dcalls. Each line is "method [argument]": a static method of Manager (or BaseManager)
 * or Util, called with the rest of the line as its one String. The device's and player's part:
 * "tap" presses the positive button of the dialog on screen, "allow" grants the permissions last
 * requested, "pick FILE" answers the open picker with that file. $SERVER in a line stands for the
 * address of the stand-in for the game's servers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptPlayer {
    /**
     * The last log item already handed out, compared by identity; settle returns only the items
     * after it.
     */
    private static ShadowLog.LogItem last;

    /** Lets the main looper and background work settle, then gives what reached the script since the last call. */
    public static List<String> settle() throws InterruptedException {
        // Up to 200 rounds of 50 ms looper time plus 50 ms of real sleep each, ending after four
        // quiet rounds in a row: at best about 200 ms of real sleep, at worst about 10 s.
        int quiet = 0;
        for (int round = 0; round < 200 && quiet < 4; round++) {
            int before = ShadowLog.getLogs().size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            // A round is quiet only if nothing was logged and no thread of a com.cydatro class or
            // OkHttp request thread is alive; either one resets the count to zero.
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(
                    t -> t.getClass().getName().startsWith("com.cydatro") || t.getName().startsWith("OkHttp http"));
            quiet = ShadowLog.getLogs().size() == before && !busy ? quiet + 1 : 0;
        }
        List<String> sent = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        int from = logs.size();
        while (from > 0 && logs.get(from - 1) != last) from--;
        for (ShadowLog.LogItem item : logs.subList(from, logs.size())) {
            if (JsbBridge.TAG.equals(item.tag)) sent.add(item.msg);
        }
        // Moving the cursor here means a second settle with nothing new gives an empty list.
        last = logs.isEmpty() ? null : logs.get(logs.size() - 1);
        return sent;
    }

    /** Starts the stand-in for the game's servers and points the passport host and the HTTP proxy at it. */
    public static GameServer serveGame() throws IOException {
        GameServer server = new GameServer();
        // The passport host points straight at the server, and HTTP connections that honour the
        // standard proxy properties are routed to it.
        SdkApplication.passportHost = server.url();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        return server;
    }

    /** Plays one line of the script and gives what the call returned. */
    public static String play(Activity activity, String line) throws Exception {
        // Splits at the first space only, so "pick /tmp/a b.png" keeps "/tmp/a b.png" as one
        // argument; with no space the argument is null and the no-argument overload is looked up.
        String[] parts = line.trim().split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : null;
        ShadowActivity screen = shadowOf(activity);
        switch (parts[0]) {
            case "tap":
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return "tapped";
            case "allow":
                // Grants in the shadow application first so later permission checks pass, then
                // reports every requested permission as granted to the activity, which forwards
                // the result to the manager.
                ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                return "allowed " + Arrays.toString(request.requestedPermissions);
            case "pick":
                // Registered on every pick so the resolver can open the picked URI;
                // getNextStartedActivityForResult consumes the pending picker request, so each
                // pick answers exactly one request.
                Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
                ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
                Intent result = new Intent().setData(PickedFiles.uriFor(new File(arg)));
                screen.receiveResult(picker.intent, Activity.RESULT_OK, result);
                return "picked " + result.getData();
            default:
                // Manager is tried before Util, and getMethod also finds public statics inherited
                // from BaseManager; "showQQGroup k42" becomes Manager.showQQGroup("k42").
                for (Class<?> owner : new Class<?>[] {Manager.class, Util.class}) {
                    try {
                        Method method = arg == null ? owner.getMethod(parts[0]) : owner.getMethod(parts[0], String.class);
                        // The cast means a called method must return a String or null; an
                        // exception thrown inside it arrives wrapped in InvocationTargetException.
                        return (String) method.invoke(null, arg == null ? new Object[0] : new Object[] {arg});
                    } catch (NoSuchMethodException e) {
                        // try the next owner
                    }
                }
                throw new NoSuchMethodException(line);
        }
    }

    @Test
    public void run() throws Exception {
        // Standard error goes to a file under target, so that directory must exist in the working
        // directory.
        System.setErr(new PrintStream(new FileOutputStream("target/script-player.err")));
        GameServer server = serveGame();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        settle();
        System.out.println("started " + activity.getPackageName() + ", splash views on screen: " + content.getChildCount());
        for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
            // Only a # in the first column marks a comment; an indented # line is not empty after
            // trimming and is played.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            line = line.replace("$SERVER", server.url());
            String returned = play(activity, line);
            System.out.println("> " + line + "\n  returned: " + returned);
            for (String message : settle()) System.out.println("  script <- " + message);
        }
        System.out.println("activity " + (activity.isFinishing() ? "finished" : "running"));
    }
}
