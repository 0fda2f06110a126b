// Stands in for the Twitter kit (not served): the tweets matching a query, from the back office replacement.
package com.twitter.sdk.android.tweetui

import com.twitter.sdk.android.core.models.Tweet

class SearchTimeline private constructor(timeline: Timeline<Tweet>) : Timeline<Tweet> by timeline {

    class Builder {
        private var maxItems: Int? = null
        private var query: String? = null

        fun maxItemsPerRequest(maxItems: Int?) = apply { this.maxItems = maxItems }

        fun query(query: String?) = apply { this.query = query }

        fun build() = SearchTimeline(BackOfficeTimeline("q", query, maxItems))
    }
}
