/*
 * Checks launch through the manager's start: the registered instance, the flags, device and locale
 * info, the splash, deep links and lifecycle forwarding. BaseManager.ftCountHttp and
 * SplashScreen's instance are static, so the tests that depend on them clear them first.
 */
package com.cydatro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cydatro.adapter.AppActivity;
import com.cydatro.adapter.BaseManager;
import com.cydatro.adapter.ImagePicker;
import com.cydatro.adapter.Manager;
import com.cydatro.adapter.PayAdapter;
import com.cydatro.adapter.StatsAdapter;
import com.cydatro.util.DeviceIdUtil;
import com.cydatro.util.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The start, the flags, device info, splash, deep link, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void agreementStartsTheRegisteredManagerOnce() throws Exception {
        // Clears the stats client a previous test may have created, so its creation here can be
        // asserted.
        BaseManager.ftCountHttp = null;
        Game.launch(null);
        BaseManager manager = BaseManager.getInstance();
        assertTrue(manager instanceof Manager);
        assertNull(manager.ftPay);
        assertEquals("0", Manager.isOpenShare());

        // Both calls return "0" before anything has started; the start happens on settling, and a
        // third agreement keeps the same pay adapter, so the manager starts only once.
        assertEquals("0", Manager.agreement());
        assertEquals("0", Manager.agreement());
        Game.settle();
        PayAdapter pay = manager.ftPay;
        assertNotNull(pay);
        assertNotNull(manager.ftImagePicker);
        assertNotNull(BaseManager.ftCountHttp);
        assertTrue(BaseManager.openBugly);
        // isOpenShare turns from "0" to "1" once the manager has started.
        assertEquals("1", Manager.isOpenShare());
        Manager.agreement();
        Game.settle();
        assertSame(pay, manager.ftPay);
    }

    @Test
    public void flagsAreManagersOnesAndBaseValues() throws Exception {
        Game.start();
        // Looked up with getMethod, so a flag Manager does not declare resolves to BaseManager's;
        // Manager's isExit gives "1" where BaseManager's gives "0".
        for (String flag : Arrays.asList("isExit", "isLogin", "isOpenVerified", "isOpenShare", "isOpenAgreement", "isForceLogin")) {
            assertEquals(flag, "1", Manager.class.getMethod(flag).invoke(null));
        }
        assertEquals("0", BaseManager.isExit());
        for (String flag : Arrays.asList("isOpenFullAd", "isOpenInvite", "isOpenForum", "isLoginWX", "isLoginQQ", "isCloseVerifiedPay")) {
            assertEquals(flag, "0", Manager.class.getMethod(flag).invoke(null));
        }
        assertEquals("-1", Manager.getVerifiedInfo());
        assertEquals("1", Manager.getFullAdState());
        assertEquals("", Manager.getProductPrices());
    }

    @Test
    public void deviceInfoFollowsTheManifestAndLocale() throws Exception {
        // Each pair is a resource qualifier and the language getLanguage should then report,
        // zh-rTW expecting "tr"; the activity is relaunched after each qualifier change.
        String[][] rules = {{"zh-rCN", "zh"}, {"ja-rJP", "ja"}, {"en-rUS", "en"}, {"zh-rTW", "tr"}};
        for (String[] rule : rules) {
            RuntimeEnvironment.setQualifiers(rule[0]);
            Game.launch(null);
            assertEquals(rule[0], rule[1], Manager.getLanguage());
        }
        assertEquals("1.1.40", Manager.getVersion());
        assertEquals("1140", Manager.getBuild());
        assertEquals("100", Manager.getSourceId());
        assertEquals("0", Manager.getRt());
        assertEquals(DeviceIdUtil.getDeviceId(RuntimeEnvironment.getApplication()), Manager.getDevice());
    }

    @Test
    public void enterGameTakesTheSplashAway() throws Exception {
        // Clears SplashScreen's private static instance by reflection so this launch starts with
        // no splash.
        Field instance = SplashScreen.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppActivity activity = Game.launch(null).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Three content children after 300 ms; enterGame then removes one and hides the first at
        // once, and only one remains after splashDuration more.
        assertEquals(3, content.getChildCount());

        assertEquals("1", Manager.enterGame());
        Game.settle();
        assertEquals(2, content.getChildCount());
        assertEquals(View.GONE, content.getChildAt(0).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreen.splashDuration));
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void linkIntentsReachTheScript() throws Exception {
        ActivityController<AppActivity> controller = Game.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kdjj://open?room=7")));
        // The launch intent's data arrives as one deeplink message, a new intent with data sends
        // another, and one without data sends nothing.
        assertEquals(Collections.singletonList("deeplink: kdjj://open?room=7"), Game.settle());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kdjj://open?room=8")));
        assertEquals(Collections.singletonList("deeplink: kdjj://open?room=8"), Game.settle());
        controller.newIntent(new Intent());
        assertEquals(Collections.emptyList(), Game.settle());
    }

    @Test
    public void lifecycleReachesManagerPickerAndStats() throws Exception {
        ActivityController<AppActivity> controller = Game.launch(null);
        int[] calls = new int[2];
        BaseManager manager = BaseManager.getInstance();
        // Replaced before the start so the counts cover only forwarded pause and resume calls.
        manager.setCount(new StatsAdapter() {
            public void init() {}
            public void pauseStats() { calls[0]++; }
            public void resumeStats() { calls[1]++; }
        });
        controller.pause().resume();
        // Before the agreement neither call reaches stats; after it, one pause and two resumes are
        // counted.
        assertArrayEquals("ignored before the start", new int[] {0, 0}, calls);
        // With no picker before the start, the state is "-1" and the error is empty.
        assertEquals("no picker before the start", "-1", Manager.getPhotoImageUrl());
        assertEquals("", Manager.getPhotoUploadError());
        Manager.agreement();
        Game.settle();
        controller.pause().resume();
        assertArrayEquals(new int[] {1, 2}, calls);

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        controller.get().startActivityForResult(pick, ImagePicker.REQUEST_CODE_PICK);
        // A picked .txt is rejected with "0" and the unsupported-type error, and reading the state
        // again gives "-1", so a finished result is read only once.
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/x.txt")));
        assertEquals("0", Manager.getPhotoImageUrl());
        assertEquals("不支持的文件类型", Manager.getPhotoUploadError());
        assertEquals("-1", Manager.getPhotoImageUrl());

        // A denied result for this request code shows a dialog saying the file storage permission
        // has been disabled.
        controller.get().onRequestPermissionsResult(54111, new String[] {"p"}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("您已禁用文件存储权限"));
    }
}
