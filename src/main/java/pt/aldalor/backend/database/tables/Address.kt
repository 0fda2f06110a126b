package pt.aldalor.backend.database.tables

import com.google.gson.annotations.SerializedName

/**
 * A delivery address of a user.
 */
class Address() {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("appUserId")
    var appUserId: Int = 0

    @SerializedName("friendlyName")
    var friendlyName: String = ""

    @SerializedName("streetAddress")
    var streetAddress: String = ""

    @SerializedName("postalCode")
    var postalCode: String = ""

    @SerializedName("city")
    var city: String = ""

    @SerializedName("isPrimary")
    var isPrimary: Boolean = false

    /**
     * Set by the server when it does not deliver to this address.
     */
    @SerializedName("deliveryOutOfRange")
    private var deliveryOutOfRange: Boolean = false

    /**
     * True when the server does not deliver to this address; the list then shows a notice.
     */
    fun isDeliveryOutOfRange(): Boolean {
        return deliveryOutOfRange
    }
}
