package pt.aldalor.backend.database.tables.tag

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import pt.aldalor.backend.database.tables.InfoItem

/**
 * A tag of a product (JSON "productTags") or of an info item (JSON "tags"); info items are
 * filtered by key ("SC", "PET", "SEC").
 */
@DatabaseTable(tableName = "tags")
class Tag() : Parcelable {

    @SerializedName("id")
    @DatabaseField(generatedId = true)
    var id: Int = 0

    @SerializedName("key")
    @DatabaseField(index = true)
    var key: String = ""

    @SerializedName("name")
    @DatabaseField
    var name: String? = null

    /**
     * A colour such as "#FFAA00".
     */
    @SerializedName("color")
    @DatabaseField
    var color: String = ""

    /**
     * The owning info item (column "info_id"); null for product tags. Not carried in a parcel.
     */
    @Transient
    @DatabaseField(foreign = true, index = true)
    var info: InfoItem? = null

    /**
     * Reads in the order writeToParcel writes: key, name, color.
     */
    constructor(parcel: Parcel) : this() {
        key = parcel.readString() ?: ""
        name = parcel.readString()
        color = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(name)
        parcel.writeString(color)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Tag> {
        override fun createFromParcel(parcel: Parcel): Tag {
            return Tag(parcel)
        }

        override fun newArray(size: Int): Array<Tag?> {
            return arrayOfNulls(size)
        }
    }
}
