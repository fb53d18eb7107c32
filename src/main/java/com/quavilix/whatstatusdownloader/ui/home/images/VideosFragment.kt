/*
 * Shows the video files found in the app-named status folder on external storage in a two-column
 * grid, with native ads mixed into the same list, and lets the user select videos to share or copy
 * out. `newInstance` stores the folder name in the arguments, and `onCreate` reads it back.
 * `onViewCreated` then builds the list and adapter and requests ads, whose listener inserts them
 * and refreshes the grid. The `videos` list holds both `FileModel` and `NativeAdDetails` items.
 * Selection lives in each `FileModel.selected`, while the `selected` flag decides whether taps
 * toggle selection or open the player.
 */
package com.quavilix.whatstatusdownloader.ui.home.images

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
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
import com.quavilix.whatstatusdownloader.ui.FullscreenVideoViewActivity
import com.quavilix.whatstatusdownloader.ui.HomeActivity
import com.quavilix.whatstatusdownloader.ui.home.HomeListener
import com.quavilix.whatstatusdownloader.ui.home.videos.VideosAdapter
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
import java.nio.channels.FileChannel

// the fragment initialization parameters
private const val ARG_APP = "app"

class VideosFragment : Fragment(), VideosAdapter.VideoAdapterListener {

    lateinit var adapter: VideosAdapter
    /**
     * Adapter callback positions index straight into this list, so ads count as positions too.
     */
    var videos: ArrayList<Any> = arrayListOf()
    lateinit var app: String
    var mActionMode: ActionMode? = null
    /**
     * While true, a tap toggles selection instead of opening the player. `onResume` resets it to
     * false before any interaction.
     */
    var selected = true
    /**
     * Not assigned in this class, so the host must set it before a tap opens the player, or before
     * a share or save runs.
     */
    lateinit var homeListener: HomeListener

