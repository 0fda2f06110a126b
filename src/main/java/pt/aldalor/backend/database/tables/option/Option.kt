package pt.aldalor.backend.database.tables.option

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import pt.aldalor.backend.database.tables.InfoItem

/**
 * A named value of an info item ("Subtitle", "Video Link", "Question", "Answers", "Other").
 */
@DatabaseTable(tableName = "options")
class Option() {

    @SerializedName("id")
    @DatabaseField(generatedId = true)
    var id: Int = 0

    @SerializedName("name")
    @DatabaseField
    var name: String = ""

    @SerializedName("value")
    @DatabaseField
    var value: String? = null

    /**
     * The owner; the column "info_id" backs InfoItem.optionsStored.
     */
    @Transient
    @DatabaseField(foreign = true, index = true)
    var info: InfoItem? = null
}
