/*
 * Request body for the dual-frequency body-fat service. It holds the person as strings, the
 * scale's vendor id, and five encoded impedances at each of 20 kHz and 100 kHz: both arms, both
 * legs and the trunk.
 */
package com.solretro.httplibrary.eightAlgorithm.dualEight

import com.solretro.httplibrary.eightAlgorithm.BaseReqAilinkBean

/**
 * Dual-frequency request; null fields are left out of the body and of the sign.
 */
class ReqDualEightBean : BaseReqAilinkBean() {
    var clientUser: String? = null
    var age: String? = null
    var sex: String? = null
    var heightCm: String? = null
    var weightKg: String? = null
    /**
     * As a non-null Int, vid is always in the body and the sign, and it is 0 when unset.
     */
    var vid: Int = 0
    var z20KhzLeftArmEnCode: String? = null
    var z20KhzRightArmEnCode: String? = null
    var z20KhzLeftLegEnCode: String? = null
    var z20KhzRightLegEnCode: String? = null
    var z20KhzTrunkEnCode: String? = null
    var z100KhzLeftArmEnCode: String? = null
    var z100KhzRightArmEnCode: String? = null
    var z100KhzLeftLegEnCode: String? = null
    var z100KhzRightLegEnCode: String? = null
    var z100KhzTrunkEnCode: String? = null
}
