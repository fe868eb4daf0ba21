package com.solretro.httplibrary.eightAlgorithm.oneEight

/**
 * code 0 is success; otherwise msg and data.message say why.
 */
class RespOneEightBean {
    var code: Int = 0
    var msg: String? = null
    var data: ReqOneEightItemBean = ReqOneEightItemBean()
}
