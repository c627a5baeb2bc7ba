/*
 * Gson-mapped error body; properties stays null when the JSON lacks that key.
 */
package dto

import com.google.gson.annotations.SerializedName

internal data class ErrorResponseDto(
    @SerializedName("properties")
    var properties: ErrorProperties? = null
)
