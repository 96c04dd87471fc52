/*
 * Shows a list of program schedules loaded from the backend and lets the user subscribe to a
 * program from a dialog. getSchedules runs once on first view creation and again on each
 * pull-to-refresh. Its success callback refills the mSchedules list, which the adapter holds by
 * reference, and then notifies the adapter. Tapping a row opens a dialog whose OK button posts a
 * subscribe request carrying the device id, and the dialog closes once that request succeeds.
 */
package mx.pririzo.televisa.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.volley.Request
import com.android.volley.Response
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.dialog_add_category.*
import kotlinx.android.synthetic.main.fragment_programs.*
import kotlinx.android.synthetic.main.item_program.view.*

import mx.pririzo.televisa.R
import mx.pririzo.televisa.api.ApiClient
import mx.pririzo.televisa.extensions.deviceId
import mx.pririzo.televisa.extensions.inflate
import mx.pririzo.televisa.extensions.initMToolbar
import mx.pririzo.televisa.extensions.toast
import mx.pririzo.televisa.models.ApiResponse
import mx.pririzo.televisa.models.Schedule

class ProgramsFragment : FragmentHelper() {

    /**
     * The adapter receives this same list instance, so it must be changed in place with clear and
     * addAll; reassigning the field would leave the adapter showing the old list.
     */
    private var mSchedules: ArrayList<Schedule> = arrayListOf()
    /**
     * Created with the fragment rather than with the view, so when the view is recreated the
     * RecyclerView is reattached to an adapter that still holds the last loaded schedules.
     */
    private var mScheduleAdapter: ScheduleAdapter = ScheduleAdapter(mSchedules)
    /**
     * Kept for as long as the fragment instance lives, so the automatic first load and its loader
     * run only once; after that, loads come only from pull-to-refresh.
     */
    private var alreadyInitialized: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_programs, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    private fun initViews() {
        (activity as AppCompatActivity).setSupportActionBar(toolbar.initMToolbar())

        rvProgramsFPrograms.layoutManager = LinearLayoutManager(context)
        rvProgramsFPrograms.adapter = mScheduleAdapter

        // A refresh reloads without the full-screen loader, because the loader is made visible
        // only in the first-load branch below.
        srlFPrograms.setOnRefreshListener {
            getSchedules()
        }

        if (!alreadyInitialized) {
            // show loader
            pbFPrograms.setVisibility(View.VISIBLE)

            // get schedules for first time
            getSchedules()

            alreadyInitialized = true
        }
    }

    /**
     * Calls setCanSwitch(false) before the request, and both callbacks call setCanSwitch(true)
     * after hiding the swipe spinner and the loader. Those views are accessed with ?. because the
     * response may arrive after the view is destroyed.
     */
    private fun getSchedules() {

        setCanSwitch(false)

        ApiClient.getInstance(context).addToRequestQueue(
            ApiClient.GsonRequest(
                "https://backend.example/api/v1/programs/schedules",
                ApiResponse::class.java,
                Request.Method.GET,
                null,
                Response.Listener { response ->

                    // clear and set new schedules
                    mSchedules.clear()
                    // Clearing first and then adding means a refresh replaces the rows instead of
                    // duplicating them.
                    mSchedules.addAll(response.data!!.schedules!!)

                    // dataset changed
                    mScheduleAdapter.notifyDataSetChanged()

                    // turn refreshing off
                    srlFPrograms?.setRefreshing(false)

                    // hide loader
                    pbFPrograms?.setVisibility(View.INVISIBLE)

                    setCanSwitch(true)
                },
                Response.ErrorListener { error ->

                    // turn refreshing off
                    srlFPrograms?.setRefreshing(false)

                    // hide loader
                    pbFPrograms?.setVisibility(View.INVISIBLE)

                    // display error message
                    context?.toast(error.message)

                    setCanSwitch(true)
                },
                !srlFPrograms.isRefreshing
            )
        )
    }

    /**
     * Reads the shared list on every bind and every click, and handles the subscribe dialog and
     * request itself using the context of the clicked row's view.
     */
    class ScheduleAdapter(private var schedules: ArrayList<Schedule>) :
        RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder>() {

        override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
            val schedule = schedules[position]

            holder.bindTvShow(schedule)

            // The listener is set again on every bind, so a recycled row view opens the dialog for
            // the schedule it currently shows.
            holder.itemView.setOnClickListener {
                itemClick(holder.itemView.context, schedules[position])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
            return ScheduleViewHolder(parent.inflate(R.layout.item_program))
        }

        override fun getItemCount(): Int {
            return schedules.size
        }

        /**
         * The dialog wraps its content over a translucent primary-colour background. It stays open
         * until the subscribe request succeeds, so after an error toast the user can press OK
         * again.
         */
        private fun itemClick(context: Context, schedule: Schedule) {

            val dialog = Dialog(context)
            dialog.setContentView(R.layout.dialog_add_category)
            dialog.window.setBackgroundDrawableResource(R.color.colorPrimaryTransparent)
            dialog.window.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dialog.show()

            dialog.btnOKDialogAddCategory.setOnClickListener {
                subscribeToProgram(dialog, schedule)
            }
        }

        inner class ScheduleViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
            fun bindTvShow(schedule: Schedule) {
                // Picasso loads the program image asynchronously into the row's image view.
                Picasso.get().load(schedule.program!!.image).into(itemView.rivItemProgram)
                itemView.tvTitleItemProgram.text = schedule.program!!.title
                itemView.tvDateItemProgram.text = schedule.startsAt.prettyFormat()
                itemView.tvDescriptionItemProgram.text = schedule.program!!.description
            }
        }

        /**
         * Parses a 24-hour "HH:mm:ss" time and returns it as "HH:mm", so "14:30:00" becomes
         * "14:30". Null or unparsable input returns an empty string, because the exception is
         * caught and ignored.
         */
        fun String?.prettyFormat(): String {
            var returnValue: String = ""
            try {
                val inputFormat = java.text.SimpleDateFormat("HH:mm:ss")
                val outputFormat = java.text.SimpleDateFormat("HH:mm")

                val date = inputFormat.parse(this)
                returnValue = outputFormat.format(date)
            } catch (e: Exception) {/* do nothing */
            }

            return returnValue
        }

        /**
         * Sends device_id and subscribed=true as POST parameters in insertion order. The programId
         * fills the %1$s slot, so a programId of 42 gives a URL ending in /programs/42/subscribe.
         */
        private fun subscribeToProgram(dialog: Dialog, schedule: Schedule) {

            // request params
            val params = LinkedHashMap<String, String>()
            params["device_id"] = dialog.context.contentResolver.deviceId()
            params["subscribed"] = "true"

            // subscribe to selected program
            ApiClient.getInstance(dialog.context).addToRequestQueue(
                ApiClient.GsonRequest(
                    String.format(
                        "https://backend.example/api/v1/programs/%1\$s/subscribe",
                        schedule.programId
                    ),
                    ApiResponse::class.java,
                    Request.Method.POST,
                    params,
                    Response.Listener {
                        // The dialog is dismissed only on success.
                        dialog.dismiss()
                    },
                    Response.ErrorListener { error ->
                        // display error message
                        dialog.context.toast(error.message)
                    },
                    false
                )
            )
        }
    }
}
