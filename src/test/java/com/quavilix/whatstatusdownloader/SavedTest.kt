package com.quavilix.whatstatusdownloader

import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.recyclerview.widget.RecyclerView
import com.quavilix.whatstatusdownloader.ui.FullScreenImageViewActivity
import com.quavilix.whatstatusdownloader.ui.FullscreenVideoViewActivity
import com.quavilix.whatstatusdownloader.ui.home.images.ImagesFragment
import com.quavilix.whatstatusdownloader.ui.home.images.SavedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavedTest {
    private val savedDir get() = File(Environment.getExternalStorageDirectory(), "Status Saver")

    private fun SavedFragment.recycler() = requireView().findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun savedListsImagesAndVideosEachWithItsLayoutAndShowsNewSaves() {
        putFile(savedDir, "v.mp4")
        putFile(statusesDir(), "a.jpg")
        val activity = startHome()
        val images = activity.page<ImagesFragment>()
        images.requireView().findViewById<RecyclerView>(R.id.recyclerView).itemFor(images.images, "a.jpg").performLongClick()
        images.mActionMode!!.menu.performIdentifierAction(R.id.download, 0)
        activity.showPage(2)
        val saved = activity.page<SavedFragment>()
        assertEquals(listOf("a.jpg" to true, "v.mp4" to false), saved.images.map { it.file.name to it.isImage }.sortedBy { it.first })
        for (i in saved.images.indices) {
            val layout = if (saved.images[i].isImage) 0 else 1
            assertEquals(layout, saved.recycler().findViewHolderForAdapterPosition(i)!!.itemViewType)
        }
    }

    @Test
    fun tappingASavedFileOpensTheViewerOfItsKind() {
        putFile(savedDir, "s.png")
        putFile(savedDir, "v.mp4")
        val activity = startHome()
        activity.showPage(2)
        val saved = activity.page<SavedFragment>()
        val viewers = mapOf("s.png" to FullScreenImageViewActivity::class.java, "v.mp4" to FullscreenVideoViewActivity::class.java)
        for ((name, viewer) in viewers) {
            saved.recycler().itemFor(saved.images, name).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(viewer.name, intent.component!!.className)
            assertEquals(File(savedDir, name).path, intent.getStringExtra("file"))
        }
    }

    @Test
    fun shareAndDeleteActOnTheSelectedSavedFiles() {
        putFile(savedDir, "s.png")
        putFile(savedDir, "v.mp4")
        val activity = startHome()
        activity.showPage(2)
        val saved = activity.page<SavedFragment>()
        saved.recycler().itemFor(saved.images, "s.png").performLongClick()
        assertEquals("1 Item(s) Selected", saved.mActionMode!!.title)
        saved.mActionMode!!.menu.performIdentifierAction(R.id.share, 0)
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uri = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        assertEquals("com.quavilix.whatstatusdownloader.provider", uri.authority)
        saved.mActionMode!!.menu.performIdentifierAction(R.id.delete, 0)
        settle()
        assertFalse(File(savedDir, "s.png").exists())
        assertEquals(listOf("v.mp4"), saved.images.map { it.file.name })
        assertEquals("Items Deleted", ShadowToast.getTextOfLatestToast())
        assertNull(saved.mActionMode)
    }

    @Test
    fun shareAndDeleteWithNothingSelectedOnlySaySo() {
        putFile(savedDir, "s.png")
        val activity = startHome()
        activity.showPage(2)
        val saved = activity.page<SavedFragment>()
        saved.recycler().itemFor(saved.images, "s.png").performLongClick()
        saved.mActionMode!!.menu.performIdentifierAction(R.id.unselect, 0)
        saved.mActionMode!!.menu.performIdentifierAction(R.id.delete, 0)
        assertEquals("No Item Selected", ShadowToast.getTextOfLatestToast())
        saved.mActionMode!!.menu.performIdentifierAction(R.id.share, 0)
        assertEquals("No Video Selected", ShadowToast.getTextOfLatestToast())
        assertEquals(true, File(savedDir, "s.png").exists())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
