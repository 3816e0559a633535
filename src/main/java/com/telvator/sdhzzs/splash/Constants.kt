/*
 * Holds an extra key name and the privacy and agreement page addresses as compile-time constants.
 */
package com.telvator.sdhzzs.splash

object Constants {

    const val LOAD_URL: String = "load_url"

    const val URL_PRIVACY: String ="https://docs.example/app/privacy.html"

    /** 用户协议 */
    const val URL_AGREEMENT: String ="https://docs.example/app/user.html"

}
