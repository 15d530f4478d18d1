/*
 * Lets the user pick photos from the device's albums and hands their file paths back to the
 * calling screen. AlbumCollection loads a cursor of albums into the grid through AlbumAdapter.
 * Tapping an album cross-fades to a MediaSelectionFragment shown in the container. Picks are held
 * in one SelectedItemCollection, which fragments reach through SelectionProvider and which the
 * preview screen can read or overwrite. Send, or Apply in the preview, ends with RESULT_OK and a
 * "selected_photo" string list. Storage permissions are requested on first start, and the albums
 * are reloaded once read access is granted.
 */
package com.privilix.privilix.ui.activities.chatMultiselect

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CursorAdapter
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.matisse.internal.entity.Album
import com.privilix.privilix.customView.matisse.internal.entity.Item
import com.privilix.privilix.customView.matisse.internal.entity.SelectionSpec
import com.privilix.privilix.customView.matisse.internal.model.AlbumCollection
import com.privilix.privilix.customView.matisse.internal.model.SelectedItemCollection
import com.privilix.privilix.customView.matisse.internal.ui.adapter.AlbumMediaAdapter
import com.privilix.privilix.customView.matisse.internal.utils.PathUtils
import com.privilix.privilix.customView.matisse.ui.AlbumPreviewActivity
import com.privilix.privilix.customView.matisse.ui.MediaSelectionFragment
import com.privilix.privilix.customView.pageIndicator.AnimatorListener
import com.privilix.privilix.interfaces.SelectionProvider
import com.privilix.privilix.ui.activities.BaseActivity

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_chat_multiselect_albums.*

import kotlin.math.roundToInt

/**
 * Two views share the screen: galleryGridView lists the albums and container holds the media grid
 * of one album. The grid's visibility being GONE is how back handling tells that an album is open.
 */
