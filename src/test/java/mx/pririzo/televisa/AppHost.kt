package mx.pririzo.televisa

import android.os.Looper
import android.provider.Settings
import android.support.v4.widget.SwipeRefreshLayout

import com.squareup.picasso.PicassoProvider

import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.android.synthetic.main.activity_main.*

import mx.pririzo.televisa.activities.MainActivity
import mx.pririzo.televisa.fragments.FragmentHelper

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The screen that MainActivity shows. */
fun MainActivity.shown() = supportFragmentManager.fragments.single { !it.isHidden } as FragmentHelper

/** Taps a bottom navigation item. */
fun MainActivity.select(item: Int) {
    bnvMain.selectedItemId = item
    supportFragmentManager.executePendingTransactions()
}

/** Pulls to refresh, rotates, and waits until the screen shown before ends its load. */
fun MainActivity.rotateWhileRefreshing(layout: SwipeRefreshLayout) {
    val shown = shown()
    AppHost.pull(layout)
    recreate()
    AppHost.idleUntil { shown.canSwitch }
}

/** The host's side of the app under Robolectric, for the tests and the start. */
object AppHost {

    const val DEVICE_ID = "device-1"

    /** What the backend stand-in has printed. */
    val backendOutput: MutableList<String> = CopyOnWriteArrayList()

    /** Starts the backend stand-in once, points backend.url at it, and readies the device. */
    fun start() {
        if (System.getProperty("backend.url") == null) {
            val port = ServerSocket(0).use { it.localPort }
            val backend = ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/backend/Backend.java", "stubs/backend/content", "$port").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { backend.destroy() })
            val output = backend.inputStream.bufferedReader()
            println(output.readLine())
            Thread { output.forEachLine { println(it); backendOutput.add(it) } }.apply { isDaemon = true }.start()
            System.setProperty("backend.url", "http://127.0.0.1:$port")
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    fun launch(): MainActivity {
        start()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper, where Volley answers, until done() holds, then lets the layout settle. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Pulls the layout down as a user's swipe does. */
    fun pull(layout: SwipeRefreshLayout) {
        layout.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Runs block while the backend answers every call with 404. */
    fun withBackendRefusing(block: () -> Unit) {
        val url = System.getProperty("backend.url")
        System.setProperty("backend.url", "$url/refused")
        try {
            block()
        } finally {
            System.setProperty("backend.url", url)
        }
    }
}
