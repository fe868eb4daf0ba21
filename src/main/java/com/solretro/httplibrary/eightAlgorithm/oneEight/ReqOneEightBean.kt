package com.solretro.httplibrary.eightAlgorithm.oneEight

import com.solretro.httplibrary.eightAlgorithm.BaseReqAilinkBean

/**
 * Single-frequency request; null fields are left out of the body and of the sign.
 */
class ReqOneEightBean : BaseReqAilinkBean() {
    var clientUser: String? = null
    var age: String? = null
    var sex: String? = null
    var heightCm: String? = null
    var weightKg: String? = null
    var vid: Int = 0
    var zLeftBodyEnCode: String? = null
    var zLeftArmEnCode: String? = null
    var zLeftLegEnCode: String? = null
    var zRightArmEnCode: String? = null
    var zRightLegEnCode: String? = null
}
