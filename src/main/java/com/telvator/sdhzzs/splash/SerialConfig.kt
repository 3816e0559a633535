/*
 * Holds update details, ad settings and ad identifiers as properties persisted through the
 * serialize library's serial delegates. Each property falls back to its given default when nothing
 * is stored.
 */
package com.telvator.sdhzzs.splash

import com.drake.serialize.serialize.serial

object SerialConfig {
    /**
     * 当前应用版本号
     */
    var versionCode by serial("")

    /**
     * 下载地址
     */
    var pathUrl by serial("")

    /**
     * 版本升级说明
     */
    var versionNote by serial("")
    var adNum by serial(0)
    var adFlag by serial(0)
    var ADID by serial("")
    var SPLASH_AD by serial("")
    var REWARD_AD by serial("")
    var FEED_AD by serial("")
    var SCREEN_AD by serial("")
}
