// Stands in for the Twitter kit (not served): the tweets of one account, from the back office replacement.
package com.twitter.sdk.android.tweetui

import com.twitter.sdk.android.core.models.Tweet

class UserTimeline private constructor(timeline: Timeline<Tweet>) : Timeline<Tweet> by timeline {

    class Builder {
        private var maxItems: Int? = null
        private var screenName: String? = null

        fun maxItemsPerRequest(maxItems: Int?) = apply { this.maxItems = maxItems }

        fun screenName(screenName: String?) = apply { this.screenName = screenName }

        fun build() = UserTimeline(BackOfficeTimeline("screen_name", screenName, maxItems))
    }
}
