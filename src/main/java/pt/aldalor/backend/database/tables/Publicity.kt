package pt.aldalor.backend.database.tables

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * An own advertisement of one issuer: an interstitial or a banner (type, the app's PUB_* values),
 * shown while now lies between startDate and endDate (ISO "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", UTC;
 * a missing bound is open).
 */
@DatabaseTable(tableName = "publicity")
class Publicity() {

    @SerializedName("id")
    @DatabaseField(id = true)
    var id: Int = 0

    @SerializedName("type")
    @DatabaseField
    var type: Int = 0

    /**
     * The image shown.
     */
    @SerializedName("sourceLink")
    @DatabaseField
    var sourceLink: String? = null

    /**
     * The page a tap opens.
     */
    @SerializedName("url")
    @DatabaseField
    var url: String = ""

    @SerializedName("numberOfPrints")
    @DatabaseField
    var numberOfPrints: Int = 0

    @SerializedName("numberOfClicks")
    @DatabaseField
    var numberOfClicks: Int = 0

    @SerializedName("autoClose")
    @DatabaseField
    var isAutoClose: Boolean = false

    /**
     * Seconds before an auto-closing interstitial closes.
     */
    @SerializedName("autoCloseTime")
    @DatabaseField
    var isAutoCloseTime: Int = 0

    /**
     * How many rotation ticks a banner stays.
     */
    @SerializedName("weight")
    @DatabaseField
    var weight: Int = 0

    @SerializedName("startDate")
    @DatabaseField
    var startDate: String? = null

    @SerializedName("endDate")
    @DatabaseField
    var endDate: String? = null

    @SerializedName("issuer")
    @DatabaseField(index = true)
    var issuer: String? = null
}
