package com.solretro.httplibrary.eightAlgorithm

import java.util.UUID

/**
 * A new random nonce for each request: 32 hex characters.
 */
fun getNonceStr(): String = UUID.randomUUID().toString().replace("-", "")

/**
 * The person measured. sex: 1 male, 0 female.
 */
class UserInfoBean(
    val age: Int,
    val sex: Int,
    val heightCm: Float,
    val weightKg: Float
)

/**
 * Encoded impedances the scale measured at one frequency; 0 means not measured.
 */
class UserAdcBean(
    val adcBody: Int,
    val adcLeftArm: Int,
    val adcLeftLeg: Int,
    val adcRightArm: Int,
    val adcRightLeg: Int
)
