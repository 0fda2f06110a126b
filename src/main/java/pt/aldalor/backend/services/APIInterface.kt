/*
 * Gson models of the back office's JSON answers, nested in an interface that declares no methods
 * of its own. BackOffice's Call.get parses a response into one of these types, or an ArrayList of
 * them, and hands it to a listener. The classes have no-arg constructors, so each property keeps
 * its initializer when its key is absent from the JSON. FeedElement nests ImageUrl photos and
 * FeedComment lists, and Background wraps one ImageUrl; only FeedComment also travels in a Parcel.
 */
package pt.aldalor.backend.services

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Holder of the models that BackOffice reads from the back office's JSON answers.
 */
interface APIInterface {

    /** A push notification sent to this issuer; date in yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. */
    class NotificationObj {
        @SerializedName("notificationId")
        var notificationId: Int = 0
        @SerializedName("title")
        var title: String? = null
        @SerializedName("subtitle")
        var subtitle: String? = null
        @SerializedName("body")
        var body: String? = null
        /** 0 informative, 1 calendar item, 2 info item, 3 web link */
        @SerializedName("type")
        var type: Int = 0
        @SerializedName("contentId")
        var contentId: Int = 0
        @SerializedName("date")
        var date: String? = null
    }

    /** An image given by its address, as in the backgrounds and the feed photos. */
    class ImageUrl {
        @SerializedName("imageUrl")
        var imageUrl: String? = null
    }

    /**
     * getChildBackground answers a list of these; backgroundImage stays null when the key is
     * missing.
     */
    class Background {
        @SerializedName("backgroundImage")
        var backgroundImage: ImageUrl? = null
    }

    class Report {
        @SerializedName("totalComments")
        var totalComments: Int = 0
        /**
         * Stays 0.0 when the key is missing, so an absent average reads the same as a zero one.
         */
        @SerializedName("averageRating")
        var averageRating: Double = 0.0
        @SerializedName("totalLikes")
        var totalLikes: Int = 0
    }

    /**
     * Same keys as Report; getCalendarReport parses into this type, while getInfoReport parses
     * into Report.
     */
    class ReportAgenda {
        @SerializedName("totalComments")
        var totalComments: Int = 0
        @SerializedName("averageRating")
        var averageRating: Double = 0.0
        @SerializedName("totalLikes")
        var totalLikes: Int = 0
    }

    class Comment {
        @SerializedName("commentId")
        var commentId: Int = 0
        @SerializedName("user_id")
        var user_id: Int = 0
        @SerializedName("name")
        var name: String? = null
        @SerializedName("picture")
        var picture: String? = null
        @SerializedName("text")
        var text: String? = null
        @SerializedName("createdOn")
        var createdOn: String? = null
        /**
         * Defaults to false when missing; the comment lists can hold the user's own comments that
         * still await approval.
         */
        @SerializedName("approved")
        var approved: Boolean = false
    }

    class Rating {
        @SerializedName("user_id")
        var user_id: Int = 0
        @SerializedName("ratingValue")
        var ratingValue: Int = 0
        @SerializedName("lastUpdt")
        var lastUpdt: String? = null
        @SerializedName("name")
        var name: String? = null
        @SerializedName("picture")
        var picture: String? = null
    }

    class FeedElement {
        @SerializedName("post_id")
        var post_id: Int = 0
        @SerializedName("user_id")
        var user_id: Int = 0
        @SerializedName("user_name")
        var user_name: String? = null
        @SerializedName("user_photo")
        var user_photo: String? = null
        @SerializedName("text")
        var text: String? = null
        @SerializedName("date")
        var date: String? = null
        /** 1 approved, 0 waiting for approval, -1 refused */
        @SerializedName("state")
        var state: Int = 0
        @SerializedName("likes")
        var likes: Int = 0
        @SerializedName("liked")
        var liked: Boolean = false
        @SerializedName("photo")
        var photo: List<ImageUrl>? = null
        /**
         * Starts as an empty ArrayList, so when the key is missing the list can still be read and
         * added to.
         */
        @SerializedName("comments")
        var comments: MutableList<FeedComment> = ArrayList()
    }

    class FeedComment() : Parcelable {
        @SerializedName("id")
        var id: Int = 0
        @SerializedName("user_photo")
        var user_photo: String? = null
        @SerializedName("text")
        var text: String? = null
        @SerializedName("user_name")
        var user_name: String? = null
        @SerializedName("created")
        var created: String? = null

        /**
         * Reads id as an int and then four strings; any change of order here or in writeToParcel
         * shifts every later value into the wrong field.
         */
        constructor(parcel: Parcel) : this() {
            id = parcel.readInt()
            user_photo = parcel.readString()
            text = parcel.readString()
            user_name = parcel.readString()
            created = parcel.readString()
        }

        /**
         * Fills all five fields and returns the same object, so FeedComment().setComment(...)
         * builds one in a single expression.
         */
        fun setComment(id: Int, userPhoto: String?, text: String, userName: String?, created: String): FeedComment {
            this.id = id
            this.user_photo = userPhoto
            this.text = text
            this.user_name = userName
            this.created = created
            return this
        }

        /** Same field order as the parcel constructor. */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeString(user_photo)
            parcel.writeString(text)
            parcel.writeString(user_name)
            parcel.writeString(created)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * A companion named CREATOR becomes a static CREATOR field of FeedComment, which is where
         * Android looks for the Parcelable factory.
         */
        companion object CREATOR : Parcelable.Creator<FeedComment> {
            override fun createFromParcel(parcel: Parcel): FeedComment {
                return FeedComment(parcel)
            }

            /**
             * An array of the requested size filled with nulls, for the Parcel to fill.
             */
            override fun newArray(size: Int): Array<FeedComment?> {
                return arrayOfNulls(size)
            }
        }
    }

    class DynamicMenus {
        @SerializedName("name")
        var name: String? = null
        @SerializedName("image_url")
        var image_url: String? = null
        @SerializedName("url")
        var url: String? = null
    }

    class UploadFileResponse {
        @SerializedName("fileUrl")
        var fileUrl: String? = null
    }

    /** A user as the back office shows it; guid only comes with the user's own login. */
    class User {
        /**
         * 0 when missing; signedIn stores it as UserId_<iss>, and BackOffice's Call reads -1 there
         * as no signed-in user.
         */
        @SerializedName("user_id")
        var user_id: Int = 0
        @SerializedName("name")
        var name: String? = null
        @SerializedName("email")
        var email: String? = null
        @SerializedName("phone")
        var phone: String? = null
        @SerializedName("picture")
        var picture: String? = null
        /**
         * signedIn stores it only when non-null, so an answer without it keeps the GUID already
         * stored.
         */
        @SerializedName("guid")
        var guid: String? = null
    }
}
