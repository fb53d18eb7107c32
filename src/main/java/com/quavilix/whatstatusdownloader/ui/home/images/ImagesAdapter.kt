/*
 * Binds a mixed list of FileModel files and NativeAdDetails ads into a RecyclerView, picking a
 * layout by element type. File rows show a checkbox when selected and report clicks and long
 * clicks to `listener` by position. Ad rows fill in image, title, description and rating, then
 * register the row for ad interaction. A slide-in animation plays only for rows bound beyond
 * `last_position` while `animEnabled` holds. Calling onStateChanged turns that animation off for
 * every later bind.
 */
package com.quavilix.whatstatusdownloader.ui.home.images

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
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

/**
 * Each access calls findViewById again, because the holders store no view references.
 */
private val View.checkbox: CheckBox get() = findViewById(R.id.checkbox)
private val View.image: ImageView get() = findViewById(R.id.image)
private val View.description: TextView get() = findViewById(R.id.description)
private val View.rating: AppCompatRatingBar get() = findViewById(R.id.rating)
private val View.title: TextView get() = findViewById(R.id.title)

class ImagesAdapter(var images: List<Any>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var listener: ImageAdapterListener? = null
    // Starts at -1 so that position 0 also animates on its first bind.
    var last_position = -1
    override fun getItemViewType(position: Int): Int {
        // Returns 1 for ads and 0 for everything else; onCreateViewHolder relies on the same
        // codes. Any non-ad element is later cast to FileModel.
        if (images[position] is NativeAdDetails){
            return 1
        }
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType ==0){
            val view =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.image_layout_single, parent, false)
            ImageViewHolder(view)
        }else{
            val view =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.native_ad_layout_single, parent, false)
            AdViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return images.size
    }
    // Nothing in this adapter sets this back to true once onStateChanged clears it.
    var animEnabled = true
    // The element at `position` must be a FileModel, or the cast throws ClassCastException. After
    // the flip, only that row is rebound, and it shows or hides its checkbox.
    fun onStateChanged(position: Int) {
        animEnabled =false
        (images[position] as FileModel).selected = !(images[position] as FileModel).selected
        notifyItemChanged(position)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // For example, scrolling down binds 0, 1, 2 and so on, and each row animates. Returning to
        // row 1 after `last_position` reached 5 shows no animation.
        if (position > last_position && animEnabled) {
            val animation: Animation = AnimationUtils.loadAnimation(holder.itemView.context, R.anim.bottom_to_top)
            // Odd positions start 100 ms later than even ones, which staggers neighbouring rows.
            if (position %2!=0){
                animation.startOffset = 100
            }
            holder.itemView.startAnimation(animation)
        }
        if (holder is ImageViewHolder) {
            if ((images[position] as FileModel).selected) {
                holder.itemView.checkbox.show()
            } else {
                holder.itemView.checkbox.hide()
            }
            Glide.with(holder.itemView).load(Uri.fromFile((images[position] as FileModel).file)).into(holder.itemView.image)
            // Returning true consumes the long press, so the click listener does not also fire.
            holder.itemView.setOnLongClickListener {
                listener?.onLongClick(position)
                true
            }
            holder.itemView.setOnClickListener {
                listener?.onClick(position)
            }
        }
        else{
            // The ad layout must also contain the image, title, description and rating ids that
            // the extension properties look up.
            Glide.with(holder.itemView).load((images[position] as NativeAdDetails).imageUrl).into(holder.itemView.image)
            holder.itemView.title.text = (images[position] as NativeAdDetails).title
            holder.itemView.description.text = (images[position] as NativeAdDetails).description
            holder.itemView.rating.rating = (images[position] as NativeAdDetails).rating
            (images[position] as NativeAdDetails).registerViewForInteraction(holder.itemView)
        }
        // This holds the highest bound position, so rows bound again on the way back do not animate.
        if (position > last_position) last_position = position
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface ImageAdapterListener {
        fun onLongClick(position: Int)
        fun onClick(position: Int)
    }
}
