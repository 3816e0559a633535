package com.telvator.sdhzzs.homepage.bean

/**
 * A channel's config as the config server sends it.
 */
data class UpgradeBean(
    /** 服务端最新版本号 */
    val version: String = "",
    /** 版本升级说明 */
    val versionNote: String = "",
    /** 安装包下载地址 */
    val pathUrl: String = "",
    /** 广告状态 */
    val status: Int = 0,
    /** 与服务端版本相同时使用的广告状态 */
    val versionStatus: Int = 0,
    val adId: String = "",
    val splashAd: String = "",
    val rewardAd: String = "",
    val feedAd: String = "",
    val screenAd: String = "",
    val adNum: Int = 0
)
