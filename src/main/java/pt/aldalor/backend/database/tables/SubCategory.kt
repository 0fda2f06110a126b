package pt.aldalor.backend.database.tables

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * A subcategory of a theme of one issuer (InfoItem.subCategoryItem). The questionnaire reads its
 * title as the question type: "SMILES", "TEXT", "SINGLECHOICE", "MULTIPLECHOICE".
 */
@DatabaseTable(tableName = "subcategories")
class SubCategory() {

    @SerializedName("id")
    @DatabaseField(id = true)
    var id: Int = 0

    @SerializedName("title")
    @DatabaseField
    var title: String = ""

    /**
     * The theme it belongs to; set by the saver.
     */
    @SerializedName("category")
    @DatabaseField
    var category: String? = null

    @SerializedName("issuer")
    @DatabaseField(index = true)
    var issuer: String? = null
}
