// Stand-in for the Cocos engine's bridge to the game's script, which can't run here: it logs each
// message under one tag, "JsbBridge", as "channel: value", so runs and tests see what reaches the script.
package com.cocos.lib;

import android.util.Log;

public class JsbBridge {
    public static final String TAG = "JsbBridge";

    /**
     * Unlike Cocos, which passes both strings on to the game's script, this only logs them.
     */
    public static void sendToScript(String channel, String value) {
        Log.i(TAG, channel + ": " + value);
    }
}
