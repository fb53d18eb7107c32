/*
 * Shows the app's saved folder as a two-column grid and lets the user open, multi-select, share or
 * delete the files in it. The folder under external storage named after the app_name string is
 * scanned in onViewCreated and again by refreshItems on each resume, filling the shared images
 * list that SavedAdapter displays. A tap either toggles selection or opens a full-screen viewer,
 * depending on the selected flag. A long tap turns selection on and starts a contextual action bar
 * whose menu calls shareVideos, deleteSelected or removeSelected.
 */
package com.quavilix.whatstatusdownloader.ui.home.images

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
import com.quavilix.whatstatusdownloader.ui.FullscreenVideoViewActivity
import com.quavilix.whatstatusdownloader.ui.HomeActivity
import com.quavilix.whatstatusdownloader.ui.home.HomeListener
import com.quavilix.whatstatusdownloader.ui.home.saved.SavedAdapter
import com.quavilix.whatstatusdownloader.utils.toast

import java.io.File

private const val ARG_APP = "app"

class SavedFragment : Fragment(), SavedAdapter.VideoAdapterListener {


    /**
     * When true, taps toggle selection instead of opening a viewer; onResume sets it to false
     * before the user can interact.
     */
    var selected = true
    /**
     * Non-null only while the contextual bar is showing; onLongClick uses it to choose between
     * retitling and starting a new bar.
     */
    var mActionMode: ActionMode? = null
    lateinit var app: String
    lateinit var adapter: SavedAdapter
    /**
     * Cleared and refilled in place rather than replaced, so the list object handed to
     * SavedAdapter stays the one that is updated.
     */
    var images = arrayListOf<FileModel>()
    /**
     * Not assigned in this class, so the host must set it before any open, share or delete, since
     * each of those calls onShowAd.
     */
    lateinit var homeListener: HomeListener

    companion object {
        @JvmStatic
        fun newInstance(app: String) =
            SavedFragment().apply {
                // Keeping the value in arguments lets it come back when the system recreates the
                // fragment.
                arguments = Bundle().apply {
                    putString(ARG_APP, app)
                }
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if the key is missing; if arguments is null, app is never initialized.
            app = it.getString(ARG_APP)!!
        }
    }

    /**
     * Runs after onViewCreated, so adapter is ready; it drops any leftover bar and selection, then
     * rescans the folder.
     */
    override fun onResume() {
        super.onResume()
        if(mActionMode!=null) {
            mActionMode!!.finish()
            mActionMode = null
        }
        selected=false
        removeSelected()
        refreshItems()
    }

