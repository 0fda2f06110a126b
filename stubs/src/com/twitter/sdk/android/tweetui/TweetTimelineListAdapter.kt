// Stands in for the Twitter kit (not served): a list of the timeline's tweets, one row each with the author and
// the text. It loads the timeline when made and again on refresh.
package com.twitter.sdk.android.tweetui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet

class TweetTimelineListAdapter(private val context: Context, private val timeline: Timeline<Tweet>) : BaseAdapter() {

    private var tweets: List<Tweet> = emptyList()

    init {
        refresh(null)
    }

    fun refresh(callback: Callback<TimelineResult<Tweet>>?) {
        timeline.next(object : Callback<TimelineResult<Tweet>>() {
            override fun success(result: Result<TimelineResult<Tweet>>) {
                tweets = result.data.items
                notifyDataSetChanged()
                callback?.success(result)
            }

            override fun failure(exception: TwitterException) {
                callback?.failure(exception)
            }
        })
    }

    override fun getCount() = tweets.size

    override fun getItem(position: Int) = tweets[position]

    override fun getItemId(position: Int) = tweets[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row = convertView as? LinearLayout ?: LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (12 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(TextView(context))
            addView(TextView(context))
        }
        val tweet = tweets[position]
        (row.getChildAt(0) as TextView).text = listOfNotNull(tweet.user?.name, tweet.user?.screenName?.let { "@$it" }).joinToString(" ")
        (row.getChildAt(1) as TextView).text = tweet.text
        return row
    }
}
