package com.solretro.httplibrary

/**
 * Settings of the body-fat service. There is no fixed address: the caller sets the base URL,
 * key and secret, then calls EightApiServiceIm.instance.resetAPIService() so they take effect.
 */
object HttpConfig {
    /** Base URL of the service, ending with "/". Empty until the caller sets it. */
    @JvmStatic
    var MANAGE_HTTP_API: String = ""

    /** Connect, read and write timeout in seconds. */
    @JvmStatic
    var HTTP_TIMEOUT: Int = 30

    // Private, so no property getters are generated to clash with getAppKey()/getAppSecret().
    private var appKey: String = ""
    private var appSecret: String = ""

    @JvmStatic
    fun getAppKey(): String = appKey

    @JvmStatic
    fun setAppKey(key: String) {
        appKey = key
    }

    @JvmStatic
    fun getAppSecret(): String = appSecret

    @JvmStatic
    fun setAppSecret(secret: String) {
        appSecret = secret
    }
}
