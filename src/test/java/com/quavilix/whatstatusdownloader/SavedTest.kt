/*
 * Robolectric tests of the Saved tab, the third page, which lists the files in savedDir. They
 * cover listing images and videos with separate row layouts, picking up a file saved from the
 * Images tab, opening the matching viewer on a tap, and sharing and deleting the selection through
 * the action mode. Files are written before startHome so the first load sees them, and actions are
 * driven through the mode's menu with click.
 */
package com.quavilix.whatstatusdownloader

import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.quavilix.whatstatusdownloader.ui.FullScreenImageViewActivity
import com.quavilix.whatstatusdownloader.ui.FullscreenVideoViewActivity
import com.quavilix.whatstatusdownloader.ui.HomeActivity
import com.quavilix.whatstatusdownloader.ui.home.images.ImagesFragment
import com.quavilix.whatstatusdownloader.ui.home.images.SavedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavedTest {
    /** Starts the app with [names] saved and shows the Saved tab. */
    private fun openSaved(vararg names: String): HomeActivity {
        names.forEach { putFile(savedDir, it) }
        return startHome().apply { showPage(2) }
    }

    @Test
    fun savedListsImagesAndVideosEachWithItsLayoutAndShowsNewSaves() {
        // v.mp4 is already saved; a.jpg exists only as a status and reaches the Saved tab only
        // through the download below.
        putFile(savedDir, "v.mp4")
        putFile(statusesDir(), "a.jpg")
        val activity = startHome()
        val images = activity.page<ImagesFragment>()
        images.itemFor(images.images, "a.jpg").performLongClick()
        images.mActionMode.click(R.id.download)
        // Turning to the Saved tab after the download is what must reveal a.jpg, the part about
        // showing new saves.
        activity.showPage(2)
        val saved = activity.page<SavedFragment>()
        // Sorted by name because listing order is not checked here; isImage must be true for the
        // image and false for the video.
        assertEquals(listOf("a.jpg" to true, "v.mp4" to false), saved.images.map { it.file.name to it.isImage }.sortedBy { it.first })
        val recycler = saved.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        for (i in saved.images.indices) {
            // Row view type 0 is the image layout and 1 the video layout, matched position by
            // position.
            val layout = if (saved.images[i].isImage) 0 else 1
            assertEquals(layout, recycler.findViewHolderForAdapterPosition(i)!!.itemViewType)
        }
    }

    @Test
    fun tappingASavedFileOpensTheViewerOfItsKind() {
        val activity = openSaved("s.png", "v.mp4")
        val saved = activity.page<SavedFragment>()
        val viewers = mapOf("s.png" to FullScreenImageViewActivity::class.java, "v.mp4" to FullscreenVideoViewActivity::class.java)
        for ((name, viewer) in viewers) {
            saved.itemFor(saved.images, name).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(viewer.name, intent.component!!.className)
            // Either viewer receives the saved file's full path under the "file" extra, the key
            // FullScreenImageViewActivity reads.
            assertEquals(File(savedDir, name).path, intent.getStringExtra("file"))
        }
    }

    @Test
    fun shareAndDeleteActOnTheSelectedSavedFiles() {
        val activity = openSaved("s.png", "v.mp4")
        val saved = activity.page<SavedFragment>()
        saved.itemFor(saved.images, "s.png").performLongClick()
        // A long press opens the action mode with the pressed file selected; the title counts the
        // selection.
        assertEquals("1 Item(s) Selected", saved.mActionMode!!.title)
        saved.mActionMode.click(R.id.share)
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("*/*", send.type)
        // single() also checks that only the selected file, not v.mp4, is shared.
        val uri = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        // Uris come from the app's FileProvider authority rather than plain file paths.
        assertEquals("com.quavilix.whatstatusdownloader.provider", uri.authority)
        saved.mActionMode.click(R.id.delete)
        settle()
        assertFalse(File(savedDir, "s.png").exists())
        assertEquals(listOf("v.mp4"), saved.images.map { it.file.name })
        assertEquals("Items Deleted", ShadowToast.getTextOfLatestToast())
        // A successful delete closes the action mode, leaving the field null.
        assertNull(saved.mActionMode)
    }

    @Test
    fun shareAndDeleteWithNothingSelectedOnlySaySo() {
        val activity = openSaved("s.png")
        val saved = activity.page<SavedFragment>()
        saved.itemFor(saved.images, "s.png").performLongClick()
        // unselect leaves the mode open with nothing selected, so the actions below run on an
        // empty selection.
        saved.mActionMode.click(R.id.unselect)
        saved.mActionMode.click(R.id.delete)
        assertEquals("No Item Selected", ShadowToast.getTextOfLatestToast())
        saved.mActionMode.click(R.id.share)
        assertEquals("No Video Selected", ShadowToast.getTextOfLatestToast())
        assertTrue(File(savedDir, "s.png").exists())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
