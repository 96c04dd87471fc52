/*
 * Builds a home screen with a tabbed pager of slides, a list of posts and a button that opens the
 * first stream in YoutubeActivity. Its data comes from three requests run one after another:
 * slides, then posts, then streams. Each step starts the next from both its success and its error
 * listener, so the chain always reaches the stream step. The inherited canSwitch flag is cleared
 * when the chain starts and set again only when the stream step ends. The slide and post lists are
 * shared by reference with their adapters, so each is cleared and refilled in place and then
 * followed by notifyDataSetChanged.
 */
package mx.pririzo.televisa.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_home.view.*

import mx.pririzo.televisa.R
import mx.pririzo.televisa.activities.YoutubeActivity
import mx.pririzo.televisa.api.ApiClient
import mx.pririzo.televisa.extensions.initMToolbar
import mx.pririzo.televisa.extensions.inflate
import mx.pririzo.televisa.extensions.toast
import mx.pririzo.televisa.models.ApiResponse
import mx.pririzo.televisa.models.Post
import mx.pririzo.televisa.models.Slide
import mx.pririzo.televisa.models.Stream

class HomeFragment : FragmentHelper() {

    /**
     * Fields outlive the view, so a view recreated for the same fragment instance reuses the
     * loaded lists instead of fetching again.
     */
    private var alreadyInitialized = false

    private lateinit var mFragmentAdapter: FragmentAdapter
    /**
     * Handed to FragmentAdapter by reference in onViewCreated and never reassigned, so filling it
     * here is what the pager shows.
     */
    private var mFragments = ArrayList<SlideFragment>()

    private var mPost = ArrayList<Post>()
    /**
     * Wraps mPost by reference; getPost refills that same list.
     */
    private var mPostAdapter = PostAdapter(mPost)

    /**
     * Only the first element is read, by the streaming button.
     */
    private var streams: ArrayList<Stream> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new adapter over the existing mFragments is made for each new view, and it must exist
        // before initViews assigns it to the pager.
        mFragmentAdapter = FragmentAdapter(childFragmentManager, mFragments)

        initViews()

