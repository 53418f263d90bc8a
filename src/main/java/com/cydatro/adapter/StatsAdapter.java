package com.cydatro.adapter;

import android.app.Activity;

/**
 * 统计上报适配
 *
 */
public abstract class StatsAdapter {

    /** 当前 Activity */
    public Activity activity;

    /** 渠道来源 ID */
    public String sourceId;

    /** 初始化打点服务 */
    public abstract void init();

    /** 如果有暂停，请添加 */
    public abstract void pauseStats();

    /** 如果有恢复，请添加 */
    public abstract void resumeStats();
}
