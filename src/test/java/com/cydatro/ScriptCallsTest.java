/*
 * Exercises Manager's script calls after Game.start and checks the intents, toasts, clipboard and
 * stored orders they leave behind through Robolectric's shadows.
 */
package com.cydatro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.cydatro.adapter.AppActivity;
import com.cydatro.adapter.Manager;
import com.cydatro.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The script's calls that the started manager answers. */
@RunWith(RobolectricTestRunner.class)
public class ScriptCallsTest {
    /**
     * Six of the keys uploadGameInfo needs; %s adds the seventh, rangeName, or leaves it out to
     * test the refusal.
     */
    private static final String INFO = "{\"account\":\"a\",\"uid\":\"1\",\"sid\":\"2\",\"nick\":\"n\",\"level\":\"3\",\"range\":\"4\"%s}";

    @Test
    public void uploadGameInfoNeedsAllSevenKeys() throws Exception {
        Game.launch(null);
        // Launched but not agreed, the call gives "0" even with all seven keys.
        assertEquals("no pay adapter yet", "0", Manager.uploadGameInfo(String.format(INFO, ",\"rangeName\":\"r\"")));
        Game.start();
        assertEquals("1", Manager.uploadGameInfo(String.format(INFO, ",\"rangeName\":\"r\"")));
        assertEquals("0", Manager.uploadGameInfo(String.format(INFO, "")));
    }

    @Test
    public void shareOpensATextChooser() throws Exception {
        ShadowActivity screen = shadowOf(Game.start());
        // The argument splits three ways: "Come play" before | becomes the chooser title, "5"
        // after it ends the link's s parameter as 100-5, and "Hi " after #$# goes in front of the
        // link.
        assertEquals("0", Manager.showShare("Come play|5#$#Hi "));
        Game.settle();
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Come play", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("Hi http://cdn.share-host.example/share/downloads/?g=19&s=100-5", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void qqGroupAndWeChatOpenTheirAppsOrToast() throws Exception {
        AppActivity activity = Game.start();
        ShadowActivity screen = shadowOf(activity);
        assertEquals("0", Manager.showQQGroup("k42"));
        Game.settle();
        // The key is URL-encoded into the link's query, so k42 arrives as %26k%3Dk42, that is
        // &k=k42.
        assertTrue(screen.getNextStartedActivity().getDataString().endsWith("%26k%3Dk42"));
        assertEquals("0", Manager.showWXAccount());
        Game.settle();
        assertEquals("com.tencent.mm.ui.LauncherUI", screen.getNextStartedActivity().getComponent().getClassName());

        // From here, an intent that no installed activity resolves fails to start, so both calls
        // fall back to their toasts.
        shadowOf(activity.getApplication()).checkActivities(true);
        Manager.showQQGroup("");
        Game.settle();
        assertEquals("未安装手Q或安装的版本不支持", ShadowToast.getTextOfLatestToast());
        Manager.showWXAccount();
        Game.settle();
        assertEquals("检查到您手机没有安装微信，请安装后使用该功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeCommentAndBrowserOpenViews() throws Exception {
        ShadowActivity screen = shadowOf(Game.start());
        assertEquals("0", Manager.showMarket());
        // Market and comment views are started for a result, so they come from
        // getNextStartedActivityForResult, while openStore and showBrowser use plain starts.
        assertEquals("market://details?id=com.cydatro.kdjj.uc.aligames", screen.getNextStartedActivityForResult().intent.getDataString());
        assertEquals("0", Manager.showComment());
        assertEquals(Intent.ACTION_VIEW, screen.getNextStartedActivityForResult().intent.getAction());
        Util.openStore("131");
        Intent samsung = screen.getNextStartedActivity();
        assertEquals("com.sec.android.app.samsungapps", samsung.getComponent().getPackageName());
        assertTrue(samsung.getDataString().endsWith("appId=com.cydatro.kdjj.uc.aligames"));

        // Unlike the other calls here, showBrowser returns "1".
        assertEquals("1", Manager.showBrowser("https://example.org/news"));
        Intent view = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
    }

    @Test
    public void clipboardGetsTheText() throws Exception {
        AppActivity activity = Game.start();
        assertEquals("0", Manager.setClipboardData("invite-code 77"));
        Game.settle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-code 77", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pendingPayOrdersRoundTrip() throws Exception {
        // Launch alone is enough here; orders are stored without the manager having started.
        Game.launch(null);
        assertEquals("", Util.getPendingOrder());
        Util.savePayOrder("o1", "uc", "p6", "6.00");
        assertEquals("o1,uc,p6,6.00", Util.getPendingOrder());
        // Saving the same order id again replaces its fields instead of adding a second entry, and
        // removing by id empties the record.
        Util.savePayOrder("o1", "uc", "p7", "7.00");
        assertEquals("o1,uc,p7,7.00", Util.getPendingOrder());
        Util.removePayOrder("o1");
        assertEquals("", Util.getPendingOrder());
    }
}
