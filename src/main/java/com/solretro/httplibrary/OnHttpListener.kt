package com.solretro.httplibrary

/**
 * Result of one request. Both calls come on OkHttp's callback thread.
 */
interface OnHttpListener<T> {
    fun onSuccess(data: T?)
    fun onFailed(data: T?)
}
