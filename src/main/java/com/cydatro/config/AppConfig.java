package com.cydatro.config;

/**
 * 应用配置常量。
 */
public final class AppConfig {

    /** 应用包名 */
    public static final String bundleId = "com.cydatro.kdjj.uc.aligames";

    /** 应用渠道 ID */
    public static final String channel = "uc";

    /** 版本号 */
    public static final int versionCode = 1140;

    /** 版本名 */
    public static final String versionName = "1.1.40";

    /** 构建类型：debug 或 release */
    public static final String buildType = "release";

    /** 是否为调试构建 */
    public static final boolean debugEnabled = false;
}
