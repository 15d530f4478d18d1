/*
 * Shows one gallery item, an image or a video, from a Uri and a MIME type passed in through
 * newInstance arguments. onCreate copies the arguments into fields, and onActivityCreated calls
 * setupView, which loads a still into the zoomable image view with Glide or PreviewVideoLoader and
 * shows a play button for videos. Tapping play runs openVideo, which swaps in the VideoView and,
 * on a playback error or a zero duration, offers an outside player through openVideoIntent.
 * Completion, a cancelled chooser, a dialog action or the page being hidden all run closeVideo to
 * bring the still back, and view teardown stops playback and clears the listeners.
 */
package com.privilix.privilix.ui.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.MediaController
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.helpers.FileHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.ui.dialogs.InfoMainDialog
import com.privilix.privilix.utils.PreviewVideoLoader
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase
import kotlinx.android.synthetic.main.fragment_gallery_view.view.*
import java.io.File

class GalleryViewFragment : Fragment(), View.OnClickListener, MediaPlayer.OnCompletionListener, IContract.IMessage {

    /**
     * Both fields stay null unless both arguments are present; setupView and openVideo read them
     * without any other source.
     */
    private var contentUri : Uri? = null
    private var contentType : String? = null
    /**
     * Set only by setupView for video types; changePage stops playback only when this is true.
     */
    private var video: Boolean = false

