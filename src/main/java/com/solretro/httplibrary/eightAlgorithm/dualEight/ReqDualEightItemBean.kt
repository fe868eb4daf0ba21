package com.solretro.httplibrary.eightAlgorithm.dualEight

/**
 * Body values from the 100 kHz impedances; they mean something only when both flags are true.
 */
class ReqDualEightItemBean {
    var is20kHzAdcValid: Boolean = false
    var is100kHzAdcValid: Boolean = false
    var message: String? = null
    var bodyFatRate: Double = 0.0
    var fatMassKg: Double = 0.0
    var fatFreeMassKg: Double = 0.0
    var bmi: Double = 0.0
}
