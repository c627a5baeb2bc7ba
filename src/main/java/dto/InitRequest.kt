/*
 * Request body for client initialization, which Gson serializes with the nested DeviceInfo under
 * the deviceInfo key.
 */
package dto

import com.google.gson.annotations.SerializedName

/**
 * A plain class rather than a data class, so instances compare by identity; every field must be
 * passed because none has a default.
 */
internal class InitRequest(
    @SerializedName("clientID")
    private val clientID: String,

    @SerializedName("clientVersionCode")
    private val clientVersionCode: Long,

    @SerializedName("sdkVersion")
    private var sdkVersion: Int,

    @SerializedName("libraryVersion")
    private var libraryVersion: String,

    @SerializedName("locale")
    private val locale: String,

    @SerializedName("deviceInfo")
    private val deviceInfo: DeviceInfo
)
