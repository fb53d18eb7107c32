// Replacement for the FullscreenVideoView library, which no registry serves: a frame holding a
// VideoView that plays the file it is given.
package bg.devlabs.fullscreenvideoview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.VideoView
import java.io.File

class FullscreenVideoView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val videoView = VideoView(context)

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun videoFile(file: File) {
        videoView.setVideoPath(file.path)
        videoView.start()
    }
}
