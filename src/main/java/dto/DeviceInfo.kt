/*
 * Holds device details that Gson writes under the annotated JSON keys; it reads fields directly,
 * so these private properties are still serialized.
 */
package dto

import com.google.gson.annotations.SerializedName

internal data class DeviceInfo(
    @SerializedName("model")
    private var model: String,
    @SerializedName("cpu")
    private var cpu: String,
    @SerializedName("dpi")
    private var dpi: Int,
    @SerializedName("manufacturer")
    private var manufacturer: String,
    @SerializedName("mobileServiceType")
    private val mobileServiceType: Int
)
