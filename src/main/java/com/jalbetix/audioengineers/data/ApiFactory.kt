/*
 * Builds the Retrofit client for SoundEngineeringApi: an OkHttp interceptor asks every request for
 * JSON and adds a bearer token when one is present, and Gson converts the bodies.
 */
package com.jalbetix.audioengineers.data

import com.jalbetix.audioengineers.BuildConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {
    // The provider is read on every request, so a token saved after sign-in is sent from then on.
    fun create(authToken: () -> String?): SoundEngineeringApi {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder().header("Accept", "application/json")
                // A null or blank token sends no Authorization header, so calls made before
                // sign-in go out without one.
                authToken()?.takeIf { it.isNotBlank() }?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SoundEngineeringApi::class.java)
    }
}