    /**
     * Calls onStateChanged for each selected index, then re-enables adapter animation one second
     * later and resets the bar title to zero.
     */
    fun removeSelected(){
        for (i in 0 until images.size){
            if(images[i].selected) {
                adapter.onStateChanged(i)
                Handler().postDelayed({
                    adapter.animEnabled = true
                }, 1000)

            }

        }
        Handler().postDelayed({
            adapter.animEnabled = true
        }, 1000)
        mActionMode?.title = "0 Item(s) Selected"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment instance and its list can outlive its view, so old entries are dropped
        // before rescanning.
        images.clear()

            val savedDir = File(
                Environment.getExternalStorageDirectory(),
                resources.getString(R.string.app_name)
            )

        try {
            // listFiles returns null when the folder is missing or unreadable; the resulting
            // exception is swallowed below and the grid is left empty.
            val files=savedDir.listFiles()!!


            for (i in files.indices) {
                // The suffix match is case-sensitive, so a file named clip.MP4 matches neither
                // branch and is left out.
                if( files[i].name.endsWith("mp4") || files[i].name.endsWith("mkv") || files[i].name.endsWith("avi")) {
                    images.add(FileModel(files[i], selected = false, isImage = false))
                } else if( files[i].name.endsWith("png") || files[i].name.endsWith("jpeg") || files[i].name.endsWith("jpg")) {
                    images.add(FileModel(files[i], selected = false, isImage = true))
                }
            }

        } catch (e: Exception) {
        }



        adapter=SavedAdapter(images)
        adapter.listener = this
        // Lays the grid out in two columns.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager=GridLayoutManager(context,2)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter=adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * Repeats the folder scan from onViewCreated but reuses the existing adapter and only notifies
     * it.
     */
    fun refreshItems() {
        images.clear()

        val savedDir = File(
            Environment.getExternalStorageDirectory(),
            resources.getString(R.string.app_name)
        )

        try {
            val files=savedDir.listFiles()!!


            for (i in files.indices) {
                if( files[i].name.endsWith("mp4") || files[i].name.endsWith("mkv") || files[i].name.endsWith("avi")) {
                    images.add(FileModel(files[i], selected = false, isImage = false))
                } else if( files[i].name.endsWith("png") || files[i].name.endsWith("jpeg") || files[i].name.endsWith("jpg")) {
                    images.add(FileModel(files[i], selected = false, isImage = true))
                }
            }

        } catch (e: Exception) {
        }


        adapter.notifyDataSetChanged()
    }

    override fun onClick(position: Int) {

        // In selection mode a tap toggles the item; otherwise isImage picks the image or video
        // viewer, and the path is passed in the "file" extra.
        if (selected){
            adapter.onStateChanged(position)
            Handler().postDelayed({
                adapter.animEnabled = true
            }, 1000)
        }else {
            if(images[position].isImage){
                val intent= Intent(context,FullScreenImageViewActivity::class.java)
                intent.putExtra("file",images[position].file.path)
                startActivity(intent)
                homeListener.onShowAd()
            }else{
                val intent = Intent(
                    context,
                    FullscreenVideoViewActivity::class.java
                )
                intent.putExtra(
                    "file",
                    images[position].file.path
                )
                context?.startActivity(intent)
                homeListener.onShowAd()
            }

        }
        // Has no effect when no bar is showing, because of the safe call.
        mActionMode?.title = "$count Item(s) Selected"
    }

    /**
     * Recounted by a full scan on each read; it drives the bar titles and the guards in
     * shareVideos and deleteSelected.
     */
    val count: Int
        get() {
            var c = 0
            for(model in images){
                if (model.selected){
                    c++
                }
            }
            return c
        }

    /**
     * Selects the pressed item; if a bar already exists only its title changes, otherwise a new
     * bar is started.
     */
    override fun onLongClick(position: Int) {
        selected=true
        adapter.onStateChanged(position)
        Handler().postDelayed({
            adapter.animEnabled = true
        }, 1000)

        if (mActionMode != null) {
            mActionMode!!.title = "$count Item(s) Selected"
            return
        }
        // Start the contextual action bar on the hosting activity
        mActionMode = (context as HomeActivity).startSupportActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

                // Inflate a menu resource providing context menu items
                mode.menuInflater.inflate(R.menu.action_menu_saved, menu)


                // The long press that created the bar has just selected one item, so the title
                // starts at 1.
                mode.title = "1 Item(s) Selected"
                return true
            }

            // Returning false tells the framework the menu was not changed.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
                // Return false if nothing is done
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.share -> {
                        shareVideos()
                        return true
                    }
                    R.id.delete -> {
                        deleteSelected()
                        return true
                    }
                    R.id.unselect -> {
                        removeSelected()
                        return true
                    }
                }
                return false
            }

            // Runs on both user dismissal and finish() calls from onResume, onPause and
            // deleteSelected, so leaving the bar always clears selection.
            override fun onDestroyActionMode(mode: ActionMode) {
                selected=false
                mActionMode=null
                removeSelected()
            }

        })

    }


    /**
     * Collects a content URI for each selected file; the authority is the package name plus
     * ".provider" and must match a declared FileProvider.
     */
    private fun shareVideos() {
        if (count>0){
            val uris:java.util.ArrayList<Uri> = arrayListOf()
            for(model in images){
                if (model.selected){
                    uris.add(FileProvider.getUriForFile(requireContext(), context?.packageName + ".provider", model.file))
                }
            }
            val share = Intent(Intent.ACTION_SEND_MULTIPLE)
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,  uris)
            // Saved files mix images and videos; the receiver reads them through the granted URIs.
            share.type="*/*"
            // Without this grant the receiving app cannot open the content URIs.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(share, "Select An App To Share"))
            homeListener.onShowAd()
        }else{
            context?.toast("No Video Selected")
        }
    }


    /**
     * File.delete returns false on failure and that result is not checked; the refreshItems rescan
     * shows what actually remains on disk.
     */
    fun deleteSelected(){
        if (count>0){
            for(model in images){
                if (model.selected){
                    model.file.delete()
                }
            }
            selected=false
            // Finishing the bar triggers onDestroyActionMode, which clears selection; refreshItems
            // then rebuilds the list from disk.
            mActionMode?.finish()
            refreshItems()
            homeListener.onShowAd()
            context?.toast("Items Deleted")
        }else{
            context?.toast("No Item Selected")
        }

    }

    /**
     * Closes the bar when the fragment leaves the foreground so it does not linger over other
     * screens.
     */
    override fun onPause() {
        super.onPause()
        if (mActionMode != null) {
            mActionMode!!.finish()
            mActionMode = null
            selected=false
        }

    }

}