    lateinit var startAppNativeAd: StartAppNativeAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Fragments built without `newInstance` leave `app` unset, and `onViewCreated` would
            // then fail when it reads it.
            app = it.getString(ARG_APP)!!
        }
        startAppNativeAd = StartAppNativeAd(context)
    }

    override fun onResume() {
        super.onResume()
        // Leaving and returning to the screen drops any open selection bar and clears the
        // selection.
        mActionMode?.finish()
        mActionMode = null
        selected = false
        removeSelected()
    }

    /**
     * Calls `onStateChanged`, the same call a tap uses, for each selected video. `animEnabled` is
     * set back to true a second later, once more after the loop even when nothing was selected.
     */
    fun removeSelected() {
        for (i in videos.indices) {
            if (videos[i] is FileModel) {
                val fileModel = videos[i] as FileModel
                if (fileModel.selected) {
                    adapter.onStateChanged(i)
                    android.os.Handler().postDelayed({
                        adapter.animEnabled = true
                    }, 1000)
                }
            }
        }
        android.os.Handler().postDelayed({
            adapter.animEnabled = true
        }, 1000)
        mActionMode?.title = "0 Video(s) Selected"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The field outlives the view, so a recreated view would otherwise see duplicated entries.
        videos.clear()
        adapter = VideosAdapter(videos)
        adapter.listener = this
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        val statusesDir = File(Environment.getExternalStorageDirectory(), app + "/Media/.Statuses")
        try {
            // `listFiles` returns null when the folder is missing or unreadable. The resulting
            // exception is swallowed below, leaving an empty list.
            val list = statusesDir.listFiles()!!
            for (file in list) {
                val fileName = file.name
                // The suffix match is case-sensitive, so a name ending in "MP4" is skipped.
                if (fileName.endsWith("mp4") || fileName.endsWith("mkv") || fileName.endsWith("avi")) {
                    videos.add(FileModel(file, false, false))
                }
            }
        } catch (e: Exception) {
        }
        // One ad per five videos plus one, so 12 videos request 3 ads.
        val nativeAdPreferences = NativeAdPreferences()
            .setAdsNumber(videos.size / 5 + 1)
            .setAutoBitmapDownload(true)
            .setPrimaryImageSize(2)
        startAppNativeAd.loadAd(nativeAdPreferences, adListener)
        adapter.listener = this
    }

    // Inserts a native ad at every fifth position of the list
    var adListener: AdEventListener = object : AdEventListener {
        override fun onReceiveAd(ad: Ad) {
            val nativeAdDetails: ArrayList<NativeAdDetails> = startAppNativeAd.nativeAds
            if (nativeAdDetails.size > 0) {
                var pos = 0
                var i = 0
                // The bound is re-read after each insert, so the list keeps growing. With 12
                // videos, ads land at 0, 5, 10 and 15, and each ad is followed by four videos.
                // Only 3 ads are available, so the fourth slot reuses the first ad.
                while (i <= videos.size) {
                    if (pos > nativeAdDetails.size - 1) {
                        pos = 0
                    }
                    videos.add(i, nativeAdDetails[pos])
                    pos++
                    i += 5
                }
            }
            adapter.notifyDataSetChanged()
            // Resets the selection bar title and re-enables animation after the list changed.
            removeSelected()
        }

        // Without ads the grid still shows the videos alone.
        override fun onFailedToReceiveAd(ad: Ad) {
            adapter.notifyDataSetChanged()
            removeSelected()
        }
    }

    /**
     * Outside selection mode, the tapped position is expected to be a video, since it is cast to
     * `FileModel`.
     */
    override fun onClick(position: Int) {
        if (selected) {
            adapter.onStateChanged(position)
            android.os.Handler().postDelayed({
                adapter.animEnabled = true
            }, 1000)
        } else {
            val intent = Intent(context, FullscreenVideoViewActivity::class.java)
            intent.putExtra("file", (videos[position] as FileModel).file.path)
            context?.startActivity(intent)
            homeListener.onShowAd()
        }
        // Runs in both branches; it does nothing when no selection bar is open.
        mActionMode?.title = "${getCount()} Video(s) Selected"
    }

    /**
     * Ads are skipped, so only selected videos count.
     */
    private fun getCount(): Int {
        var count = 0
        for (i in videos) {
            if (i is FileModel) {
                if (i.selected) count++
            }
        }
        return count
    }

    /**
     * A long press always enters selection mode and changes the pressed item. A second long press
     * only refreshes the count of the open bar.
     */
    override fun onLongClick(position: Int) {
        selected = true
        adapter.onStateChanged(position)
        android.os.Handler().postDelayed({
            adapter.animEnabled = true
        }, 1000)
        if (mActionMode != null) {
            mActionMode!!.title = "${getCount()} Video(s) Selected"
            return
        }
        // Start the contextual action bar
        mActionMode = (context as HomeActivity).startSupportActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu?): Boolean {
                mode.menuInflater.inflate(R.menu.action_menu_statuses, menu)
                // The bar opens on the first long press, so exactly one video is assumed selected.
                mode.title = "1 Video(s) Selected"
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                // Returning false tells the framework the menu needed no update.
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                return when (item.itemId) {
                    R.id.share -> {
                        shareVideos()
                        true
                    }
                    R.id.download -> {
                        saveVideos()
                        true
                    }
                    R.id.unselect -> {
                        removeSelected()
                        true
                    }
                    else -> false
                }
            }

            // Runs when the bar closes by back press or `finish()`, so selection mode and the item
            // marks are cleared there too.
            override fun onDestroyActionMode(mode: ActionMode?) {
                selected = false
                mActionMode = null
                removeSelected()
            }
        })
    }

    private fun shareVideos() {
        if (getCount() > 0) {
            val uris = ArrayList<Uri>()
            for (i in videos) {
                if (i is FileModel) {
                    if (i.selected) {
                        // The authority is the package name plus ".provider" and must match a
                        // provider the app declares. Content URIs are used instead of file paths.
                        uris.add(FileProvider.getUriForFile(
                            context!!,
                            context?.packageName + ".provider", i.file
                        ))
                    }
                }
            }
            val share = Intent()
            share.action = Intent.ACTION_SEND_MULTIPLE
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            share.type = "video/*"
            // Lets the receiving app read the shared content URIs.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(share, "Select An App To Share"))
            homeListener.onShowAd()
        } else {
            context?.toast("No Video Selected")
        }
    }

    fun saveVideos() {
        if (getCount() > 0) {
            var failed = false
            for (i in videos) {
                if (i is FileModel) {
                    if (i.selected) {
                        // Files go to a folder named by the `app_name` string. A file with the
                        // same name is replaced, because the output stream truncates it.
                        val dest = File(
                            Environment.getExternalStorageDirectory(),
                            resources.getString(R.string.app_name) + "/" + i.file.name
                        )
                        // A failed copy is reported and skipped, and the remaining files are still
                        // copied; the selection then stays so the save can be tried again.
                        try {
                            copyFile(i.file, dest)
                        } catch (e: Exception) {
                            failed = true
                            context?.toast("Error " + e.message)
                        }
                    }
                }
            }
            if (failed) return
            context?.toast("Videos Saved")
            // Selection is cleared only after every copy succeeded.
            selected = false
            mActionMode?.finish()
            removeSelected()
            homeListener.onShowAd()
        } else {
            context?.toast("No Videos Selected")
        }
    }

    @Throws(IOException::class)
    fun copyFile(sourceFile: File?, destFile: File) {
        // Creates the target folder on first save.
        if (!destFile.parentFile.exists()) destFile.parentFile.mkdirs()
        if (!destFile.exists()) {
            destFile.createNewFile()
        }
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            // Copies from offset 0 up to the source's current size through the channels.
            destination.transferFrom(source, 0, source.size())
        }
        finally {
            // Both channels are closed even when opening or copying throws, and the exception
            // still reaches the caller.
            source?.close()
            destination?.close()
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes an open selection bar when the screen is left, so it does not persist over other
        // screens.
        if (mActionMode != null) {
            mActionMode?.finish()
            mActionMode = null
            selected = false
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(app: String) =
            VideosFragment().apply {
                // The folder name travels in the arguments, so `onCreate` can read it again after
                // the framework recreates the fragment.
                arguments = Bundle().apply {
                    putString(ARG_APP, app)
                }
            }
    }
}
