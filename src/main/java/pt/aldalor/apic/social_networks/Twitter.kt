/*
 * Shows a list of tweets, either from a user timeline for a screen name or from a search timeline
 * for a query kept in preferences, and can reload it every 30 seconds. The newInstance factories
 * set the fields, onSaveInstanceState and onCreate carry them across a rebuild, and onViewCreated
 * turns them into a timeline and the adapter. onResume starts the timer and onStop cancels it.
 * Because onResume follows onViewCreated, the adapter exists before the first tick, which fires at
 * once. Each tick runs on the timer's own thread and posts the refresh to the handler, so the
 * adapter is only touched on the thread that created the fragment.
 */
package pt.aldalor.apic.social_networks

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.SearchTimeline
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter
import com.twitter.sdk.android.tweetui.UserTimeline
import java.util.Timer
import java.util.TimerTask
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils

class Twitter : ListFragment() {

    internal lateinit var adapter: TweetTimelineListAdapter

    /**
     * When true, the layout's toolbar is shown with the navigation bar. Only the two-argument
     * factory can set it to true.
     */
    private var showToolbar: Boolean = false
    private var timer: Timer? = null
    private lateinit var timerTask: TimerTask

    /**
     * Used as the screen name of a user timeline. When it is null, a search timeline is built
     * instead.
     */
    private var userHashTag: String? = null
    internal val handler = Handler()
    /**
     * -1 means no limit was given, so the timeline builder keeps its own page size. Any other
     * value is passed to maxItemsPerRequest.
     */
    private var maxResults: Int = -1
    private var refreshAutomatically: Boolean = true

    private fun setMaxResults(maxResults: Int?) {
        // A null argument throws here, so callers of the three-argument factory must pass a value.
        this.maxResults = maxResults!!
    }

    private fun setUserHashTag(userHashTag: String?) {
        this.userHashTag = userHashTag
    }

    private fun setShowToolbar(showToolbar: Boolean) {
        this.showToolbar = showToolbar
    }

    private fun setRefreshAutomatically(refreshAutomatically: Boolean) {
        this.refreshAutomatically = refreshAutomatically
    }

    override fun onResume() {
        super.onResume()
        if (refreshAutomatically)
            startTimer()
    }

    fun startTimer() {
        // A resume after a pause without a stop finds the last timer still running; it is
        // cancelled before a new one is set.
        stoptimertask()
        timer = Timer()

        //initialize the TimerTask's job
        initializeTimerTask()

        //schedule the timer, initial delay = 0ms, repeat every 30000ms (30s)
        timer!!.schedule(timerTask, 0, 30000)
    }

    fun stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer!!.cancel()
            // Cleared so the next startTimer creates a fresh Timer, because a cancelled Timer
            // rejects new tasks.
            timer = null
        }
    }

    override fun onStop() {
        // No new tick is scheduled after the fragment stops, though a refresh already posted to
        // the handler can still run.
        stoptimertask()
        super.onStop()
    }

    fun initializeTimerTask() {
        timerTask = object : TimerTask() {
            override fun run() {
                //use a handler to refresh the adapter on the main thread
                handler.post(object : Runnable {
                    override fun run() {
                        adapter.refresh(object : Callback<TimelineResult<Tweet>>() {
                            // Both outcomes are ignored. A failed refresh shows no message, and
                            // the next tick tries again 30 seconds later.
                            override fun success(result: Result<TimelineResult<Tweet>>) { }

                            override fun failure(exception: TwitterException) {}
                        })
                    }
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment rebuilt by the system gets back the settings that newInstance gave it.
        if (savedInstanceState != null) {
            userHashTag = savedInstanceState.getString("userHashTag")
            showToolbar = savedInstanceState.getBoolean("showToolbar")
            maxResults = savedInstanceState.getInt("maxResults")
            refreshAutomatically = savedInstanceState.getBoolean("refreshAutomatically")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("userHashTag", userHashTag)
        outState.putBoolean("showToolbar", showToolbar)
        outState.putInt("maxResults", maxResults)
        outState.putBoolean("refreshAutomatically", refreshAutomatically)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_twitter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val preferences = App.instance.preferences
        val timeline: UserTimeline
        val searchTimeline: SearchTimeline

        if (showToolbar) {
            val toolbar = view.findViewById<View>(R.id.toolbar)
            toolbar.visibility = View.VISIBLE
            val title = resources.getString(R.string.twitter_label)
            Utils.navigationBar(view, title, requireActivity())
        }

        // Every factory sets a name, so the search branch is taken only for a fragment built with
        // the plain constructor and no saved name.
        if (userHashTag != null) {

            timeline = if (maxResults != -1) {
                UserTimeline.Builder().maxItemsPerRequest(maxResults).screenName(userHashTag!!).build()
            } else {
                UserTimeline.Builder().screenName(userHashTag!!).build()
            }
            adapter = TweetTimelineListAdapter(requireActivity(), timeline)
            listAdapter = adapter

        } else {
            // When the preference is missing, the built-in default query is used.
            val storedTwitterHashtag = preferences.getString("TwitterHashtag", "#utad")
            searchTimeline = if (maxResults != -1) {
                SearchTimeline.Builder().maxItemsPerRequest(maxResults).query(storedTwitterHashtag).build()
            } else {
                SearchTimeline.Builder().query(storedTwitterHashtag).build()
            }
            adapter = TweetTimelineListAdapter(requireActivity(), searchTimeline)
            listAdapter = adapter
        }
    }

    companion object {

        fun newInstance(userHashTag: String): Fragment {
            val twitter = Twitter()
            // The settings live in fields, which onSaveInstanceState keeps for a fragment rebuilt
            // by the system.
            twitter.setUserHashTag(userHashTag)
            twitter.setShowToolbar(false)
            return twitter
        }

        fun newInstance(twitterid: String, showToolbar: Boolean): Fragment {

            val twitter = Twitter()
            twitter.setUserHashTag(twitterid)
            twitter.setShowToolbar(showToolbar)
            return twitter
        }

        /**
         * When refreshAutomatically is false, onResume never starts the timer, so the list is not
         * reloaded periodically.
         */
        fun newInstance(twitterid: String, maxResults: Int?, refreshAutomatically: Boolean): Fragment {

            val twitter = Twitter()
            twitter.setUserHashTag(twitterid)
            twitter.setMaxResults(maxResults)
            twitter.setShowToolbar(false)
            twitter.setRefreshAutomatically(refreshAutomatically)
            return twitter
        }
    }
}
