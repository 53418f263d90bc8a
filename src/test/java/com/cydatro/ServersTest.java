/*
 * Runs the manager against GameServer, started fresh before each test, and checks both what the
 * script receives and what the server logged. received filters that log by path; each entry starts
 * with the path, and its parameters follow after a space. serveGame resets the passport host
 * before every test, while the SDK's paid flag is shared and restored in finally.
 */
package com.cydatro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.cydatro.adapter.AppActivity;
import com.cydatro.adapter.BaseManager;
import com.cydatro.adapter.Manager;
import com.cydatro.adapter.SdkApplication;
import com.cydatro.run.PickedFiles;
import com.cydatro.run.ScriptPlayer;
import com.cydatro.stubs.GameServer;
import com.cydatro.util.Util;

import cn.uc.gamesdk.UCGameSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Login, pay, exit, upload and stats through the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * A complete pay request: order o7 for Gems at 6.00.
     */
    private static final String PAY = "{\"order\":\"o7\",\"sid\":\"s\",\"host\":\"h\",\"attach\":\"a\",\"price\":\"6.00\",\"name\":\"Gems\",\"pid\":3}";
    /**
     * Port 1 on the loopback address, used where a connection has to fail.
     */
    private static final String CLOSED = "http://127.0.0.1:1";
    private GameServer server;

    @Before
    public void serve() throws Exception {
        server = ScriptPlayer.serveGame();
    }

    private List<String> received(String path) {
        return server.received.stream().filter(r -> r.startsWith(path)).collect(Collectors.toList());
    }

    @Test
    public void loginTurnsTheTokenIntoTheServersAccountAndSwitches() throws Exception {
        Game.launch(null);
        Manager.agreement();
        List<String> sent = Game.settle();
        assertEquals(1, sent.size());
        // Agreement alone logs in: the token goes to the openid handler with gid 19, and the
        // script gets one user.get of uc followed by twelve hex digits.
        assertTrue(sent.get(0), sent.get(0).matches("user\\.get: uc[0-9a-f]{12}"));
        assertTrue(received("/passport/handler/uc_getopenid.ashx").get(0).contains(" gid=19&token="));
        // login returns null and sends the same single user.get again, which is why the next
        // settle equals the first list.
        assertNull(Manager.login());
        assertEquals(sent, Game.settle());

        // An SDK post carrying the account "other" gives a new user.get followed by user.switch:
        // 1.
        UCGameSdk.defaultSdk().post(23, "other");
        List<String> switched = Game.settle();
        assertEquals(2, switched.size());
        assertNotEquals(sent.get(0), switched.get(0));
        assertTrue(switched.get(0).startsWith("user.get: uc"));
        assertEquals("user.switch: 1", switched.get(1));
    }

    @Test
    public void failedSignInOrSignSendsOne() throws Exception {
        // With the passport unreachable, the login reports user.get: 1, and a pay that still
        // returns "1" ends with pay.end: -1,.
        SdkApplication.passportHost = CLOSED;
        Game.launch(null);
        Manager.agreement();
        assertEquals(Collections.singletonList("user.get: 1"), Game.settle());
        assertEquals("1", Manager.showPay(PAY));
        assertEquals(Collections.singletonList("pay.end: -1,"), Game.settle());
    }

    @Test
    public void payIsSignedThenUnpaidUnlessTheSdkPays() throws Exception {
        AppActivity activity = Game.start();
        // A pay missing its other fields is refused with "0" and sends nothing.
        assertEquals("0", Manager.showPay("{\"order\":\"o6\",\"host\":\"h\"}"));
        assertEquals(Collections.emptyList(), Game.settle());
        assertEquals("1", Manager.showPay(PAY));
        // The default SDK does not pay, so a signed request ends with pay.end: -2,.
        assertEquals(Collections.singletonList("pay.end: -2,"), Game.settle());
        String sign = received("/passport/handler/uc_createsign.ashx").get(0);
        // The signed text joins accountId, amount, callbackInfo and notifyUrl as key=value pairs
        // with no separator, and notifyUrl points back at the server.
        assertTrue(sign, sign.matches(".* gid=19&text=accountId=uc[0-9a-f]{12}amount=6.00callbackInfo=acpOrderId=o7notifyUrl="
                + server.url() + "/passport/notify/uc2.ashx"));

        // When the SDK pays, nothing is sent until the dialog is tapped, and then pay.end: 1.
        UCGameSdk.defaultSdk().setPaid(true);
        try {
            Manager.showPay(PAY);
            assertEquals(Collections.emptyList(), Game.settle());
            ScriptPlayer.play(activity, "tap");
            assertEquals(Collections.singletonList("pay.end: 1"), Game.settle());
        } finally {
            UCGameSdk.defaultSdk().setPaid(false);
        }
    }

    @Test
    public void exitFinishesTheActivity() throws Exception {
        AppActivity activity = Game.start();
        assertNull(Manager.exitGame());
        Game.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoAndVideoUploadAfterThePermission() throws Exception {
        AppActivity activity = Game.start();
        // Notice dialog, tap, permission request, allow, picker, pick: right after the pick the
        // state reads "2", and the URL appears only after settling.
        assertEquals("1", Manager.showPhotoDialog(server.url() + "/upload"));
        Game.settle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("使用上传文件功能"));
        ScriptPlayer.play(activity, "tap");
        Game.settle();
        ScriptPlayer.play(activity, "allow");
        Game.settle();
        File png = new File("src/main/res/drawable/loading.png");
        ScriptPlayer.play(activity, "pick " + png.getPath());
        assertEquals("2", Manager.getPhotoImageUrl());
        Game.settle();
        String url = Manager.getPhotoImageUrl();
        assertTrue(url, url.startsWith(server.url() + "/files/"));
        File[] saved = new File(activity.getFilesDir(), "chatimgs").listFiles();
        // The server gives back the bytes of the copy saved under chatimgs, and a file it never
        // received downloads as null.
        assertArrayEquals(Files.readAllBytes(saved[0].toPath()), Util.downloadBytes(url));
        assertNull(Util.downloadBytes(server.url() + "/files/none"));

        File video = File.createTempFile("clip", ".mp4");
        video.deleteOnExit();
        Files.write(video.toPath(), "not really a film".getBytes());
        assertArrayEquals(Files.readAllBytes(video.toPath()), Util.downloadBytes(pick(activity, server.url(), video)));

        File longVideo = File.createTempFile("long", ".mp4");
        longVideo.deleteOnExit();
        try (RandomAccessFile sparse = new RandomAccessFile(longVideo, "rw")) {
            // setLength makes a sparse file one byte over 50 MiB, 52428801 bytes, which is refused
            // with "0" and the size error.
            sparse.setLength(50 * 1024 * 1024 + 1);
        }
        assertEquals("0", pick(activity, server.url(), longVideo));
        assertEquals("视频文件大小不可超过50MB", Manager.getPhotoUploadError());
        // Even when the same content comes from a process pipe instead of the file, the upload is
        // still refused.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(PickedFiles.uriFor(longVideo), () -> {
            try {
                return new ProcessBuilder("cat", longVideo.getPath()).start().getInputStream();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        assertEquals("served through a pipe", "0", pick(activity, server.url(), longVideo));

        // An upload to the closed port gives "0" and an error that begins with the upload-failed
        // prefix.
        assertEquals("0", pick(activity, CLOSED, png));
        assertTrue(Manager.getPhotoUploadError().startsWith("上传文件失败："));
    }

    /** With the permission granted: opens the picker for host, picks file and gives the upload's state. */
    private static String pick(Activity activity, String host, File file) throws Exception {
        // Skips the notice and permission steps, which the first pick in the test already went
        // through.
        Manager.showPhotoDialog(host + "/upload");
        Game.settle();
        ScriptPlayer.play(activity, "pick " + file.getPath());
        Game.settle();
        return Manager.getPhotoImageUrl();
    }

    @Test
    public void newPlayerEventsReachTheStatsServer() throws Exception {
        // Cleared so a stats client left by an earlier test does not count; before the start the
        // call returns "0".
        BaseManager.ftCountHttp = null;
        assertEquals("0", Manager.newPlayerCount("1,2,sid"));
        Activity activity = Game.start();
        assertEquals("1", Manager.newPlayerCount("1,2,sid"));
        Game.settle();
        // The player id the start stored under newPlayerId2, 32 characters long, must appear in
        // the logged body.
        String player = activity.getSharedPreferences("setting_info", Context.MODE_PRIVATE).getString("newPlayerId2", "");
        List<String> stats = received("/addlog.ashx");
        assertEquals(1, stats.size());
        for (String field : Arrays.asList("\"logtype\":\"evt2\"", "\"newPlayerId\": \"" + player + "\"", "\"sid\": \"sid\"",
                "\"gameId\": 19", "\"ver\": 1140", "\"source\": 100", "\"eventId\": 1", "\"value\": 2")) {
            assertTrue(field, stats.get(0).contains(field));
        }
        assertEquals(32, player.length());
        // After an event that carried a sid, a later one without it still returns "1" but sends no
        // request.
        assertEquals("1", Manager.newPlayerCount("3,4"));
        Game.settle();
        assertEquals("a sid ends the new player's events", 1, received("/addlog.ashx").size());
    }
}
