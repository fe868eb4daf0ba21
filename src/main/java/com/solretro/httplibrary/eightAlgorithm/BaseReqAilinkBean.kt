/*
 * A base request type carrying a nonceStr, which defaults to what getNonceStr() returns at
 * construction.
 */
package com.solretro.httplibrary.eightAlgorithm

open class BaseReqAilinkBean(val nonceStr:String = getNonceStr())
