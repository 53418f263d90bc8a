/*
 * A ShareBase whose only action is onShare, which shares SdkApplication.gameId as text; preparing,
 * invites, mini programs and the forum do nothing.
 */
package com.cydatro.adapter;

public class DefaultShare extends ShareBase {
    protected String label;
    protected int[] values;
    protected String[] keys;

    @Override
    public void onPrepare() {

    }

    @Override
    public void onInvite(String data) {
    }

    @Override
    public void onMiniProgram(String data) {
    }

    @Override
    public void onForum() {
    }

    @Override
    public void onShare() {
        shareText(SdkApplication.gameId);
    }
}
