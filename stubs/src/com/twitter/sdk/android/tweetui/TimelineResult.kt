// Stands in for the Twitter kit (not served): the tweets of one load of a timeline.
package com.twitter.sdk.android.tweetui

class TimelineResult<T>(val items: List<T>)
