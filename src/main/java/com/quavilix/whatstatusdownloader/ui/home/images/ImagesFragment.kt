/*
 * Lists image files from a status folder on external storage, named by the `app` argument, in a
 * two-column grid. Native ads are mixed into the same list once they load. A long press enters a
 * selection mode backed by a contextual action bar that can copy the chosen images into an
 * app-named folder, share them, or clear the selection. The `images` list, the `selected` flag and
 * `mActionMode` are shared by the click handlers, the action-mode callback and the lifecycle
 * methods. Finishing the action mode always clears the selection through `onDestroyActionMode`.
 */
package com.quavilix.whatstatusdownloader.ui.home.images

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavilix.whatstatusdownloader.R
import com.quavilix.whatstatusdownloader.models.FileModel
import com.quavilix.whatstatusdownloader.ui.FullScreenImageViewActivity
import com.quavilix.whatstatusdownloader.ui.HomeActivity
import com.quavilix.whatstatusdownloader.ui.home.HomeListener
import com.quavilix.whatstatusdownloader.utils.toast
import com.startapp.android.publish.ads.nativead.NativeAdDetails
import com.startapp.android.publish.ads.nativead.NativeAdPreferences
import com.startapp.android.publish.ads.nativead.StartAppNativeAd
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Bundle key written by `newInstance` and read back in `onCreate`.
 */
private const val ARG_APP = "app"

class ImagesFragment : Fragment(), ImagesAdapter.ImageAdapterListener {
    lateinit var adapter: ImagesAdapter
    var mActionMode: ActionMode? = null
    lateinit var app: String
    /**
     * When true, a tap is passed to the adapter as a selection change instead of opening the
     * viewer; `onResume` resets it to false.
     */
    var selected = true
    /**
     * Holds both `FileModel` entries and ad objects from `nativeAds`, so every loop over it checks
     * the element type first.
     */
    var images: ArrayList<Any> = ArrayList()
    lateinit var startAppNativeAd: StartAppNativeAd
    lateinit var homeListener: HomeListener

    var adListener: AdEventListener = object : AdEventListener {
        override fun onReceiveAd(ad: Ad) {
            // Example: 12 images request 12/5+1 = 3 ads. The loop inserts at positions 0, 5, 10
            // and 15, because each insert grows the list and `i <= images.size` is checked again.
            // That makes four insertions, so the fourth reuses ad 0 after `index` wraps.
            val ads = startAppNativeAd.nativeAds
            if (ads.size > 0) {
                var index = 0
                var i = 0
                // Insert a native ad every 5 items, cycling through the received ads
                while (i <= images.size) {
                    if (index > ads.size - 1)
                        index = 0
                    images.add(i, ads[index])

                    index++
                    i += 5
                }
            }

            // The grid is refreshed whether or not ads arrived, since the image files were added
            // before loading began.
            adapter.notifyDataSetChanged()
            removeSelected()
        }

        override fun onFailedToReceiveAd(ad: Ad) {
            adapter.notifyDataSetChanged()
            removeSelected()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // `app` must be set before `onViewCreated`, which builds the statuses path from it.
            app = it.getString(ARG_APP)!!
        }
        startAppNativeAd = StartAppNativeAd(context)
    }

    override fun onResume() {
        super.onResume()
        // Any selection left from before the fragment was paused is discarded on return.
        if (mActionMode != null) {
            mActionMode?.finish()
            mActionMode = null
        }

        selected = false
        removeSelected()
    }

    /**
     * Passes each selected `FileModel` position to `adapter.onStateChanged`, then re-enables
     * adapter animation one second later.
     */
    fun removeSelected() {
        for (j in 0 until images.size) {
            if (images[j] is FileModel) {
                if ((images[j] as FileModel).selected) {
                    adapter.onStateChanged(j)

                    Handler().postDelayed({ adapter.animEnabled = true }, 1000)
                }
            }
        }

        Handler().postDelayed({ adapter.animEnabled = true }, 1000)
        if (mActionMode != null) {
            mActionMode?.title = "0 Image(s) Selected"
        }
    }

    fun saveImages() {
        // The copy runs only when at least one `FileModel` is selected; ads in the list are
        // ignored.
        if (getCount() > 0) {
            var failed = false
            for (image in images) {
                if (image is FileModel && image.selected) {
                    val outputFile = File(
                        Environment.getExternalStorageDirectory(),
                        resources.getString(R.string.app_name) + "/" + image.file.name
                    )
                    try {
                        copyFile(image.file, outputFile)
                    } catch (e: Exception) {
                        // A failed copy is reported and the loop moves on to the next image; the
                        // selection then stays so the save can be tried again.
                        failed = true
                        context?.toast("Error " + e.message)
                    }
                }
            }
            if (failed) return

            context?.toast("Images Saved")
            // `selected` is cleared before `finish()`, whose `onDestroyActionMode` callback also
            // calls `removeSelected`.
            selected = false
            mActionMode?.finish()
            removeSelected()
            homeListener.onShowAd()
        } else {
            context?.toast("No Images Selected")
        }
    }

