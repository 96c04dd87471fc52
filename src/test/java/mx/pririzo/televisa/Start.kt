/*
 * Walks the app once as a user would and prints what each screen shows, for a person to read
 * rather than to assert on. It shows home after its load, the live button's target and code, and
 * the programs list. It then subscribes to the first schedule through its dialog. texts renders
 * the visible view tree as indented lines and adds a tinted tag's colour in hex.
 */
package mx.pririzo.televisa

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import kotlinx.android.synthetic.main.dialog_add_category.*
import kotlinx.android.synthetic.main.fragment_home.view.*
import kotlinx.android.synthetic.main.fragment_programs.view.*

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start (see README), not a test. */
@RunWith(RobolectricTestRunner::class)
class Start {

    /** The shown texts of a view, with the colour of a tinted tag. */
    private fun texts(view: View): String = when {
        // A view that is not VISIBLE prints nothing, and neither does anything under it.
        view.visibility != View.VISIBLE -> ""
        view is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> "  " + view.text +
            ((view.background as? GradientDrawable)?.color?.let { " [#%06X]".format(it.defaultColor and 0xFFFFFF) } ?: "") + "\n"
        else -> ""
    }

    @Test
    fun start() {
        val activity = AppHost.launch()
        val screen = activity.window.decorView

        AppHost.idleUntil { activity.shown().canSwitch }
        println("Home screen:\n" + texts(screen))
        screen.ivOpenStreamingFHome.performClick()
        val live = shadowOf(activity).nextStartedActivity
        println("Live opens ${live.component!!.shortClassName} with code ${live.getStringExtra("code")}")

        activity.select(R.id.navigation_programs)
        AppHost.idleUntil { activity.shown().canSwitch }
        println("Programs screen:\n" + texts(screen))
        screen.rvProgramsFPrograms.getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        println("Tapped the first schedule; OK:")
        dialog.btnOKDialogAddCategory.performClick()
        // Waits for the subscribe reply to close the dialog before the last line is printed.
        AppHost.idleUntil { !dialog.isShowing }
        println("The dialog closed.")
    }
}
