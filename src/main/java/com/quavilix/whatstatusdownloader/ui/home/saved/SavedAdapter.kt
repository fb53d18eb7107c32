/*
 * Shows saved files, choosing an image or video row layout for each item and loading each file's
 * thumbnail from disk with Glide. Rows slide in from the bottom the first time each position is
 * bound, with odd positions starting 100 ms later, until a selection toggle turns the animation
 * off. Taps and long presses go by position to the optional listener. onStateChanged flips an
 * item's selected flag, and the rebound row then shows or hides its checkbox.
 */
package com.quavilix.whatstatusdownloader.ui.home.saved

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.quavilix.whatstatusdownloader.R
import com.quavilix.whatstatusdownloader.models.FileModel
import com.quavilix.whatstatusdownloader.ui.home.HomeListener
import com.quavilix.whatstatusdownloader.utils.hide
import com.quavilix.whatstatusdownloader.utils.show

class SavedAdapter(var images: List<FileModel>) :
        RecyclerView.Adapter<SavedAdapter.VideoViewHolder>() {

    /**
     * Highest position bound so far. Starting at -1 means position 0 animates on the first pass.
     */
    var last_position = -1
    lateinit var homeListener: HomeListener
    var animEnabled: Boolean = true
    var listener: VideoAdapterListener? = null


    /**
     * After a selection is toggled, rows scrolled into view for the first time no longer animate
     * either, because nothing here sets animEnabled back to true.
     */
    fun onStateChanged(position: Int) {
        animEnabled = false
        images[position].selected = !images[position].selected
        notifyItemChanged(position)
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        if (position > last_position && animEnabled) {
            val anim =
                    AnimationUtils.loadAnimation(holder.itemView.context, R.anim.bottom_to_top)
            // Odd positions start 100 ms after even ones, so position 3 waits 100 ms while
            // position 2 starts at once.
            if (position % 2 != 0) {
                anim.startOffset = 100
            }
            holder.itemView.startAnimation(anim)
        }
        if (images[position].selected) holder.itemView.findViewById<CheckBox>(R.id.checkbox).show() else holder.itemView.findViewById<CheckBox>(R.id.checkbox).hide()
        Glide.with(holder.itemView)
                .load(Uri.fromFile(images[position].file))
                .into(holder.itemView.findViewById<ImageView>(R.id.image))
        // Returning true consumes the long press, so the plain click listener does not also fire
        // for it.
        holder.itemView.setOnLongClickListener {
            listener?.onLongClick(position)
            true
        }
        holder.itemView.setOnClickListener {
            listener?.onClick(position)
        }
        // This holds the highest bound position, so rows bound again on the way back do not animate.
        if (position > last_position) last_position = position
    }

    override fun getItemViewType(position: Int): Int {
        // In onCreateViewHolder, 0 picks image_layout_single and 1 picks video_layout_single, so
        // the two methods must stay in step.
        return if (images[position].isImage) 0 else 1
    }


    override fun getItemCount(): Int {
        return images.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return if (viewType == 0) {
            val view =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.image_layout_single, parent, false)
            VideoViewHolder(view)
        } else {
            val view =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.video_layout_single, parent, false)
            VideoViewHolder(view)
        }
    }


    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface VideoAdapterListener {
        fun onLongClick(position: Int)
        fun onClick(position: Int)
    }
}
