package com.solretro.httplibrary.eightAlgorithm.dualEight

/**
 * code 0 is success; otherwise msg and data.message say why.
 */
class RespDualEightBean {
    var code: Int = 0
    var msg: String? = null
    // Gson sets this to null when the service sends "data": null, whatever the declared type;
    // the caller checks it. It stays non-null in Kotlin because the caller also reads
    // data.message unchecked when code is not 0.
    var data: ReqDualEightItemBean = ReqDualEightItemBean()
}
