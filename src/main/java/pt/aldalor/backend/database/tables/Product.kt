/*
 * Models a product with its images, tags, category, price and highlight flags, filled by Gson from
 * backend JSON and passed between Android components as a Parcelable. Most properties have private
 * setters, so only Gson, which sets fields directly, and the parcel constructor assign them.
 * Quantity is the one property that stays writable from outside. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so a new field must go in at the same
 * spot in both.
 */
package pt.aldalor.backend.database.tables

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.tag.Tag

class Product() : Parcelable {

    @SerializedName("images")
    lateinit var images: ArrayList<Image>
        private set

    @SerializedName("productTags")
    lateinit var productTags: ArrayList<Tag>
        private set

    @SerializedName("id")
    var id: Int = 0
        private set

    @SerializedName("name")
    lateinit var name: String
        private set
    @SerializedName("description")
    lateinit var description: String
        private set
    @SerializedName("reference")
    lateinit var reference: String
        private set
    @SerializedName("price")
    var price: Float = 0f
        private set
    @SerializedName("isHighlighted")
    @get:JvmName("getisHighlighted")
    var isHighlighted: Boolean = false
        private set
    @SerializedName("isTodaysHighlight")
    @get:JvmName("getIsTodaysHighlight")
    var isTodaysHighlight: Boolean = false
        private set
    @SerializedName("productCategory")
    lateinit var productCategory: ProductCategory
        private set
    @SerializedName("orderValue")
    var orderValue: Int = 0
        private set

    @SerializedName("quantity")
    var quantity: Int = 0

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString().toString()
        description = parcel.readString().toString()
        reference = parcel.readString().toString()
        price = parcel.readFloat()
        // Booleans travel as one byte each: writeToParcel stores 1 or 0, and any nonzero byte
        // reads back as true.
        isHighlighted = parcel.readByte() != 0.toByte()
        isTodaysHighlight = parcel.readByte() != 0.toByte()
        // readTypedList fills an existing list, so each list is created empty first. Image.CREATOR
        // and Tag.CREATOR build the elements.
        images = ArrayList()
        parcel.readTypedList(images, Image.CREATOR)
        // The !! throws NullPointerException if the parcel carried a null category.
        productCategory = parcel.readParcelable(ProductCategory::class.java.classLoader)!!
        productTags = ArrayList()
        parcel.readTypedList(productTags, Tag.CREATOR)
        orderValue = parcel.readInt()
        quantity = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(reference)
        parcel.writeFloat(price)
        parcel.writeByte(if (isHighlighted) 1 else 0)
        parcel.writeByte(if (isTodaysHighlight) 1 else 0)
        parcel.writeTypedList(images)
        parcel.writeParcelable(productCategory, flags)
        parcel.writeTypedList(productTags)
        parcel.writeInt(orderValue)
        parcel.writeInt(quantity)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            return Product(parcel)
        }

        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
    }
}
