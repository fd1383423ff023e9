/*
 * One page of an image preview. It shows a zoomable image, fetched through Root.http for http(s)
 * URIs or read through the content resolver for other URIs, and forwards single taps to the
 * hosting activity. Pages are built with newInstance, which stores the URI in the arguments.
 * resetView restores the default zoom once the view exists.
 */
package com.albevel.ia.comp.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.albevel.ia.R
import com.albevel.ia.app.Root
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase

// 图片预览的单页：可缩放的图片，单击切换全屏
class ImagePreviewItemFragment : Fragment() {
    private lateinit var image: ImageViewTouch

    companion object {
        private const val ARG_URI = "uri"

        /**
         * The URI travels in the arguments rather than a constructor, so it survives the system
         * recreating the fragment.
         */
        fun newInstance(uri: Uri): ImagePreviewItemFragment {
            val fragment = ImagePreviewItemFragment()
            fragment.arguments = Bundle().apply { putParcelable(ARG_URI, uri) }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_image_preview_item, container, false)
        image = view.findViewById(R.id.iv_image)
        image.displayType = ImageViewTouchBase.DisplayType.FIT_TO_SCREEN
        // The hosting activity must implement OnImagePreviewClickListener, or this cast fails on
        // the first tap.
        image.setSingleTapListener { (activity as OnImagePreviewClickListener).onClick() }
        val uri = requireArguments().getParcelable<Uri>(ARG_URI)!!
        if (uri.scheme == "http" || uri.scheme == "https") {
            // Width and height 0 ask Volley for no downscaling, and RGB_565 uses two bytes per
            // pixel. The empty error listener leaves the image blank on failure.
            Root.http(ImageRequest(uri.toString(), Response.Listener { image.setImageBitmap(it) },
                    0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, Response.ErrorListener { }))
        } else {
            // A null or unreadable stream, or any exception while decoding, leaves the image
            // blank.
            try {
                requireContext().contentResolver.openInputStream(uri)?.use { image.setImageBitmap(BitmapFactory.decodeStream(it)) }
            } catch (e: Exception) {
            }
        }
        return view
    }

    fun resetView() {
        // Calls made before onCreateView has set the image do nothing.
        if (::image.isInitialized) image.resetDisplay()
    }
}
