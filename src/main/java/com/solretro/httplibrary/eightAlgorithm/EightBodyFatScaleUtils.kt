/*
 * Turns a BLE device, a user profile and electrode ADC readings into request beans, sends them
 * through the inherited EightHttpUtils calls, and maps each outcome onto a caller listener. All
 * numeric inputs are sent as strings, clientUser is always "0001", and vid comes from the device.
 * Errors reported to the listener use three codes. Code 0 means a failed call or an empty
 * response. Code 1 means the server's code was non-zero, and the message is "msg:message". Code 2
 * means the server reported success but the ADC-valid flag was false, or, for dual-frequency, the
 * data was null. A null listener silently drops the result.
 */
package com.solretro.httplibrary.eightAlgorithm

import com.solretro.httplibrary.OnHttpListener
import com.solretro.httplibrary.eightAlgorithm.dualEight.ReqDualEightBean
import com.solretro.httplibrary.eightAlgorithm.dualEight.ReqDualEightItemBean
import com.solretro.httplibrary.eightAlgorithm.dualEight.RespDualEightBean
import com.solretro.httplibrary.eightAlgorithm.oneEight.ReqOneEightBean
import com.solretro.httplibrary.eightAlgorithm.oneEight.ReqOneEightItemBean
import com.solretro.httplibrary.eightAlgorithm.oneEight.RespOneEightBean
import com.normevik.bluetoothlib.device.BleDevice

/**
 * description :八电极身体数据
 */
class EightBodyFatScaleUtils : EightHttpUtils() {
    /**
     * 单频身材信息
     */
    fun getOneEightBodyData(
        bleDevice: BleDevice,
        userInfo: UserInfoBean,
        userAdc: UserAdcBean,
        listener: OnOneEightBodyFatListener?
    ) {
        val bean = ReqOneEightBean()
        bean.clientUser = "0001"
        bean.age = userInfo.age.toString()
        bean.sex = userInfo.sex.toString()
        bean.heightCm = userInfo.heightCm.toString()
        bean.weightKg = userInfo.weightKg.toString()
        bean.vid = bleDevice.vid
        // The single-frequency request takes the trunk reading (adcBody) as zLeftBodyEnCode.
        bean.zLeftBodyEnCode = userAdc.adcBody.toString()
        bean.zLeftArmEnCode = userAdc.adcLeftArm.toString()
        bean.zLeftLegEnCode = userAdc.adcLeftLeg.toString()
        bean.zRightArmEnCode = userAdc.adcRightArm.toString()
        bean.zRightLegEnCode = userAdc.adcRightLeg.toString()
        getOneEightBodyData(bean, object : OnHttpListener<RespOneEightBean> {
            override fun onSuccess(data: RespOneEightBean?) {
                if (data == null) {
                    listener?.onBodyFatDataError(0, "获取数据失败")
                    return
                }
                // A server code of 0 is the only value treated as success.
                if (data.code.toInt() == 0) {
                    val bodyBean = data.data
                    // is50kHzAdcValid comes from the server's data and decides between success and
                    // error code 2.
                    if (bodyBean.is50kHzAdcValid) {
                        listener?.onBodyFatDataSuccess(bodyBean)
                    } else {
                        listener?.onBodyFatDataError(
                            2,
                            "体脂数据为空,阻抗异常,不能为0"
                        )
                    }
                } else {
                    // The error message joins the top-level msg and the nested data.message, for
                    // example "msg:message".
                    listener?.onBodyFatDataError(
                        1,
                        data.msg + ":" + data.data.message
                    )
                }
            }

            // The failure payload is ignored, and every transport failure is reported as code 0.
            override fun onFailed(data: RespOneEightBean?) {
                listener?.onBodyFatDataError(0, "获取数据失败")
            }
        })
    }

    /**
     * 双频身材信息
     */
    fun getDualEightBodyData(
        bleDevice: BleDevice,
        userInfo: UserInfoBean,
        userAdc20Hz: UserAdcBean,
        userAdc100Hz: UserAdcBean,
        listener: OnDualEightBodyFatListener?
    ) {
        val bean = ReqDualEightBean()
        bean.clientUser = "0001"
        bean.age = userInfo.age.toString()
        bean.sex = userInfo.sex.toString()
        bean.heightCm = userInfo.heightCm.toString()
        bean.weightKg = userInfo.weightKg.toString()
        bean.vid = bleDevice.vid
        // The first ADC bean fills all the 20 kHz fields and the second fills the 100 kHz fields,
        // with adcBody going to the trunk field in each.
        bean.z20KhzLeftArmEnCode = userAdc20Hz.adcLeftArm.toString()
        bean.z20KhzRightArmEnCode = userAdc20Hz.adcRightArm.toString()
        bean.z20KhzLeftLegEnCode = userAdc20Hz.adcLeftLeg.toString()
        bean.z20KhzRightLegEnCode = userAdc20Hz.adcRightLeg.toString()
        bean.z20KhzTrunkEnCode = userAdc20Hz.adcBody.toString()
        bean.z100KhzLeftArmEnCode = userAdc100Hz.adcLeftArm.toString()
        bean.z100KhzRightArmEnCode = userAdc100Hz.adcRightArm.toString()
        bean.z100KhzLeftLegEnCode = userAdc100Hz.adcLeftLeg.toString()
        bean.z100KhzRightLegEnCode = userAdc100Hz.adcRightLeg.toString()
        bean.z100KhzTrunkEnCode = userAdc100Hz.adcBody.toString()
        getDualEightBodyData(bean, object : OnHttpListener<RespDualEightBean> {
            override fun onSuccess(data: RespDualEightBean?) {
                if (data == null) {
                    listener?.onBodyFatDataError(0, "获取数据失败")
                    return
                }
                if (data.code.toInt() == 0) {
                    val bodyBean = data.data
                    // Unlike the single-frequency path, a null data object here falls into error
                    // code 2 instead of being dereferenced.
                    if (bodyBean != null && bodyBean.is20kHzAdcValid) {
                        listener?.onBodyFatDataSuccess(bodyBean)
                    } else {
                        listener?.onBodyFatDataError(2, "体脂数据为空,阻抗异常或者没有权限")
                    }
                } else {
                    listener?.onBodyFatDataError(1, data.msg + ":" + data.data.message)
                }
            }

            override fun onFailed(data: RespDualEightBean?) {
                listener?.onBodyFatDataError(0, "获取数据失败")
            }
        })
    }

    /**
     * Receives the single-frequency result. The error codes are 0, 1 and 2, as described for
     * getOneEightBodyData's handling.
     */
    interface OnOneEightBodyFatListener {
        fun onBodyFatDataSuccess(bean: ReqOneEightItemBean?)
        fun onBodyFatDataError(code: Int, msg: String?)
    }

    /**
     * The dual-frequency counterpart of OnOneEightBodyFatListener, with the same error codes.
     */
    interface OnDualEightBodyFatListener {
        fun onBodyFatDataSuccess(bean: ReqDualEightItemBean?)
        fun onBodyFatDataError(code: Int, msg: String?)
    }
}
