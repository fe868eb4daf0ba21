package com.solretro.httplibrary.eightAlgorithm.oneEight

/**
 * Body values from the 50 kHz impedances; they mean something only when is50kHzAdcValid.
 */
class ReqOneEightItemBean {
    var is50kHzAdcValid: Boolean = false
    var message: String? = null
    var bodyFatRate: Double = 0.0
    var fatMassKg: Double = 0.0
    var fatFreeMassKg: Double = 0.0
    var bmi: Double = 0.0
}
