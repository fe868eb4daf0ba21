/*
 * Holds one lazily built EightApiService, created through ManageRetrofitUtils from HttpConfig's
 * base URL, app key and secret. Callers go through instance.httpPost(): the first call builds the
 * service and later calls reuse it. After resetAPIService, the next httpPost builds a new service,
 * reading HttpConfig again, so the URL and credentials in force at that moment are picked up.
 */
package com.solretro.httplibrary.eightAlgorithm

import com.solretro.httplibrary.HttpConfig
import com.solretro.httplibrary.ManageRetrofitUtils

/**
 * description :网络管理
 */
class EightApiServiceIm {
    companion object {
        private var mInstance: EightApiServiceIm? = null
        val instance: EightApiServiceIm
            get() {
                if (mInstance == null) {
                    mInstance = EightApiServiceIm()
                }
                return mInstance!!
            }
    }

    private var mAPIService: EightApiService? = null

    fun httpPost(): EightApiService? {
        if (mAPIService == null) {
            synchronized(EightApiServiceIm::class.java) {
                // The second check inside the lock means that threads racing on the first call
                // build only one service.
                if (mAPIService == null) {
                    val baseUrl = HttpConfig.MANAGE_HTTP_API
                    val appKey: String = HttpConfig.getAppKey()
                    val appSecret: String = HttpConfig.getAppSecret()
                    val retrofit = ManageRetrofitUtils.getRetrofit(baseUrl, appKey, appSecret)
                    mAPIService = retrofit.create(EightApiService::class.java)
                }
            }
        }
        return mAPIService
    }

    /**
     * Only clears the cached reference. Calls already created from the old service are unaffected.
     */
    fun resetAPIService() {
        mAPIService = null
    }
}
