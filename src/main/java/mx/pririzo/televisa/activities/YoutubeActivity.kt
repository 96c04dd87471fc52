package mx.pririzo.televisa.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView

/** Plays the YouTube video whose code comes in the "code" extra, in YouTube's embed player. */
class YoutubeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.loadUrl("https://www.youtube.com/embed/" + intent.getStringExtra("code") + "?autoplay=1")
        setContentView(webView)
    }
}
