package pt.aldalor.backend.database.tables

import com.google.gson.annotations.SerializedName

/**
 * The answer of the user's address list.
 */
class Addresses() {

    @SerializedName("addresses")
    var addresses: List<Address>? = null
}
