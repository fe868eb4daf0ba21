/*
 * Bridges the body-fat utilities to the shared request machinery. Each method fetches the cached
 * EightApiService, builds the matching Call from the request bean, and hands it to the inherited
 * post along with the listener and the response class. If httpPost returns null, nothing is sent
 * and the listener is never called.
 */
package com.solretro.httplibrary.eightAlgorithm

import com.solretro.httplibrary.BaseHttpUtils
import com.solretro.httplibrary.OnHttpListener
import com.solretro.httplibrary.eightAlgorithm.dualEight.ReqDualEightBean
import com.solretro.httplibrary.eightAlgorithm.dualEight.RespDualEightBean
import com.solretro.httplibrary.eightAlgorithm.oneEight.ReqOneEightBean
import com.solretro.httplibrary.eightAlgorithm.oneEight.RespOneEightBean

open class EightHttpUtils : BaseHttpUtils() {
    protected fun getOneEightBodyData(
        param: ReqOneEightBean,
        listener: OnHttpListener<RespOneEightBean>
    ) {
        // The let block runs only when a service exists. Otherwise the method returns without
        // notifying the listener.
        EightApiServiceIm.instance.httpPost()?.let {
            post(
                listener,
                RespOneEightBean::class.java,
                it.getOneEightBodyData(param)
            )
        }
    }

    protected fun getDualEightBodyData(
        param: ReqDualEightBean,
        listener: OnHttpListener<RespDualEightBean>
    ) {
        EightApiServiceIm.instance.httpPost()?.let {
            post(
                listener ,
                RespDualEightBean::class.java ,
                it.getDualEightBodyData(param)
            )
        }
    }
}