    override fun onCreate(bundle:Bundle?) {
        super.onCreate(bundle)

        arguments?.let {
            val parcelable = it.getParcelable<Parcelable>(EXTRA_CONTENT_URI)
            val type = it.getString(EXTRA_CONTENT_TYPE)

            // Both extras must be non-null; if either is missing, neither field is assigned.
            if (parcelable != null && type != null) {
                contentUri = parcelable as Uri
                contentType = type
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState: Bundle?):View? {
        // With attachToRoot true, the returned view is the new LinearLayout wrapping the layout,
        // and the synthetic lookups on requireView() find the children inside it.
        return inflater.inflate(R.layout.fragment_gallery_view,  LinearLayout(requireActivity()), true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // setupView needs both the created view and an activity, so it runs here rather than in
        // onCreate.
        setupView()
    }

    @SuppressLint("CheckResult")
    private fun setupView() {
        requireView().imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN)

        requireView().progressBar.visibility = View.VISIBLE
        val options = Utils.getGlideOptionsFitCenter(false, false)

        // Any type containing "video", e.g. "video/mp4", takes this branch; every other type is
        // loaded as an image. The !! throws if the arguments never set contentType.
        if (contentType!!.contains("video")) {
            // With no error or placeholder drawable, a failed frame load leaves the image view
            // empty.
            options.error(null)
            options.placeholder(null)

            video = true

            requireView().iv_play.visibility = View.VISIBLE
            requireView().progressBar.visibility = View.GONE

            if (contentUri.toString().startsWith("file")) {

                val file = File(contentUri.toString().substring(6))

                if (file.exists()) {
                    Glide.with(requireView().imageView.context)
                            .load(Uri.fromFile(file))
                            .apply(options)
                            .into(object : SimpleTarget<Drawable>() {
                                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                    // Glide can deliver after the view is destroyed; returning
                                    // here avoids touching a view that no longer exists.
                                    val v = this@GalleryViewFragment.view ?: return
                                    v.imageView.setImageDrawable(resource.current)
                                    v.progressBar.visibility = View.GONE
                                }
                            })
                } else {
                    // When the local file is missing or the uri is remote, PreviewVideoLoader gets
                    // the uri string and the image, progress and play views to update itself.
                    PreviewVideoLoader.loadFrameFromVideo(
                            contentUri.toString(),
                            requireView().imageView,
                            requireView().progressBar,
                            requireView().iv_play,
                            true,
                            R.drawable.balloon_bg_image_client
                    )
                }
            } else {
                PreviewVideoLoader.loadFrameFromVideo(
                        contentUri.toString(),
                        requireView().imageView,
                        requireView().progressBar,
                        requireView().iv_play,
                        true,
                        R.drawable.balloon_bg_image_client
                )
            }

            // The play button gets a listener only for videos, so onClick always means start
            // playback.
            requireView().iv_play.setOnClickListener(this)
        } else {
            // Images show balloon_user_media while loading and on failure.
            options.error(R.drawable.balloon_user_media)
            options.placeholder(R.drawable.balloon_user_media)

            if (contentUri.toString().startsWith("file")) {

                val file = File(contentUri.toString().substring(6))

                if (file.exists()) {
                    Glide.with(requireView().imageView.context)
                            .load(file)
                            .apply(options)
                            .into(object : SimpleTarget<Drawable>() {
                                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                    val v = this@GalleryViewFragment.view ?: return
                                    v.imageView.setImageDrawable(resource.current)
                                    v.progressBar.visibility = View.GONE
                                }
                            })
                } else {
                    // When the file is not found, Glide loads the full uri string instead;
                    // onLoadFailed shows the error drawable and hides the spinner so it does not
                    // spin forever.
                    Glide.with(requireView().imageView.context)
                            .load(contentUri.toString())
                            .apply(options)
                            .into(object : SimpleTarget<Drawable>() {
                                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                    val v = this@GalleryViewFragment.view ?: return
                                    v.imageView.setImageDrawable(resource.current)
                                    v.progressBar.visibility = View.GONE
                                }

                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    val v = this@GalleryViewFragment.view ?: return
                                    v.imageView.setImageDrawable(errorDrawable)
                                    v.progressBar.visibility = View.GONE
                                }
                            })
                }
            } else {
                Glide.with(requireView().imageView.context)
                        .load(contentUri.toString())
                        .apply(options)
                        .into(object : SimpleTarget<Drawable>() {
                            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                val v = this@GalleryViewFragment.view ?: return
                                v.imageView.setImageDrawable(resource.current)
                                v.progressBar.visibility = View.GONE
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                val v = this@GalleryViewFragment.view ?: return
                                v.imageView.setImageDrawable(errorDrawable)
                                v.progressBar.visibility = View.GONE
                            }
                        })
            }
        }
    }

    /**
     * Hides the still and the play button and shows the spinner, then picks a source: an existing
     * local file by path, otherwise the uri only when the network is up, else a dialog whose OK
     * runs closeVideo.
     */
    private fun openVideo() {
        requireView().videoView.visibility = View.VISIBLE
        requireView().imageView.visibility = View.GONE
        requireView().iv_play.visibility = View.GONE
        requireView().progressBar.visibility = View.VISIBLE

        // The controller is anchored to and drives the VideoView, giving play, pause and seek
        // controls over it.
        val controller = MediaController(requireActivity())
        controller.setAnchorView(requireView().videoView)
        controller.setMediaPlayer(requireView().videoView)
        requireView().videoView.setMediaController(controller)

        if (contentUri.toString().startsWith("file")) {
            val file = File(contentUri.toString().substring(6))
            if (file.exists()) {
                // Uses the same six-character-stripped path that was checked with exists().
                requireView().videoView.setVideoPath(contentUri.toString().substring(6))
            } else {
                if (NetworkHelper.isNetworkAvailable(requireView().videoView.context)) {
                    requireView().videoView.setVideoURI(Uri.parse(contentUri.toString()))
                } else {
                    val infoMainDialog = InfoMainDialog(requireActivity())
                    infoMainDialog.setMessage(getString(R.string.dialog_error_loading_video))
                    infoMainDialog.setPositiveButton(getString(R.string.dialog_ok), object : InfoMainDialog.OnActionsClickListener {
                        override fun onActionClick(dialog: InfoMainDialog) {
                            closeVideo()
                        }
                    })
                    infoMainDialog.show()
                }
            }
        } else {
            if (NetworkHelper.isNetworkAvailable(requireView().videoView.context)) {
                requireView().videoView.setVideoURI(Uri.parse(contentUri.toString()))
            } else {
                val infoMainDialog = InfoMainDialog(requireActivity())
                infoMainDialog.setMessage(getString(R.string.dialog_error_loading_video))
                infoMainDialog.setPositiveButton(getString(R.string.dialog_ok), object : InfoMainDialog.OnActionsClickListener {
                    override fun onActionClick(dialog: InfoMainDialog) {
                        closeVideo()
                    }
                })
                infoMainDialog.show()
            }
        }

        // Natural end of playback reaches onCompletion, which restores the still.
        requireView().videoView.setOnCompletionListener(this)

        // Once prepared, the controller's first child is tinted and the spinner hidden; a duration
        // of 0 is taken as unplayable and hands off to openVideoIntent.
        requireView().videoView.setOnPreparedListener { _ ->
            if (controller.childCount > 0 && context != null) {
                val view = controller.getChildAt(0)
                view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.video_controller_color))
            }
            requireView().progressBar.visibility = View.GONE
            if (requireView().videoView.duration == 0) openVideoIntent()
        }

        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // does not call onCompletion.
        requireView().videoView.setOnErrorListener { _, _, _ ->
            openVideoIntent()
            true
        }
        // VideoView holds the start request until the media is prepared, so calling it right after
        // setting the source is allowed.
        requireView().videoView.start()
        requireView().iv_play.visibility = View.GONE
    }

    /**
     * Builds an ACTION_VIEW intent typed by the file extension and, only if some installed
     * activity can take it, asks the user: yes opens a chooser with request code 100, no restores
     * the still. If nothing resolves, no dialog is shown.
     */
    private fun openVideoIntent() {
        try {
            // Returns quietly when the fragment is no longer attached to an activity.
            val activity: Activity = activity ?: return;
            val extension = FileHelper.fileExt(contentUri.toString())
            // For an unknown extension this is null, and the intent then carries the uri with no
            // type.
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(contentUri, mimeType)

            val packageManager = activity.packageManager
            if (packageManager != null && intent.resolveActivity(packageManager) != null) {
                val infoMainDialog = InfoMainDialog(activity)
                infoMainDialog.setMessage(getString(R.string.dialog_error_loading_video_open_in_other_app))
                infoMainDialog.setPositiveButton(getString(R.string.dialog_yes), object : InfoMainDialog.OnActionsClickListener {
                    override fun onActionClick(dialog: InfoMainDialog) {
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose)), 100)
                    }
                })
                infoMainDialog.setNegativeButton(getString(R.string.dialog_no), object : InfoMainDialog.OnActionsClickListener {
                    override fun onActionClick(dialog: InfoMainDialog) {
                        closeVideo()
                    }
                })
                infoMainDialog.show()
            }

        } catch (ex: Exception) {
            // Any failure while building or showing the dialog is only printed, and the current
            // view state stays as it is.
            ex.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any cancelled result restores the still, whatever the request code; other results leave
        // the views as they are.
        if (resultCode == Activity.RESULT_CANCELED) closeVideo()
    }

    override fun onClick(v: View) {
        requireView().iv_play.visibility = View.GONE
        openVideo()
    }

    override fun onCompletion(mp: MediaPlayer) {
        closeVideo()
    }

    /**
     * Only changes visibility; it does not stop playback, so changePage stops the VideoView itself
     * before calling it.
     */
    private fun closeVideo() {
        requireView().videoView.visibility = View.GONE
        requireView().imageView.visibility = View.VISIBLE
        requireView().iv_play.visibility = View.VISIBLE
        requireView().progressBar.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // the fragment's view may already be gone at this point
        val videoView = view?.videoView
        if (videoView != null) {
            videoView.apply {
                stopPlayback()
                setOnPreparedListener(null)
                setOnErrorListener(null)
            }
        }
    }

    override fun onDestroyView() {
        // Stops playback and drops the prepared and error listeners before the view goes, so a
        // late callback cannot reach requireView() on a destroyed view.
        view?.videoView?.apply {
            stopPlayback()
            setOnPreparedListener(null)
            setOnErrorListener(null)
        }
        super.onDestroyView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Visibility hints can arrive before the fragment is attached; in that case nothing is
        // touched.
        if (activity == null) return

        // When a pager moves away from this page, a playing video is stopped and the still comes
        // back.
        if (!isVisibleToUser) changePage()
    }

    private fun changePage() {
        if (video) {
            requireView().videoView.stopPlayback()
            closeVideo()
        }
    }

    companion object {

        private const val EXTRA_CONTENT_URI = "content_uri"
        private const val EXTRA_CONTENT_TYPE = "content_type"

        /**
         * Both values go into the arguments bundle so they survive recreation and are read back in
         * onCreate; a null uri or type leaves both fields unset there.
         */
        fun newInstance(uri: Uri?, contentType: String?): GalleryViewFragment {

            return GalleryViewFragment().apply {
                arguments = Bundle().apply { this.putParcelable(EXTRA_CONTENT_URI, uri)
                    this.putString(EXTRA_CONTENT_TYPE, contentType)
                }
            }
        }
    }
}
