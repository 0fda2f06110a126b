package pt.aldalor.apic

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * Shows the page of the "URL" argument under the shared toolbar, titled with "INFO_THEME" or the
 * app name. An empty or missing URL shows not_available instead of a blank page.
 */
class WebviewSimple : Fragment() {

    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.webview_simple, container, false)
        val title = arguments?.getString("INFO_THEME")
        Utils.navigationBar(v, title ?: "", requireActivity())
        // Without a title the app's name is shown as it is, not read as a theme key.
        if (title == null) v.findViewById<TextView>(R.id.title).text = getString(R.string.app_name)

        val web = v.findViewById<WebView>(R.id.webview)
        var url = arguments?.getString("URL")
        if (url.isNullOrBlank()) {
            web.visibility = View.GONE
            v.findViewById<TextView>(R.id.webview_not_available).visibility = View.VISIBLE
        } else {
            // Links are stored with or without a scheme, as the banner links are.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://$url"
            }
            web.settings.javaScriptEnabled = true
            web.settings.domStorageEnabled = true
            // Links inside the page stay in this view instead of opening a browser.
            web.webViewClient = WebViewClient()
            web.loadUrl(url)
            webView = web
        }
        return v
    }

    /**
     * The activities also call onResume, onPause and onDestroy by hand on the fragment on top, so
     * each one only forwards to the WebView that is still alive.
     */
    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
