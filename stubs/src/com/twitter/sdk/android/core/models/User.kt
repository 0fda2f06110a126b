// Stands in for the Twitter kit (not served): the author of a tweet.
package com.twitter.sdk.android.core.models

import com.google.gson.annotations.SerializedName

class User(val name: String?, @SerializedName("screen_name") val screenName: String?)
