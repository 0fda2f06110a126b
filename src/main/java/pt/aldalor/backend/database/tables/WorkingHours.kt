package pt.aldalor.backend.database.tables

import com.google.gson.annotations.SerializedName

/**
 * Opening hours of one day of the week (0 = Sunday); the times are ISO strings
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" of which only the hour and minute count.
 */
class WorkingHours() {

    @SerializedName("dayOfWeek")
    var dayOfWeek: Int = 0

    @SerializedName("closed")
    var closed: Boolean = false

    @SerializedName("morningOpeningHours")
    var morningOpeningHours: String? = null

    @SerializedName("morningClosingHours")
    var morningClosingHours: String? = null

    @SerializedName("eveningOpeningHours")
    var eveningOpeningHours: String? = null

    @SerializedName("eveningClosingHours")
    var eveningClosingHours: String? = null
}
