package pt.aldalor.backend.database.tables

import com.google.gson.annotations.SerializedName

/**
 * A 360° picture: its preview link, its name and the local file the viewer opens.
 */
class Image360Item() {

    @SerializedName("sourceLink")
    var sourceLink: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("filePath")
    var filePath: String? = null
}
