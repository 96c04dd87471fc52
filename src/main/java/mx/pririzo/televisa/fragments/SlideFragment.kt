/*
 * Shows one slide taken from the "slide" argument: its image, title, description and a category
 * tag tinted with the category colour. Tapping the image opens the slide's link in an external
 * viewer, but only when that link is a web address.
 */
package mx.pririzo.televisa.fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_slide.*

import mx.pririzo.televisa.R
import mx.pririzo.televisa.models.Slide

class SlideFragment : Fragment() {

    /**
     * Assigned from the arguments in initViews, and the image click handler reads it, so the
     * fragment needs a "slide" argument.
     */
    private lateinit var slide: Slide

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_slide, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    private fun initViews() {
        // get slide object
        arguments?.let {
            // get slide object from arguments
            slide = it.getSerializable("slide") as Slide

            // set slide data into views
            Picasso.get().load(slide.image).into(ivImageFSlide)
            tvPrimaryTextFSlide.text = slide.title
            tvSecondaryTextFSlide.text = slide.description
            tvTagFSlide.text = slide.category!!.title
            // Calling mutate gives this tag its own drawable state, so tinting it does not
            // recolour other views that use round_rectangle; Color.parseColor expects a colour
            // string such as "#RRGGBB".
            tvTagFSlide.setBackgroundResource(R.drawable.round_rectangle)
            (tvTagFSlide.background.mutate() as GradientDrawable).setColor(
                Color.parseColor(slide.category!!.color)
            )
        }

        ivImageFSlide.setOnClickListener {

            val link = slide.link
            if (link != null && link.isNotEmpty()
                && (link.indexOf("http://") == 0 || link.indexOf("https://") == 0)
            ) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                context!!.startActivity(intent)
            }

        }
    }
}
