/*
 * Holds share and launch state for an activity and routes the request methods through a Handler,
 * so the subclass callbacks onShare, onInvite, onMiniProgram and onForum, plus the QQ group and
 * WeChat launches, run later on the handler's thread. Each request method first stores its inputs
 * in fields (title, prefix, source, group key, pending data) and then posts a message code from 0
 * to 5. handleMessage maps each code back to its action. The activity field must be set before any
 * launch, since every Intent is started and every Toast shown through it.
 */
package com.cydatro.adapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public abstract class ShareBase {
	public Activity activity;
	protected String shareTitle = "";
	protected String groupKey;
	protected String sharePrefix = "";
	protected String shareUrl = "";
	private String shareSource = "0";
	/**
	 * Read when the message is handled, not when it is posted, so a later requestInvite or
	 * requestMiniProgram before then replaces the data for both.
	 */
	private String pendingData;

	protected Map<String, String> appIds = new HashMap<String, String>() {{
		put("0", "YOUR_WECHAT_ORIGINAL_ID_0");
		put("1", "YOUR_WECHAT_ORIGINAL_ID_1");
		put("2", "YOUR_WECHAT_ORIGINAL_ID_2");
	}};

	// Dispatches the requested actions onto the handler's thread.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				onShare();
			} else if (msg.what == 1) {
				onInvite(pendingData);
			} else if (msg.what == 2) {
				onMiniProgram(pendingData);
			} else if (msg.what == 3) {
				onForum();
			} else if (msg.what == 4) {
				openQqGroup();
			} else if (msg.what == 5) {
				openWeChat();
			}
		}
	};

	public abstract void onShare();
	public abstract void onInvite(String data);
	public abstract void onMiniProgram(String data);
	public abstract void onForum();
	public abstract void onPrepare();

	public void openQqGroup() {
		launchQqQr(this.groupKey);
	}

	/**
	 * The key is appended raw after an already URL-encoded query. If starting the Intent throws,
	 * for example when no installed app handles the URI, a long Toast is shown and false is
	 * returned.
	 */
	public boolean launchQqQr(String key) {
		Intent i = new Intent();
		i.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
		try {
			activity.startActivity(i);
			return true;
		} catch (Exception e) {
			Toast.makeText(activity, "未安装手Q或安装的版本不支持", Toast.LENGTH_LONG).show();
			return false;
		}
	}

	public void openWeChat() {
		startWeChatLauncher();
	}

	/**
	 * Targets the WeChat launcher activity by explicit component, with NEW_TASK so it starts in
	 * its own task. Any exception, such as the app being absent, becomes a Toast.
	 */
	private void startWeChatLauncher() {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(comp);
			activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(activity, "检查到您手机没有安装微信，请安装后使用该功能", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Example: with id 42 and source 3, the text is the prefix followed by the download link
	 * carrying g=42 and s=<BaseManager.getSourceId()>-3. The chooser is titled with shareTitle.
	 */
	protected void shareText(String id) {
		String shareLink = sharePrefix + "http://cdn.share-host.example/share/downloads/?g=" + id + "&s=" + BaseManager.getSourceId() + "-" + this.shareSource;
		Intent textIntent = new Intent(Intent.ACTION_SEND);
		textIntent.setType("text/plain");
		textIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
		activity.startActivity(Intent.createChooser(textIntent, shareTitle));
	}

	// param has the form "title|source"; the source part is optional.
	public void share(String param, String prefix) {
		// Example: "Invite|3" sets title Invite and source 3. "Invite" alone keeps the previous
		// source, which starts as "0". Anything after a second pipe is ignored.
		String[] params = param.split("\\|");
		this.sharePrefix = prefix;
		this.shareTitle = params[0];
		if (params.length > 1) {
			this.shareSource = params[1];
		}
		// Posted last, so onShare sees the new title, prefix and source.
		this.handler.sendEmptyMessage(0);
	}

	public void requestInvite(String data) {
		this.pendingData = data;
		this.handler.sendEmptyMessage(1);
	}

	public void requestMiniProgram(String data) {
		this.pendingData = data;
		this.handler.sendEmptyMessage(2);
	}

	public void requestForum() {
		this.handler.sendEmptyMessage(3);
	}

	public void setGroupAndOpen(String key) {
		// An empty key keeps the previously set group key, so the posted message reopens the last
		// group.
		if (key.length() > 0)
			this.groupKey = key;
		this.handler.sendEmptyMessage(4);
	}

	public void launchWeChat() {
		this.handler.sendEmptyMessage(5);
	}
}
