/*
 * Drives MainActivity end to end under Robolectric against the local HTTP backend that AppHost
 * starts, reading views through Kotlin synthetic ids. Each test launches a fresh activity on its
 * first use of activity. It then waits with loaded() until the shown screen's canSwitch is true
 * again, because loading finishes only when Volley replies reach the main looper. The counts of
 * two in the checks match the backend's content: two slides, two posts and two schedules.
 */
package mx.pririzo.televisa

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage

import kotlinx.android.synthetic.main.dialog_add_category.*
import kotlinx.android.synthetic.main.fragment_home.view.*
import kotlinx.android.synthetic.main.fragment_programs.view.*
import kotlinx.android.synthetic.main.fragment_slide.view.*
import kotlinx.android.synthetic.main.item_program.view.*

import mx.pririzo.televisa.activities.MainActivity
import mx.pririzo.televisa.activities.YoutubeActivity
import mx.pririzo.televisa.fragments.HomeFragment
import mx.pririzo.televisa.fragments.ProgramsFragment
import mx.pririzo.televisa.fragments.SlideFragment
import mx.pririzo.televisa.notifications.MyFirebaseService
import mx.pririzo.televisa.notifications.PushService

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** One test a job, driving the app against the backend stand-in as a user and the host do. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * Lazy, so the token and notification tests never launch the activity.
     */
    private val activity by lazy { AppHost.launch() }
    private val screen by lazy { activity.window.decorView }

    /**
     * Polls rather than idling once, because replies arrive from Volley's threads over time.
     */
    private fun loaded() = AppHost.idleUntil { activity.shown().canSwitch }

    private fun openPrograms() {
        loaded()
        activity.select(R.id.navigation_programs)
        assertTrue(activity.shown() is ProgramsFragment)
        assertEquals(View.VISIBLE, screen.pbFPrograms.visibility)
        // Waits both for the load to end and for the list to hold its two schedule rows.
        AppHost.idleUntil { activity.shown().canSwitch && screen.rvProgramsFPrograms.childCount == 2 }
    }

    private fun subscribeToSecondProgram() = screen.rvProgramsFPrograms.getChildAt(1).let {
        it.performClick()
        // Confirms the dialog that the row tap opened, and returns it so callers can watch whether
        // it closes.
        ShadowDialog.getLatestDialog().apply { btnOKDialogAddCategory.performClick() }
    }

    @Test
    fun opensOnHomeAndSwitchesToProgramsOnlyOnceHomeHasLoaded() {
        val home = activity.shown() as HomeFragment
        loaded()
        val slides = home.childFragmentManager.fragments
        // Starts a refresh so home is loading again, with canSwitch false; the switch right after
        // must be refused and home must stay shown.
        AppHost.pull(screen.srlFHome)
        activity.select(R.id.navigation_programs)
        assertSame(home, activity.shown())
        openPrograms()

        activity.select(R.id.navigation_home)
        assertTrue(home.isVisible && screen.rvTodayFHome.childCount == 2)
        // After the refresh, exactly two child fragments exist that were not there after the first
        // load, one per slide.
        assertEquals(2, (home.childFragmentManager.fragments - slides).size)
    }

    @Test
    fun showsEachSlideWithItsOwnTagColourAndOpensItsLink() {
        loaded()
        // view!! holds because home has loaded and is shown, so each SlideFragment has its view.
        val slides = activity.shown().childFragmentManager.fragments.filterIsInstance<SlideFragment>().map { it.view!! }
        assertEquals(
            listOf("Noticias" to Color.parseColor("#C62828"), "Deportes" to Color.parseColor("#2E7D32")),
            slides.map { it.tvTagFSlide.text.toString() to (it.tvTagFSlide.background as GradientDrawable).color!!.defaultColor }
        )
        assertEquals("La gran final", slides[1].tvPrimaryTextFSlide.text.toString())

        slides[1].ivImageFSlide.performClick()
        // nextStartedActivity removes the recorded intent as it returns it, so each check reads
        // only the launch its own click made.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://backend.example/deportes/final"), opened.data)
    }

    @Test
    fun showsPostsAndOpensOnlyAPostWithALink() {
        loaded()
        val posts = screen.rvTodayFHome
        AppHost.idleUntil { posts.childCount == 2 }
        assertEquals("Detrás de cámaras", posts.getChildAt(1).tvTitleItemProgram.text.toString())
        // A post row hides its date label with GONE, which also frees its space.
        assertEquals(View.GONE, posts.getChildAt(0).tvDateItemProgram.visibility)

        posts.getChildAt(0).performClick()
        assertEquals(Uri.parse("https://backend.example/blog/estreno"), shadowOf(activity).nextStartedActivity.data)
        posts.getChildAt(1).performClick()
        // Null: tapping the post without a link starts nothing, and the earlier launch was already
        // consumed.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun liveButtonPlaysTheFirstStream() {
        loaded()
        screen.ivOpenStreamingFHome.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(YoutubeActivity::class.java.name, opened.component!!.className)

        // The intent captured from the click is fed into a real YoutubeActivity to check the URL
        // it loads.
        val player = Robolectric.buildActivity(YoutubeActivity::class.java, opened).setup().get()
        // YoutubeActivity sets a bare WebView as its content, so the WebView is the first child of
        // android.R.id.content.
        val webView = player.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // startsWith, because the autoplay query follows the code in the URL.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://www.youtube.com/embed/jNQXAC9IVRw"))
    }

    @Test
    fun refreshReloadsTheWholeChainAndEachFailedStepToasts() {
        loaded()
        // With every call answered by a 404, the refresh must still end: canSwitch drops while it
        // runs, and loaded() waits for it to rise.
        AppHost.withBackendRefusing {
            AppHost.pull(screen.srlFHome)
            assertFalse(activity.shown().canSwitch)
            loaded()
        }
        // Three toasts, one for each failed step of the reload chain.
        assertEquals(3, ShadowToast.shownToastCount())
        assertFalse(screen.srlFHome.isRefreshing)

        // Rotating mid-refresh recreates the activity, and the old screen must still finish its
        // load rather than stay stuck with canSwitch false.
        activity.rotateWhileRefreshing(screen.srlFHome)
    }

    @Test
    fun showsTheSchedulesWithTheirStartTimes() {
        openPrograms()
        // The programs progress bar ends INVISIBLE, keeping its space, unlike a post's GONE date
        // label.
        assertEquals(View.INVISIBLE, screen.pbFPrograms.visibility)
        val items = screen.rvProgramsFPrograms
        // Each row shows its schedule's start time as hours and minutes, such as 06:00 and 21:30.
        assertEquals(listOf("06:00", "21:30"), (0..1).map { items.getChildAt(it).tvDateItemProgram.text.toString() })
        assertEquals("La gran final", items.getChildAt(1).tvTitleItemProgram.text.toString())

        activity.rotateWhileRefreshing(screen.srlFPrograms)
    }

    @Test
    fun subscribingSendsTheDeviceIdAndClosesTheDialog() {
        openPrograms()
        val dialog = subscribeToSecondProgram()
        AppHost.idleUntil { !dialog.isShowing }
        // The backend prints each subscription it keeps. Program 12 is the second schedule's
        // program, and the ANDROID_ID seeded by AppHost arrives as device_id.
        AppHost.idleUntil { AppHost.backendOutput.any { it.endsWith("subscription program 12 device ${AppHost.DEVICE_ID} subscribed true") } }
    }

    @Test
    fun aRefusedSubscriptionToastsAndKeepsTheDialog() {
        openPrograms()
        AppHost.withBackendRefusing {
            val dialog = subscribeToSecondProgram()
            // A refused call reaches the error listener: one toast appears and the dialog stays
            // open.
            AppHost.idleUntil { ShadowToast.shownToastCount() == 1 }
            assertTrue(dialog.isShowing)
        }
    }

    @Test
    fun aRefreshedTokenReachesTheBackendWithTheDeviceId() {
        AppHost.start()
        // Issued first, so the new token can be read when onTokenRefresh runs.
        FirebaseInstanceId.getInstance().issueToken("token-42")
        Robolectric.setupService(MyFirebaseService::class.java).onTokenRefresh()
        // The backend prints the token, device and os fields it received, so this line proves all
        // three arrived.
        AppHost.idleUntil { AppHost.backendOutput.any { it.endsWith("token token-42 device ${AppHost.DEVICE_ID} os Android") } }
    }

    @Test
    fun aMessageShowsANotificationThatOpensTheAppAndANullOneShowsNone() {
        val service = Robolectric.setupService(PushService::class.java)
        service.onMessageReceived(RemoteMessage("Último minuto", "Sigue la final en vivo"))
        // A null message must post nothing; single() below fails if a second notification appears.
        service.onMessageReceived(null)

        val notification = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Último minuto", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sigue la final en vivo", notification.extras.getString(Notification.EXTRA_TEXT))
        // The content intent targets MainActivity, so tapping the notification opens the app.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
