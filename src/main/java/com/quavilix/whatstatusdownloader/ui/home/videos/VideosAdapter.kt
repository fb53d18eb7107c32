/*
 * Lists status videos mixed with native ad entries, keeping both in one untyped list and telling
 * them apart by runtime type. getItemViewType returns 1 for NativeAdDetails and 0 otherwise, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder then fills in either a file
 * thumbnail with a checkbox and click handlers, or the ad's image, title, description and rating.
 * Both kinds of row follow the same entry animation rules built on last_position and animEnabled.
 * Every element must be a FileModel or a NativeAdDetails, since the casts throw ClassCastException
 * on anything else.
 */
package com.quavilix.whatstatusdownloader.ui.home.videos

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.quavilix.whatstatusdownloader.R
import com.quavilix.whatstatusdownloader.models.FileModel
import com.quavilix.whatstatusdownloader.utils.hide
import com.quavilix.whatstatusdownloader.utils.show
import com.startapp.android.publish.ads.nativead.NativeAdDetails

class VideosAdapter(var videos: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts at -1, so the row at position 0 animates on the first bind.
     */
    var last_position = -1
    var animEnabled: Boolean = true
    var listener: VideoAdapterListener? = null


    /**
     * Works only for positions holding a FileModel. On an ad row the cast throws
     * ClassCastException.
     */
    fun onStateChanged(position: Int) {
        animEnabled = false
        (videos[position] as FileModel).selected = !(videos[position] as FileModel).selected
        notifyItemChanged(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position > last_position && animEnabled) {
            val anim =
                    AnimationUtils.loadAnimation(holder.itemView.context, R.anim.bottom_to_top)
            // With this offset, position 5 starts 100 ms late while position 4 starts at once.
            if (position % 2 != 0) {
                anim.startOffset = 100
            }
            holder.itemView.startAnimation(anim)
        }
        // This branch tests for FileModel, while getItemViewType tests for NativeAdDetails. Both
        // tests agree only while the list holds nothing but these two types.
        if (videos[position] is FileModel) {
            if ((videos[position] as FileModel).selected) holder.itemView.findViewById<CheckBox>(R.id.checkbox).show() else holder.itemView.findViewById<CheckBox>(R.id.checkbox).hide()
            Glide.with(holder.itemView)
                    .load(Uri.fromFile((videos[position] as FileModel).file))
                    .into(holder.itemView.findViewById<ImageView>(R.id.image))
            // Returning true consumes the long press, so onClick is not also fired.
            holder.itemView.setOnLongClickListener {
                listener?.onLongClick(position)
                true
            }
            holder.itemView.setOnClickListener {
                listener?.onClick(position)
            }
        } else {
            // Ad rows get no click listeners of their own. Interaction is handed to the ad SDK by
            // registering the whole row view at the end of this branch.
            Glide.with(holder.itemView)
                    .load((videos[position] as NativeAdDetails).imageUrl)
                    .into(holder.itemView.findViewById<ImageView>(R.id.image))
            holder.itemView.findViewById<TextView>(R.id.title).text = (videos[position] as NativeAdDetails).title
            holder.itemView.findViewById<TextView>(R.id.description).text = (videos[position] as NativeAdDetails).description
            holder.itemView.findViewById<AppCompatRatingBar>(R.id.rating).rating = (videos[position] as NativeAdDetails).rating
            (videos[position] as NativeAdDetails).registerViewForInteraction(holder.itemView)

        }
        // This holds the highest bound position, for ad rows and file rows alike.
        if (position > last_position) last_position = position
    }

    override fun getItemViewType(position: Int): Int {
        // 1 marks an ad row and 0 marks a file row, and onCreateViewHolder relies on these exact
        // values.
        return if (videos[position] is NativeAdDetails) 1 else 0
    }


    override fun getItemCount(): Int {
        return videos.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // viewType 0 gets the video row layout, and any other value gets the native ad layout.
        return if (viewType == 0) {
            val view =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.video_layout_single, parent, false)
            VideoViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.native_ad_layout_single, parent, false)
            AdViewHolder(view)
        }
    }


    class AdViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface VideoAdapterListener {
        fun onLongClick(position: Int)
        fun onClick(position: Int)
    }
}
