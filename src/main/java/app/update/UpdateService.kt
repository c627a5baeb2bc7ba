/*
 * Retrofit declaration of two POST endpoints, relative to the client's base URL, each sending the
 * app token header with the InitRequest as the body.
 */
package app.update

import app.install.support.SdkConfig
import dto.InitRequest
import dto.UpdateResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The update server's endpoints; each call carries the app token and the device's [InitRequest].
 */
internal interface UpdateService {

    /**
     * Returns Response<T>, so a non-2xx status arrives as a value for UpdateCache to map rather
     * than as an exception.
     */
    @POST("v1/update")
    suspend fun checkUpdate(
        @Header(APP_TOKEN_HEADER) appToken: String,
        @Body request: InitRequest,
    ): Response<UpdateResponse>

    @POST("v1/config")
    suspend fun fetchConfig(
        @Header(APP_TOKEN_HEADER) appToken: String,
        @Body request: InitRequest,
    ): Response<SdkConfig>

    companion object {
        const val APP_TOKEN_HEADER = "X-App-Token"
    }
}
