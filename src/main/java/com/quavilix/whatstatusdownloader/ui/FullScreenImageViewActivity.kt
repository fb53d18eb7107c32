/*
 * Shows one image file full screen: onCreate takes the path from the intent and has Glide load
 * that file into the layout's image view.
 */
package com.quavilix.whatstatusdownloader.ui

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.quavilix.whatstatusdownloader.R
import java.io.File

class FullScreenImageViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image_view)
        // The caller puts the image's filesystem path under the "file" extra.
        val file = File(intent.getStringExtra("file"))
        // Glide ties the request to this activity's lifecycle.
        Glide.with(this).load(file).into(findViewById<ImageView>(R.id.image))
    }
}
