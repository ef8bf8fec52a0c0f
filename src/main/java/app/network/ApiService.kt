/*
 * Declares the app's HTTP API for Retrofit, plus a few helpers. Every call except fetchUrl posts
 * to the same endpoint path, and the "key" form or multipart field selects the operation on the
 * server. ApiServiceFactory builds one Retrofit instance with a Gson converter that maps JSON
 * replies into the response types, and create() hands out proxies backed by it. ApiUtils turns a
 * URL into an MD5-based mp3 file name, which downloads use as their file name, and sets HTML text
 * on a TextView across Android versions.
 */
package app.network

import android.annotation.SuppressLint
import android.os.Build
import android.text.Html
import android.widget.TextView
import com.google.gson.Gson
import com.evnono.network.apiv2.BaseResponse
import com.evnono.network.apiv2.DeviceDetailsResponse
import com.evnono.network.apiv2.GetAudioFilesResponse
import com.evnono.network.apiv2.GetLyricsResponse
import com.evnono.network.apiv2.GetNewsResponse
import com.evnono.network.apiv2.GetStandardsResponse
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Streaming
import retrofit2.http.Url
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

interface ApiService {
    /**
     * The key has no default here, unlike in the news, standards and lyrics calls, so every caller
     * must pass it.
     */
    @FormUrlEncoded
    @POST("tpmAPIV2")
    fun getDeviceDetails(@Field("key") key :Int, @Field("deviceId") deviceId:String, @Field("deviceName") deviceName : String) : Call<DeviceDetailsResponse>

    @FormUrlEncoded
    @POST("tpmAPIV2")
    fun getNews(@Field("key") key :Int=2, @Field("deviceId") deviceId:String, @Field("serverToken") serverToken: String?, @Field("search") search : String?, @Field("currentListSize") currentListSize :Int,  @Field("languageId") languageId:Int) : Call<GetNewsResponse>

    @FormUrlEncoded
    @POST("tpmAPIV2")
    fun getStandards(@Field("key") key :Int=2, @Field("deviceId") deviceId:String, @Field("serverToken") serverToken: String?,  @Field("currentListSize") currentListSize :Int,  @Field("languageId") languageId:Int?) : Call<GetStandardsResponse>

    /**
     * lyricNumber and lyricString default to null, so they stay out of the request unless a caller
     * passes them.
     */
    @FormUrlEncoded
    @POST("tpmAPIV2")
    fun getLyrics(@Field("key") key :Int=2,
                          @Field("deviceId") deviceId:String,
                          @Field("serverToken") serverToken: String?,
                          @Field("primaryLanguageId") primaryLanguageId :Int?,
                          @Field("lyricLanguageId") lyricLanguageId:Int?,
                          @Field("currentListSize") currentListSize :Int?,
                          @Field("lyricNumber") lyricNumber:Int?=null,
                          @Field("lyricString") lyricString : String?= null
                          ) : Call<GetLyricsResponse>

    @FormUrlEncoded
    @POST("tpmAPIV2")
    fun getAudioFiles(@Field("key") key :Int, @Field("deviceId") deviceId:String, @Field("serverToken") serverToken: String?,
                      @Field("audioType") audioType: String,
                      @Field("currentListSize") currentListSize: Int,
                      @Field("languageId") languageId: Int,
                      @Field("audioNumber") audioNumber: Int?,
                      @Field("audioString") audioString: String?) : Call<GetAudioFilesResponse>

    @Multipart
    @POST("tpmAPIV2")
    fun uploadFile(@PartMap params : Map<String, @JvmSuppressWildcards RequestBody> , @Part file: MultipartBody.Part) : Call<BaseResponse>



    /**
     * These parts are not RequestBody values, so each goes through the Gson converter and is
     * written as JSON, with strings in quotes.
     */
    @POST("tpmAPIV2")
    @Multipart
    fun submitContactForm(@Part("key") key: Int, @Part("deviceId") deviceId: String, @Part("serverToken") serverToken: String?, @Part("fullName") fullName : String, @Part("emailId") emailId : String, @Part("mobileNumber") mobileNumber :String, @Part("message") message: String) : Call<BaseResponse>

    @Streaming
    @GET
    fun fetchUrl(@Url url: String) : Call<ResponseBody>

    /**
     * The Retrofit instance is built once, when the companion is first used. Its base URL must end
     * with a slash for the relative tpmAPIV2 path to resolve.
     */
    companion object ApiServiceFactory{
        // The system property "api.baseUrl" points the app at another server, such as a local one.
        private val retrofit= Retrofit.Builder()
                .baseUrl(System.getProperty("api.baseUrl", "http://media.example/api/"))
                .addConverterFactory(GsonConverterFactory.create(Gson()))
                .client(OkHttpClient())
                .build()

        // Each call returns a new proxy, but all proxies share the one Retrofit instance and its
        // OkHttpClient.
        fun create(): ApiService = retrofit.create(ApiService::class.java)

    }
    object ApiUtils{

        /**
         * The name is the digest as unsigned hexadecimal plus ".mp3". toString(16) drops leading
         * zero digits, so a name can be shorter than 32 hex characters.
         */
        fun toMd5mp3(input : String) : String{
            try {
                // Static getInstance method is called with hashing MD5
                val md : MessageDigest= MessageDigest.getInstance("MD5")

                // only the first input.length bytes of the UTF-8 encoding are hashed
                md.update(input.toByteArray(), 0, input.length)

                // digest() method is called to calculate message digest
                //  of an input digest() return array of byte
                val bs : ByteArray= md.digest()

                // Convert byte array into signum representation
                val no : BigInteger= BigInteger(1, bs)

                return "${no.toString(16)}.mp3"

            }

            // For specifying wrong message digest algorithms
            catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            // This line is reached only when MD5 is unavailable: the stack trace is printed and an
            // empty name is returned.
            return ""
        }

        @Suppress("DEPRECATION")
        @SuppressLint("ObsoleteSdkInt")
        fun setHtmlText(view: TextView, htmlText: String?){
            // API 24 and later take the form with flags. Older versions use the one-argument form,
            // whose deprecation warnings the annotations silence.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.text = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT)
            } else {
                view.text = Html.fromHtml(htmlText);
            }
        }

    }
}
