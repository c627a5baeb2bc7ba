/*
 * Wraps the two Retrofit calls so callers get a Result instead of exceptions or raw HTTP codes.
 * fetchLatest reuses fetchVersion and keeps only the download part, mapped to DownloadInfo. The
 * service and the InitRequest come from the registry on first use.
 */
package app.update

import app.install.support.DownloadInfo
import app.install.support.SdkConfig
import app.mapper.UpdateMapper
import di.ServiceRegistry
import dto.InitRequest
import dto.UpdateResponse
import network.ApiError
import network.ErrorCode
import network.Result
import retrofit2.Response
import java.io.IOException

/**
 * Calls the [UpdateService] with the app token and the registered [InitRequest], and answers
 * every outcome as a [Result].
 */
class UpdateCache {
    private val service by lazy {
        ServiceRegistry.getServices()[UpdateService::class.java.name] as UpdateService
    }
    private val request by lazy {
        ServiceRegistry.getServices()[InitRequest::class.java.name] as InitRequest
    }

    suspend fun fetchVersion(token: String): Result<UpdateResponse> =
        call { service.checkUpdate(token, request) }

    /**
     * A response without a download description is a server failure.
     */
    suspend fun fetchLatest(token: String): Result<DownloadInfo> =
        when (val result = fetchVersion(token)) {
            is Result.Failure -> result
            is Result.Success -> result.value.info()
                ?.let { Result.Success(UpdateMapper.toDownloadInfo(it)) }
                ?: Result.Failure(ApiError.Server("no download info", IllegalStateException()))
        }

    suspend fun fetchConfig(token: String): Result<SdkConfig> =
        call { service.fetchConfig(token, request) }

    /**
     * Only a 2xx response with a body is a success. Anything else is an Http failure with the
     * matching ErrorCode: a status that no ErrorCode has gives UNKNOWN, and an empty message turns
     * "HTTP 500 " into "HTTP 500". I/O errors become NetworkConnection failures and other runtime
     * errors Server failures.
     */
    private suspend fun <T : Any> call(block: suspend () -> Response<T>): Result<T> = try {
        val response = block()
        val body = response.body()
        if (response.isSuccessful && body != null) {
            Result.Success(body)
        } else {
            val code = ErrorCode.values().firstOrNull { it.code == response.code() } ?: ErrorCode.UNKNOWN
            Result.Failure(ApiError.Http("HTTP ${response.code()} ${response.message()}".trim(), code))
        }
    } catch (e: IOException) {
        Result.Failure(ApiError.NetworkConnection(e.message ?: e.toString(), e))
    } catch (e: RuntimeException) {
        Result.Failure(ApiError.Server(e.message ?: e.toString(), e))
    }
}
