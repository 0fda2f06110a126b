// Stands in for the Twitter kit (not served): a tweet as the back office serves it.
package com.twitter.sdk.android.core.models

import com.google.gson.annotations.SerializedName

class Tweet(
    val id: Long,
    val text: String?,
    @SerializedName("created_at") val createdAt: String?,
    val user: User?
)
