package com.solretro.httplibrary

import com.solretro.httplibrary.utils.HttpLog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class BaseHttpUtils {
    /**
     * Enqueues the call. A 2xx response hands its body (null when empty) to onSuccess; an HTTP
     * error status or a failure (no connection, timeout, unreadable body) gives onFailed(null).
     */
    fun <T> post(listener: OnHttpListener<T>, clazz: Class<T>, call: Call<T>) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    listener.onSuccess(response.body())
                } else {
                    HttpLog.i("Http:" + clazz.simpleName + " error code=" + response.code())
                    listener.onFailed(null)
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                HttpLog.i("Http:" + clazz.simpleName + " failed " + t)
                listener.onFailed(null)
            }
        })
    }
}
