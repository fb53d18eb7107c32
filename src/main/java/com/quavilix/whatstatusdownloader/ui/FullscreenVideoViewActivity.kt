/*
 * Opens a full-screen player for one video file, whose path arrives as the "file" string extra of
 * the launching intent, and hands it to FullscreenVideoView after the layout is set.
 */
package com.quavilix.whatstatusdownloader.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import bg.devlabs.fullscreenvideoview.FullscreenVideoView
import com.quavilix.whatstatusdownloader.R
import java.io.File

class FullscreenVideoViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_video_view)
        val file = File(intent.getStringExtra("file"))
        findViewById<FullscreenVideoView>(R.id.fullscreenVideoView).videoFile(file)
    }
}