        if (!alreadyInitialized) {
            getSlides()
            alreadyInitialized = true
        }
    }

    private fun initViews() {
        (activity as AppCompatActivity).setSupportActionBar(requireView().toolbar.initMToolbar())

        requireView().vpMainNewsFHome.adapter = mFragmentAdapter
        requireView().tlMainNewsFHome.setupWithViewPager(requireView().vpMainNewsFHome)
        resize(requireView().vpMainNewsFHome)

        // Swipe to Refresh
        requireView().srlFHome.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                getSlides()
            }
        })

        requireView().ivOpenStreamingFHome.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // A tap before streams have loaded, or after an empty result, does nothing.
                if (streams.isNotEmpty()) {
                    val i = Intent(activity, YoutubeActivity::class.java)
                    i.putExtra("code", streams[0].code)
                    activity!!.startActivity(i)
                }
            }
        })

        requireView().rvTodayFHome.let {
            // Vertical scrolling is turned off for this list itself.
            it.layoutManager = NoScrollLayoutManager(it.context)
            it.adapter = mPostAdapter
        }
    }

    /**
     * Stores the slide under the "slide" argument key and returns the same fragment instance, so
     * callers can build and add a page in one expression.
     */
    private fun addSlide(fragment: SlideFragment, slide: Slide): SlideFragment {
        val data = Bundle()
        data.putSerializable("slide", slide)
        fragment.arguments = data
        return fragment
    }

    // Shrinks the pager to three quarters of its measured height before the first draw
    private fun resize(pager: ViewPager) {
        pager.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {

            override fun onPreDraw(): Boolean {
                // Removes itself first so the height is changed only once, not before every later
                // draw.
                pager.viewTreeObserver.removeOnPreDrawListener(this)
                // Integer division keeps three quarters rounded up: a height of 802 gives 802 -
                // 200 = 602.
                pager.layoutParams.height = pager.height - pager.height / 4
                pager.requestLayout()
                pager.invalidate()
                return true
            }
        })
    }

    private fun getSlides() {
        // Cleared for the whole chain. It is set back to true only at the end of getStreamings(),
        // on success or error, because every step moves on to the next one either way.
        canSwitch = false

        val apiClient = ApiClient.getInstance(context)
        val url = "https://backend.example/api/v1/slides"

        val responseListener = object : Response.Listener<ApiResponse> {
            override fun onResponse(res: ApiResponse) {
                // Replaces all pages; with getItemPosition returning POSITION_NONE,
                // notifyDataSetChanged makes the pager rebuild every page from this list.
                mFragments.clear()
                // The double-bang throws if the response has no data or no slides.
                for (slide in res.data!!.slides!!) {
                    mFragments.add(addSlide(SlideFragment(), slide))
                }

                mFragmentAdapter.notifyDataSetChanged()
                getPost()
            }
        }

        val errorListener = object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError) {
                context?.toast(e.message)
                getPost()
            }
        }

        // The last argument is false during a pull-to-refresh and true otherwise; requireView is
        // used here because getSlides runs only while a view exists.
        val gsonReq = ApiClient.GsonRequest(url, ApiResponse::class.java, Request.Method.GET, null, responseListener, errorListener, !requireView().srlFHome.isRefreshing)
        apiClient.addToRequestQueue(gsonReq)
    }

    private fun getPost() {
        val apiClient = ApiClient.getInstance(context)
        val url = "https://backend.example/api/v1/blog"

        val responseListener = object : Response.Listener<ApiResponse> {
            override fun onResponse(res: ApiResponse) {
                mPost.clear()
                // The double-bang throws if the response has no data or no posts, and then the
                // chain stops before getStreamings.
                mPost.addAll(res.data!!.posts!!)
                mPostAdapter.notifyDataSetChanged()

                // The spinner stops once posts arrive. getStreamings() clears it again so the error
                // path is covered too.
                view?.srlFHome?.isRefreshing = false

                getStreamings()
            }
        }

        val errorListener = object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError) {
                view?.srlFHome?.isRefreshing = false
                context?.toast(e.message)
                getStreamings()
            }
        }

        // Unlike getSlides, this runs from a callback, so the view may be gone; then the check
        // yields null != true, which is true.
        val gsonReq = ApiClient.GsonRequest(url, ApiResponse::class.java, Request.Method.GET, null, responseListener, errorListener, view?.srlFHome?.isRefreshing != true)
        apiClient.addToRequestQueue(gsonReq)
    }

    private fun getStreamings() {
        val apiClient = ApiClient.getInstance(context)
        val url = "https://backend.example/api/v1/streamings"

        val responseListener = object : Response.Listener<ApiResponse> {
            override fun onResponse(res: ApiResponse) {
                // The old streams are dropped before the new ones are added, so the button always
                // uses the latest first entry.
                streams.clear()
                streams.addAll(res.data!!.streams!!)

                view?.srlFHome?.isRefreshing = false
                canSwitch = true
            }
        }

        val errorListener = object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError) {
                context?.toast(e.message)
                view?.srlFHome?.isRefreshing = false
                canSwitch = true
            }
        }

        val gsonReq = ApiClient.GsonRequest(url, ApiResponse::class.java, Request.Method.GET, null, responseListener, errorListener, view?.srlFHome?.isRefreshing != true)
        apiClient.addToRequestQueue(gsonReq)
    }

    /**
     * Returns the stored fragment instances as they are, so the arguments set by addSlide reach
     * each page.
     */
    class FragmentAdapter(fm: FragmentManager, private val mFragments: ArrayList<SlideFragment>) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return mFragments[position]
        }

        override fun getCount(): Int {
            return mFragments.size
        }

        override fun getItemPosition(`object`: Any): Int {
            // Reports every page as changed, which is needed for a refreshed slide list to replace
            // the old pages.
            return POSITION_NONE
        }
    }

    class PostAdapter(private var post: ArrayList<Post>) : RecyclerView.Adapter<PostAdapter.PostViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
            return PostViewHolder(parent.inflate(R.layout.item_program))
        }

        override fun getItemCount(): Int {
            return post.size
        }

        override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
            // This local shadows the field; the click listener below reads the field again at
            // click time, using the position captured when bound.
            val post = post[position]
            holder.bindTvShow(post)

            holder.itemView.setOnClickListener {
                itemClick(holder.itemView.context, this.post[position])
            }
        }

        private fun itemClick(context: Context, post: Post) {
            if (post.link != null && post.link.isNotEmpty() && (post.link.indexOf("http://") == 0 || post.link.indexOf("https://") == 0)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(post.link))
                context.startActivity(intent)
            }
        }

        /**
         * Looks up its child views by id on each bind rather than caching them.
         */
        class PostViewHolder(view: View?) : RecyclerView.ViewHolder(view) {

            fun bindTvShow(post: Post) {
                val view = itemView
                Picasso.get().load(post.image).into(view.findViewById<RoundedImageView>(R.id.rivItemProgram))
                view.findViewById<TextView>(R.id.tvTitleItemProgram).text = post.title
                // The date line is always hidden for posts.
                view.findViewById<TextView>(R.id.tvDateItemProgram).visibility = View.GONE
                view.findViewById<TextView>(R.id.tvDescriptionItemProgram).text = post.description
            }
        }
    }

    class NoScrollLayoutManager(context: Context) : LinearLayoutManager(context) {

        /**
         * Returning false stops the RecyclerView from scrolling vertically by itself.
         */
        override fun canScrollVertically(): Boolean {
            return false
        }
    }
}
