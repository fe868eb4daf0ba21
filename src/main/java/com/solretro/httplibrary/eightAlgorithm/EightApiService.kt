/*
 * Declares the Retrofit endpoints for the single- and dual-frequency body-composition calls. Each
 * method POSTs its request bean as the JSON body to a fixed path relative to the client's base
 * URL. It returns a Call typed to the matching response bean, which the caller must still execute
 * or enqueue. EightApiServiceIm obtains the implementation through Retrofit.create.
 */
package com.solretro.httplibrary.eightAlgorithm

import com.solretro.httplibrary.eightAlgorithm.dualEight.ReqDualEightBean
import com.solretro.httplibrary.eightAlgorithm.dualEight.RespDualEightBean
import com.solretro.httplibrary.eightAlgorithm.oneEight.ReqOneEightBean
import com.solretro.httplibrary.eightAlgorithm.oneEight.RespOneEightBean
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface EightApiService {

    /**
     * 单频身材信息
     * @param param 发送的参数
     * @return 返回身体数据
     */

    @POST("bodyFatAlgorithm/hetai/bia/body120")
    fun getOneEightBodyData(@Body param: ReqOneEightBean?): Call<RespOneEightBean>

    /**
     * 双频身材信息
     * @param param 发送的参数
     * @return 返回身体数据
     */
    @POST("bodyFatAlgorithm/hetai/bia/v2/body270")
    fun getDualEightBodyData(@Body param: ReqDualEightBean?): Call<RespDualEightBean>
}
