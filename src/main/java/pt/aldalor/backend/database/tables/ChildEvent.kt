/*
 * Holds an event's name, image and thumbnail URLs and its nested Auth, filled by Gson from backend
 * JSON and carried between Android components as a Parcelable. The three strings are written and
 * read back in one fixed order. The Auth follows them and is rebuilt through its own CREATOR using
 * Auth's class loader.
 */
package pt.aldalor.backend.database.tables

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Data Class used to store the json data of the backend
 */
class ChildEvent() : Parcelable {

    @SerializedName("name")
    lateinit var name : String

    @SerializedName("imageUrl")
    lateinit var imageUrl : String

    @SerializedName("thumbnailUrl")
    lateinit var thumbnailUrl : String

    @SerializedName("auth")
    lateinit var auth : Auth

    constructor(parcel: Parcel) : this() {
        name = parcel.readString().toString()
        imageUrl = parcel.readString().toString()
        thumbnailUrl = parcel.readString().toString()
        // The !! throws NullPointerException if the parcel carried a null Auth.
        auth = parcel.readParcelable(Auth::class.java.classLoader)!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(imageUrl)
        parcel.writeString(thumbnailUrl)
        parcel.writeParcelable(auth, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChildEvent> {
        override fun createFromParcel(parcel: Parcel): ChildEvent {
            return ChildEvent(parcel)
        }

        override fun newArray(size: Int): Array<ChildEvent?> {
            return arrayOfNulls(size)
        }
    }
}