class ChatMultiselectAlbumsActivity : BaseActivity(),
    AdapterView.OnItemSelectedListener, AlbumCollection.AlbumCallbacks, AlbumMediaAdapter.CheckStateListener,
    AlbumMediaAdapter.OnMediaClickListener, AlbumMediaAdapter.OnPhotoCapture, SelectionProvider {

    companion object {
        /**
         * Both permissions are requested together from initViews. The answer comes back under
         * REQUEST_PERMISSION_KEY.
         */
        private val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        private const val REQUEST_PERMISSION_KEY: Int = 1
        /**
         * onActivityResult matches this code to recognise results coming back from
         * AlbumPreviewActivity.
         */
        private const val REQUEST_CODE_PREVIEW = 23
    }

    /**
     * Assigned in onCreate. onDestroy and onUpdate dereference it with !!, so they rely on
     * onCreate having run.
     */
    private var mSpec: SelectionSpec? = null
    private lateinit var actionBar: ActionBar
    private val mAlbumCollection = AlbumCollection()
    /**
     * Built when the activity is constructed, but its saved selection is only loaded by the
     * onCreate call in this activity's onCreate.
     */
    private val mSelectedCollection = SelectedItemCollection(this)
    private lateinit var mAlbumsAdapter: AlbumAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_chat_multiselect_albums)

        // Finishes the activity once the fragment back stack empties. Any other back stack change
        // pops one more entry at once.
        supportFragmentManager.addOnBackStackChangedListener(FragmentManager.OnBackStackChangedListener {
            if (supportFragmentManager != null) {
                if (supportFragmentManager.backStackEntryCount == 0) {
                    finish()
                } else {
                    supportFragmentManager.popBackStackImmediate()
                }
            }
        })

        mSpec = SelectionSpec.getInstance()
        // Turning capture off on the shared spec keeps the "all" album from gaining a capture
        // count in onItemSelected.
        mSpec?.capture = false
        // The selection is restored before the albums load, and the saved album position is
        // restored before loadAlbums. This way onAlbumLoad sees the previous currentSelection.
        mSelectedCollection.onCreate(savedInstanceState)
        mAlbumsAdapter = AlbumAdapter(this, null, false)
        mAlbumCollection.onCreate(this, this)
        mAlbumCollection.onRestoreInstanceState(savedInstanceState)
        mAlbumCollection.loadAlbums()
        initViews()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Albums are reloaded only if read access was granted, whatever happened to the write
        // permission.
        if (requestCode == REQUEST_PERMISSION_KEY &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mAlbumCollection.loadAlbums()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mSelectedCollection.onSaveInstanceState(outState)
        mAlbumCollection.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        mAlbumCollection.onDestroy()
        // The spec is shared and outlives this activity, so its listeners are cleared here to drop
        // references to this finished screen.
        mSpec!!.onCheckedListener = null
        mSpec!!.onSelectedListener = null
    }

    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar
        // Only home and the second action get icons and handlers, from setupActionBar. The first
        // and third slots receive 0 and null.
        actionBar.setActionFirstListener(0, null)
        actionBar.setActionThirdListener(0, null)
        setupActionBar()
        showActionBar(true)
    }

    /**
     * Sets the album-list state of the bar. It is also called again whenever the user leaves an
     * album to return to the list.
     */
    fun setupActionBar() {
        actionBar.setTitle(R.string.title_gallery)
        actionBar.setHomeListener(R.drawable.arrow_back) {
            setResult(Activity.RESULT_CANCELED)
            finishActivityWithAnimation()
        }
        actionBar.setActionSecondListener(R.drawable.activity_close_icon) {
            setResult(Activity.RESULT_CANCELED)
            finishActivityWithAnimation()
        }
    }

    /**
     * Sets the bar for an open album. Home returns to the album list by cross-fading the two views
     * instead of finishing, while close still cancels the whole activity.
     */
    private fun setupActionBarAlbum(title: String) {
        actionBar.setTitle(title)
        actionBar.setHomeListener(R.drawable.arrow_back, View.OnClickListener {
            setupActionBar()
            galleryGridView.alpha = 0f
            galleryGridView.animate().alpha(1f).setListener(object : AnimatorListener() {
                override fun onAnimationEnd(animation: Animator) {
                    galleryGridView.visibility = View.VISIBLE
                }
            })
            container.animate().alpha(0f).setListener(object : AnimatorListener() {
                override fun onAnimationEnd(animation: Animator) {
                    container.visibility = View.GONE
                }
            })
        })
        actionBar.setActionSecondListener(R.drawable.activity_close_icon) {
            setResult(Activity.RESULT_CANCELED)
            finishActivityWithAnimation()
        }
    }

    private fun onAlbumSelected() {
    }

    private fun initViews() {
        setSendButtonActive()
        galleryGridView.adapter = mAlbumsAdapter
        galleryGridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onItemSelected(parent, view, position, id)
        }

        // Converts the width to dp. For example, 640 px at 320 dpi gives density 2 and screenWidth
        // 320.
        val displayWidth = resources.displayMetrics.widthPixels
        val density: Float = applicationContext.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT

        val screenWidth: Float = displayWidth / density
        // On narrow screens, size the columns so that two fit in a row
        if (screenWidth < 360) {
            // With 320 dp, columnSpec is (320 - 17) / 2 = 151.5 dp, which is then converted to
            // pixels and rounded for the column width. Screens of 360 dp or more keep the layout's
            // column width.
            var columnSpec = (screenWidth - 17) / 2
            columnSpec = Function.convertDpToPixel(columnSpec, applicationContext)
            galleryGridView.columnWidth = (columnSpec.roundToInt())
        }

        // Runs on every start. If the check reports missing permissions, both are requested;
        // albums already requested in onCreate load again after the grant.
        if (Function.hasNotPermissions(this, *PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION_KEY)
        }

        tvCancel.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finishActivityWithAnimation()
        }

        tvSend.setOnClickListener {
            // Copied into an ArrayList because putStringArrayListExtra only accepts that type.
            val selectedPhotos = ArrayList(mSelectedCollection.asListOfString())
            val intent = Intent()
            intent.putStringArrayListExtra("selected_photo", selectedPhotos)
            setResult(Activity.RESULT_OK, intent)
            finishActivityWithAnimation()
        }
    }

    /**
     * Keeps the Send button and count badge in step with the selection. At count 0 the button is
     * disabled and the badge hidden, though its text is still set to "0".
     */
    private fun setSendButtonActive() {
        val count = mSelectedCollection.count()
        if (count > 0) {
            tvSend.isEnabled = true
            flCount.visibility = View.VISIBLE
        } else {
            tvSend.isEnabled = false
            flCount.visibility = View.GONE
        }
        tvCount.text = count.toString()
    }

    private fun finishActivityWithAnimation() {
        // The transition is overridden after finish so this screen fades out.
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only preview results that carry data are read here. The bundle keys are the ones
        // AlbumPreviewActivity returns.
        if (data != null && requestCode == REQUEST_CODE_PREVIEW) {
            val resultBundle = data.getBundleExtra("extra_result_bundle")
            if (resultBundle != null) {
                val selected = resultBundle.getParcelableArrayList<Item>("state_selection")
                val collectionType = resultBundle.getInt("state_collection_type", 0)
                // When apply is set, each selected item's contentUri is turned into a path by
                // PathUtils, and the activity finishes exactly as Send does. Otherwise the
                // preview's selection replaces the local one, and the open media grid is redrawn
                // so its checks match.
                if (data.getBooleanExtra("extra_result_apply", false)) {
                    val result = ArrayList<String>()
                    selected?.let { imageItemArray ->
                        imageItemArray.forEach {
                            result.add(PathUtils.getPath(this, it.contentUri))
                        }
                    }

                    val selectedPhotos = ArrayList(result)
                    val intent = Intent()
                    intent.putStringArrayListExtra("selected_photo", selectedPhotos)
                    setResult(Activity.RESULT_OK, intent)
                    finishActivityWithAnimation()
                } else {
                    mSelectedCollection.overwrite(selected, collectionType)
                    val mediaSelectionFragment = supportFragmentManager.findFragmentByTag(
                        MediaSelectionFragment::class.java.simpleName)
                    if (mediaSelectionFragment is MediaSelectionFragment) {
                        mediaSelectionFragment.refreshMediaGrid()
                    }
                    setSendButtonActive()
                }
            }
        }

        // Checked separately from the block above. Any cancelled result from a started activity
        // also cancels and closes this one.
        if (resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED)
            finishActivityWithAnimation()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Stores the position so AlbumCollection can save and restore it. The adapter's cursor is
        // moved to that row so Album.valueOf reads the tapped album.
        mAlbumCollection.setStateCurrentSelection(position)
        mAlbumsAdapter.cursor.moveToPosition(position)
        val album = Album.valueOf(mAlbumsAdapter.cursor)
        // Because onCreate sets capture to false, this adds nothing unless the shared spec is
        // changed afterwards.
        if (album.isAll && SelectionSpec.getInstance().capture) {
            album.addCaptureCount()
        }
        val albumDisplayName = album.getDisplayName(this)
        setupActionBarAlbum(albumDisplayName)

        container.alpha = 0f
        container.animate().alpha(1f).setListener(object : AnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                container.visibility = View.VISIBLE
            }
        })

        galleryGridView.animate().alpha(0f).setListener(object : AnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                galleryGridView.visibility = View.GONE
            }
        })

        // Tagged with the class's simple name so onActivityResult can find the fragment again.
        // commitAllowingStateLoss lets the swap go through even after state has been saved, but
        // the change is lost if that state is later restored.
        val mediaSelectionFragment = MediaSelectionFragment.newInstance(album)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, mediaSelectionFragment, MediaSelectionFragment::class.java.simpleName)
            .commitAllowingStateLoss()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * The cursor is swapped in first so the grid shows the albums. The move to the saved position
     * is posted to the main looper so it runs after this callback returns.
     */
    override fun onAlbumLoad(cursor: Cursor) {
        mAlbumsAdapter.swapCursor(cursor)
        Handler(Looper.getMainLooper()).post {
            cursor.moveToPosition(mAlbumCollection.currentSelection)
            onAlbumSelected()
        }
    }

    /**
     * Drops the adapter's cursor so the grid holds no stale album rows.
     */
    override fun onAlbumReset() {
        mAlbumsAdapter.swapCursor(null)
    }

    /**
     * Called when the selection changes. It refreshes the Send state, then passes the current
     * picks to any listener on the shared spec as both URIs and strings.
     */
    override fun onUpdate() {
        setSendButtonActive()
        if (mSpec!!.onSelectedListener != null) {
            mSpec!!.onSelectedListener?.onSelected(mSelectedCollection.asListOfUri(), mSelectedCollection.asListOfString())
        }
    }

    override fun capture() {
    }

    /**
     * Opens the preview on the clicked item and passes the current selection bundle. The outcome
     * returns under REQUEST_CODE_PREVIEW.
     */
    override fun onMediaClick(album: Album, item: Item, adapterPosition: Int) {
        val intent = Intent(this, AlbumPreviewActivity::class.java)
        intent.putExtra("extra_album", album)
        intent.putExtra("extra_item", item)
        intent.putExtra("extra_default_bundle", mSelectedCollection.dataWithBundle)
        startActivityForResult(intent, REQUEST_CODE_PREVIEW)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Fragments take their selection from here, so the grid and this activity share one
     * collection.
     */
    override fun provideSelectedItemCollection(): SelectedItemCollection {
        return mSelectedCollection
    }

    /**
     * A GONE grid means an album is open, so back returns to the album list. Only from the list
     * does back cancel and finish.
     */
    override fun onBackPressed() {
        if (galleryGridView.visibility == View.GONE) {
            setupActionBar()
            galleryGridView.alpha = 0f
            galleryGridView.animate().alpha(1f).setListener(object : AnimatorListener() {
                override fun onAnimationEnd(animation: Animator) {
                    galleryGridView.visibility = View.VISIBLE
                }
            })
            container.animate().alpha(0f).setListener(object : AnimatorListener() {
                override fun onAnimationEnd(animation: Animator) {
                    container.visibility = View.GONE
                }
            })
        } else {
            setResult(Activity.RESULT_CANCELED)
            finishActivityWithAnimation()
        }
    }

    /**
     * Binds each album row of the cursor to an item_album view.
     */
    inner class AlbumAdapter(context: Context?, c: Cursor?, autoRequery: Boolean) : CursorAdapter(context, c, autoRequery) {
        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return LayoutInflater.from(parent.context).inflate(R.layout.item_album, parent, false)
        }

        /**
         * Each row's title and cover thumbnail come from an Album built from the cursor's current
         * row. The cover is drawn by the spec's image engine at the media_grid_size dimension,
         * with a placeholder drawable until it loads.
         */
        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val album = Album.valueOf(cursor)
            (view.findViewById<View>(R.id.gallery_title) as TextView).text = album.getDisplayName(context)
            val imageEngine = SelectionSpec.getInstance().imageEngine
            val dimension = context.resources.getDimensionPixelSize(R.dimen.media_grid_size)
            val defaultThumbnail = ContextCompat.getDrawable(context, R.drawable.ballon_bg_weather)
            imageEngine.loadThumbnail(context, dimension, defaultThumbnail, view.findViewById(R.id.iv_content), album.coverUri)
        }
    }
}