    @Throws(IOException::class)
    fun copyFile(sourceFile: File, destFile: File) {
        val parentFile = destFile.parentFile
        if (!parentFile!!.exists()) {
            parentFile.mkdirs()
        }

        // `FileOutputStream` truncates an existing file, so the copy always starts from an empty
        // destination.
        if (!destFile.exists()) {
            destFile.createNewFile()
        }

        FileInputStream(sourceFile).channel.use { source ->
            FileOutputStream(destFile).channel.use { destination ->
                destination.transferFrom(source, 0, source.size())
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_images, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment instance outlives its view, so the list is emptied here to avoid adding the
        // files twice when the view is recreated.
        images.clear()

        adapter = ImagesAdapter(images)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        val statusesDir = File(Environment.getExternalStorageDirectory(),
        "$app/Media/.Statuses")


        try {
            // `listFiles()` returns null when the folder is missing, and iterating it then throws
            // into the catch below.
            val listOfFiles = statusesDir.listFiles()
            for (file in listOfFiles) {
                val fileName = file.name
                // Matching is case-sensitive and has no dot, so "x.JPG" is skipped and any name
                // ending in "png" is accepted.
                if (fileName.endsWith("png") || fileName.endsWith("jpg") || fileName.endsWith("jpeg")
                ) {
                    images.add(FileModel(file, false, true))
                }
            }
        } catch (e: Exception) {
            // Statuses folder missing or unreadable: show an empty list
        }

        // One ad is requested per five images plus one, matching the insertion spacing in
        // `adListener`.
        val nativeAdPreferences = NativeAdPreferences().setAdsNumber(images.size / 5+1)
            .setAutoBitmapDownload(true).setPrimaryImageSize(2)

        startAppNativeAd
            .loadAd(nativeAdPreferences, adListener)

        adapter.listener = this
    }

    override fun onClick(position: Int) {
        if (selected) {
            adapter.onStateChanged(position)

            Handler().postDelayed({ adapter.animEnabled = true }, 1000)
        } else {
            val intent = Intent(context, FullScreenImageViewActivity::class.java)
            // Outside selection mode, the tapped entry is opened full screen by passing its path
            // as the "file" extra.
            intent.putExtra("file", (images[position] as FileModel).file.path)
            startActivity(intent)
            homeListener.onShowAd()
        }

        if (mActionMode != null) {
            mActionMode?.title = getCount().toString() + " Image(s) Selected"
        }
    }

    override fun onLongClick(position: Int) {
        selected = true

        adapter.onStateChanged(position)
        Handler().postDelayed({ adapter.animEnabled = true }, 1000)

        // While a contextual bar is already open, a long press only changes the selection and
        // refreshes the count.
        if (mActionMode != null) {
            mActionMode?.title = getCount().toString() + " Image(s) Selected"
            return
        }

        // The action mode is started through the hosting `HomeActivity`, so this fragment must be
        // attached to that activity.
        mActionMode = (context as HomeActivity).startSupportActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(R.menu.action_menu_statuses, menu)
                mode.title = "1 Image(s) Selected"
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                // Returning false tells the framework the menu was not changed.
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                return when (item.itemId) {
                    R.id.download -> {
                        saveImages()
                        true
                    }
                    R.id.share -> {
                        shareImages()
                        true
                    }
                    R.id.unselect -> {
                        removeSelected()
                        true
                    }
                    else -> false
                }
            }

            // This runs for every way the bar closes (back press, `finish()` in `saveImages`,
            // `onPause`, `onResume`), so the selection state is reset in one place.
            override fun onDestroyActionMode(mode: ActionMode) {
                selected = false
                mActionMode = null
                removeSelected()
            }
        })
    }

    /**
     * Counts only selected `FileModel` entries; ads never count.
     */
    fun getCount(): Int {
        var count = 0
        for (i in images) {
            if (i is FileModel && i.selected)
                count++
        }

        return count
    }

    private fun shareImages() {
        if (getCount() > 0) {
            val uris = ArrayList<Uri>()
            for (model in images) {
                if (model is FileModel && model.selected) {
                    uris.add(
                        FileProvider.getUriForFile(
                            context!!,
                            context?.packageName + ".provider",
                            model.file
                        )
                    )
                }
            }

            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND_MULTIPLE
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            shareIntent.type = "image/*"
            // Grants the receiving app read access to the content URIs for this share.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, "Select An App To Share"))

            homeListener.onShowAd()
        } else {
            context?.toast("No Image Selected")
        }
    }

    override fun onPause() {
        super.onPause()

        // The bar is closed on pause so it is not left open over a hidden fragment.
        if (mActionMode != null) {
            mActionMode?.finish()
            mActionMode = null
            selected = false
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(app: String) =
            ImagesFragment().apply {
                // The `app` value travels in the arguments bundle, which the framework restores
                // when it recreates the fragment.
                arguments = Bundle().apply {
                    putString(ARG_APP, app)
                }
            }
    }
}
