/*
 * Builds a Retrofit client whose OkHttp client signs each request before sending it. getRetrofit
 * is the only public entry: it wires getInterceptor into getClient. For each request, the
 * interceptor reads the body text and passes it to getSign. getSign parses that text as a JSON
 * object, joins its non-null entries into sorted "key=value&" pairs, appends "key=" plus the
 * secret, and hashes the result with getMD5. The uppercase hex digest goes out in a "sign" header,
 * together with "appKey" and a JSON Content-Type.
 */
package com.solretro.httplibrary

import com.solretro.httplibrary.utils.HttpLog
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

object ManageRetrofitUtils {

    fun getRetrofit(baseUrl:String,appKey: String, appSecret: String): Retrofit {
        val interceptor = getInterceptor(appKey, appSecret)
        return Retrofit.Builder()//获取Retrofit实例
            .client(getClient(interceptor))
            .baseUrl(baseUrl)//监听地址
            .addConverterFactory(GsonConverterFactory.create())//多类型解析
            .build()
    }

    private fun getClient(interceptor: Interceptor): OkHttpClient {
        // The single HttpConfig.HTTP_TIMEOUT value is read as seconds and used for the connect,
        // read and write limits alike.
        return OkHttpClient.Builder().connectTimeout(HttpConfig.HTTP_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .readTimeout(HttpConfig.HTTP_TIMEOUT.toLong(), TimeUnit.SECONDS)//读取超时
            .writeTimeout(HttpConfig.HTTP_TIMEOUT.toLong(), TimeUnit.SECONDS)//写入超时
            .addInterceptor(interceptor)//其他公共参数
            .build()
    }

    /**
     * 添加 appKey 和签名请求头的拦截器
     */
    private fun getInterceptor(appKey: String, secret: String): Interceptor { //添加头部参数
        return Interceptor { chain ->  //在这里写签名算法
            val request = chain.request()
            val buffer = Buffer()
            // The body is copied into a buffer here, so the sign covers the bytes actually sent.
            // A request without a body is signed as an empty one.
            request.body?.writeTo(buffer)
            // The body is decoded with the platform default charset, while getMD5 encodes the
            // signing string as UTF-8.
            val body = buffer.readString(Charset.defaultCharset())
            val builder: Request.Builder = request.newBuilder()
            builder.header("Content-Type", "application/json")
            builder.header("appKey", appKey)
            // header() replaces any existing value of the same name, so these three headers
            // override whatever the caller set. The body itself is forwarded unchanged.
            builder.header("sign", getSign(secret, body))
            HttpLog.i("Http:head=" + builder.build().headers)
            chain.proceed(builder.build())
        }
    }

    private fun getSign(secret: String, content: String?): String {
        // Gson returns null for null or empty text, and the elvis operator turns that into an
        // empty map. The signing string then becomes just "key=<secret>". Values appear as Gson's
        // untyped parsing renders them, so a JSON number 5 becomes "5.0".
        val map: Map<*,*> = Gson().fromJson(content, Map::class.java) ?: emptyMap<Any, Any>()
        val keys: Set<*> = map.keys
        val list: MutableList<String> = ArrayList<String>()
        for (key in keys) {
            // Entries whose value is null are left out of the signing string entirely.
            if (map[key] != null) {
                list.add("$key=${map[key]}")
            }
        }
        // Sorting is on the whole "key=value" string. For example, {"b":"2","a":"1"} with secret S
        // yields "a=1&b=2&key=S".
        list.sort()
        val sb = StringBuilder()
        for (s in list) {
            sb.append(s).append("&")
        }
        sb.append("key=").append(secret)
        val sign = getMD5(sb.toString())
        // Uppercasing uses the default locale.
        return sign!!.uppercase(Locale.getDefault())
    }

    private fun getMD5(str: String): String? {
        var result: String? = null
        try {
            val digest: MessageDigest = MessageDigest.getInstance("MD5")
            val bs: ByteArray = digest.digest(str.toByteArray(Charsets.UTF_8))
            val sb: StringBuilder = StringBuilder(40)
            for (x in bs) {
                // Infix operators group left to right here, so this tests ((x and 0xff) shr 4) ==
                // 0. Bytes below 0x10 get a leading zero, for example 0x0a becomes "0a", which
                // keeps the digest at 32 hex characters.
                if (x.toInt() and 0xff shr 4 == 0) {
                    sb.append("0")
                }
                sb.append(Integer.toHexString(x.toInt() and 0xff))
            }
            result = sb.toString()
        } catch (e: Exception) {}
        return result
    }
}
