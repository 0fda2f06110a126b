package pt.aldalor.backend.database.tables

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.dao.ForeignCollection
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.database.tables.tag.Tag

/**
 * An info row of one theme (category) of one issuer. Dates are ISO strings
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC.
 */
@DatabaseTable(tableName = "infos")
class InfoItem : Item, Parcelable {

    /**
     * The theme; the column "category" is filtered by DatabaseHelper.getInfoItemsFiltered.
     */
    @SerializedName("category")
    @DatabaseField(index = true)
    var category: String = ""

    @SerializedName("showTitle")
    @DatabaseField
    var isShowTitle: Boolean = false

    @SerializedName("orderValue")
    @DatabaseField
    var orderValue: Int = 0

    @SerializedName("createdOn")
    @DatabaseField
    var createdOn: String? = null

    @SerializedName("startDate")
    @DatabaseField
    var startDate: String? = null

    @SerializedName("endDate")
    @DatabaseField
    var endDate: String? = null

    /**
     * Only the id is kept in this row; the title is read from the subcategories table.
     */
    @SerializedName("subCategory")
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var subCategoryItem: SubCategory? = null

    /**
     * Read from JSON only; the saver stores them as Option rows of this item.
     */
    @SerializedName("options")
    var options: List<Option>? = null

    /**
     * Read from JSON only; the saver stores them as Tag rows of this item.
     */
    @SerializedName("tags")
    var tags: List<Tag>? = null

    /**
     * Eager, so a caller that leaves the loop early leaves no cursor open. Not carried in a parcel.
     */
    @Transient
    @ForeignCollectionField(eager = true, orderColumnName = "id")
    var optionsStored: ForeignCollection<Option>? = null

    constructor() : super()

    /**
     * Reads in the order writeToParcel writes, after Item's fields.
     */
    constructor(parcel: Parcel) : super(parcel) {
        category = parcel.readString() ?: ""
        isShowTitle = parcel.readByte() != 0.toByte()
        orderValue = parcel.readInt()
        createdOn = parcel.readString()
        startDate = parcel.readString()
        endDate = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(category)
        parcel.writeByte(if (isShowTitle) 1 else 0)
        parcel.writeInt(orderValue)
        parcel.writeString(createdOn)
        parcel.writeString(startDate)
        parcel.writeString(endDate)
    }

    /**
     * createdOn as "dd/MM/yyyy" in the device's time zone; "" when it is missing or unreadable.
     */
    override fun getFormatedDate(): String {
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        iso.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            SimpleDateFormat("dd/MM/yyyy", Locale.US).format(iso.parse(createdOn ?: return "")!!)
        } catch (e: ParseException) {
            ""
        }
    }

    companion object CREATOR : Parcelable.Creator<InfoItem> {
        override fun createFromParcel(parcel: Parcel): InfoItem {
            return InfoItem(parcel)
        }

        override fun newArray(size: Int): Array<InfoItem?> {
            return arrayOfNulls(size)
        }
    }
}
