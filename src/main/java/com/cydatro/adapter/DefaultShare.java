package com.cydatro.adapter;

public class DefaultShare extends ShareBase {
    protected String label;
    protected int[] values;
    protected String[] keys;

    @Override
    public void onPrepare() {

    }

    @Override
    public void onFirst(String type) {
    }

    @Override
    public void onSecond(String type) {
    }

    @Override
    public void onThird() {
    }

    @Override
    public void onConfigured() {
        shareText(SdkApplication.gameId);
    }
}
