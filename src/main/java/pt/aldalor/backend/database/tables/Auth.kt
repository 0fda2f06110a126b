/*
 * Holds the iss and kid text values that Gson fills from backend JSON, and carries them between
 * Android components as a Parcelable, reading fields back in the order they were written.
 */
package pt.aldalor.backend.database.tables

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Data Class used to store the json data of the backend
 */
class Auth() : Parcelable {

    /**
     * JvmName exposes these accessors to Java as getISS and setISS instead of getIss and setIss.
     */
    @SerializedName("iss")
    @get:JvmName("getISS")
    @set:JvmName("setISS")
    lateinit var iss : String

    @SerializedName("kid")
    @get:JvmName("getKID")
    @set:JvmName("setKID")
    lateinit var kid : String

    constructor(parcel: Parcel) : this() {
        // A null string read from the parcel becomes the text "null" through toString.
        iss = parcel.readString().toString()
        kid = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(iss)
        parcel.writeString(kid)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Auth> {
        override fun createFromParcel(parcel: Parcel): Auth {
            return Auth(parcel)
        }

        override fun newArray(size: Int): Array<Auth?> {
            return arrayOfNulls(size)
        }
    }
}
