package pt.aldalor.backend.database.tables

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * A point on the map; coordinates are kept as the strings the server sends.
 */
@DatabaseTable(tableName = "interest_points")
class InterestPoint() {

    @SerializedName("id")
    @DatabaseField(id = true)
    var id: Int = 0

    @SerializedName("latitude")
    @DatabaseField
    var latitude: String? = null

    @SerializedName("longitude")
    @DatabaseField
    var longitude: String? = null

    @SerializedName("name")
    @DatabaseField
    var name: String? = null

    @SerializedName("description")
    @DatabaseField
    var description: String? = null

    /** The event the point belongs to; set on save. */
    @DatabaseField(index = true)
    var issuer: String? = null
}
