/*
 * Robolectric tests of the Images and Videos tabs, which list WhatsApp's statuses folder: which
 * extensions each tab keeps, the two-column grid, native ads mixed into the list, selection
 * through the action mode, saving to savedDir, sharing through the FileProvider, and the
 * full-screen viewers. Files are written with putFile before startHome so the first load reads
 * them. The helpers fetch the pages, find the grid, and turn a tap into the viewer activity
 * Android would launch, so viewer tests check what the viewer shows rather than only the intent.
 */
package com.quavilix.whatstatusdownloader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bg.devlabs.fullscreenvideoview.FullscreenVideoView
import com.quavilix.whatstatusdownloader.models.FileModel
import com.quavilix.whatstatusdownloader.ui.FullScreenImageViewActivity
import com.quavilix.whatstatusdownloader.ui.FullscreenVideoViewActivity
import com.quavilix.whatstatusdownloader.ui.HomeActivity
import com.quavilix.whatstatusdownloader.ui.home.images.ImagesFragment
import com.quavilix.whatstatusdownloader.ui.home.images.VideosFragment
import com.startapp.android.publish.ads.nativead.NativeAdDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusesTest {
    /**
     * Keeps only file entries, dropping the ads mixed into the lists, and sorts names so the
     * checks do not depend on listing order.
     */
    private fun fileNames(items: List<Any>) =
        items.filterIsInstance<FileModel>().map { it.file.name }.sorted()

    /**
     * Three image extensions, one text file and three video extensions, so each tab's filter is
     * checked against the other kind and against an unrelated file.
     */
    private fun mixedStatuses() = statusesDir().also { dir ->
        listOf("a.png", "b.jpg", "c.jpeg", "d.txt", "x.mp4", "y.mkv", "z.avi").forEach { putFile(dir, it) }
    }

    private fun HomeActivity.images() = page<ImagesFragment>()

    /**
     * Also turns the pager to the Videos tab, so its rows can be pressed the way a user would.
     */
    private fun HomeActivity.videos() = page<VideosFragment>().also { showPage(1) }

    private fun Fragment.recycler() = requireView().findViewById<RecyclerView>(R.id.recyclerView)

    private fun HomeActivity.startedIntent() = shadowOf(this).nextStartedActivity

    /** Taps the status [file] and starts, as Android would, the activity that the tap asks for. */
    private fun HomeActivity.open(fragment: Fragment, items: List<Any>, file: File): Activity {
        fragment.itemFor(items, file.name).performClick()
        val intent = startedIntent()
        // The tap must pass the status's path under the "file" extra, which is what the viewers
        // read.
        assertEquals(file.path, intent.getStringExtra("file"))
        // Builds whichever activity class the intent names, with the intent itself, and runs it
        // through setup so its onCreate consumes the extra.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    @Test
    fun imagesListsThePngJpgAndJpegStatusesInTwoColumns() {
        mixedStatuses()
        val fragment = startHome().images()
        assertEquals(listOf("a.png", "b.jpg", "c.jpeg"), fileNames(fragment.images))
        assertTrue(fragment.images.filterIsInstance<FileModel>().all { it.isImage })
        // The span count is read from the grid's layout manager, which must be a
        // GridLayoutManager.
        assertEquals(2, (fragment.recycler().layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun videosListsTheMp4MkvAndAviStatuses() {
        mixedStatuses()
        val fragment = startHome().videos()
        assertEquals(listOf("x.mp4", "y.mkv", "z.avi"), fileNames(fragment.videos))
        assertEquals(2, (fragment.recycler().layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun aMissingStatusesFolderGivesNoFiles() {
        // No file is written and statusesDir is never called, so the folder does not exist when
        // the pages load.
        val activity = startHome()
        assertEquals(emptyList<String>(), fileNames(activity.images().images))
        assertEquals(emptyList<String>(), fileNames(activity.videos().videos))
    }

    @Test
    fun nativeAdsGoInEveryFifthPlaceReusedInTurnAndShowTheirText() {
        val dir = statusesDir()
        // Eight images give eleven entries: an ad at 0, files 1 to 4, an ad at 5, files 6 to 9,
        // and an ad at 10.
        for (i in 1..8) putFile(dir, "$i.jpg")
        val fragment = startHome().images()
        val items = fragment.images
        assertEquals(11, items.size)
        assertEquals(listOf(0, 5, 10), items.indices.filter { items[it] is NativeAdDetails })
        // Place 10 holds the very object at place 0 while place 5 holds another, so the ads are
        // reused in turn rather than one per place.
        assertTrue(items[10] === items[0])
        assertTrue(items[5] !== items[0])
        val ad = items[0] as NativeAdDetails
        val row = fragment.recycler().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(ad.title, row.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(ad.description, row.findViewById<TextView>(R.id.description).text.toString())
        assertEquals(ad.rating, row.findViewById<AppCompatRatingBar>(R.id.rating).rating)
    }

    @Test
    fun tappingAnImageOpensItFullScreen() {
        val file = putFile(statusesDir(), "a.png")
        val activity = startHome()
        val viewer = activity.open(activity.images(), activity.images().images, file)
        assertTrue(viewer is FullScreenImageViewActivity)
        val image = viewer.findViewById<ImageView>(R.id.image)
        // Glide decodes off the main thread, so this polls up to 100 times, sleeping 20 ms and
        // idling the looper, until the drawable arrives.
        for (i in 1..100) if (image.drawable == null) { Thread.sleep(20); settle() }
        assertNotNull(image.drawable)
    }

    @Test
    fun longPressThenTapsSelectAndUnselectClearsAll() {
        val dir = statusesDir()
        putFile(dir, "a.png")
        putFile(dir, "b.png")
        val fragment = startHome().images()
        // A long press opens the action mode with a.png selected and shows its checkbox.
        fragment.itemFor(fragment.images, "a.png").performLongClick()
        settle()
        assertEquals("1 Image(s) Selected", fragment.mActionMode!!.title)
        val checkbox = fragment.itemFor(fragment.images, "a.png").findViewById<View>(R.id.checkbox)
        assertEquals(View.VISIBLE, checkbox.visibility)
        // While the mode is open a plain tap toggles selection: once to add b.png, once more to
        // drop it.
        fragment.itemFor(fragment.images, "b.png").performClick()
        assertEquals("2 Image(s) Selected", fragment.mActionMode!!.title)
        fragment.itemFor(fragment.images, "b.png").performClick()
        assertEquals("1 Image(s) Selected", fragment.mActionMode!!.title)
        // unselect clears every selection and hides the checkboxes but keeps the mode open, so the
        // title reads 0.
        fragment.mActionMode.click(R.id.unselect)
        settle()
        assertEquals("0 Image(s) Selected", fragment.mActionMode!!.title)
        assertTrue(fragment.images.filterIsInstance<FileModel>().none { it.selected })
        assertEquals(View.GONE, fragment.itemFor(fragment.images, "a.png").findViewById<View>(R.id.checkbox).visibility)
    }

    @Test
    fun downloadCopiesTheSelectedImagesReplacingOlderCopies() {
        val dir = statusesDir()
        putFile(dir, "a.jpg", "new")
        putFile(dir, "b.jpg", "other")
        // The saved copy is longer than the new status, so reading back exactly "new" shows it was
        // replaced, not appended to or kept.
        putFile(savedDir, "a.jpg", "an older, longer copy")
        val fragment = startHome().images()
        fragment.itemFor(fragment.images, "a.jpg").performLongClick()
        fragment.mActionMode.click(R.id.download)
        settle()
        assertEquals("new", File(savedDir, "a.jpg").readText())
        // b.jpg was never selected, so it must not be copied.
        assertTrue(!File(savedDir, "b.jpg").exists())
        assertEquals("Images Saved", ShadowToast.getTextOfLatestToast())
        // A successful save ends the action mode.
        assertNull(fragment.mActionMode)
    }

    @Test
    fun downloadCopiesTheSelectedVideos() {
        putFile(statusesDir(), "x.mp4", "video")
        val fragment = startHome().videos()
        fragment.itemFor(fragment.videos, "x.mp4").performLongClick()
        assertEquals("1 Video(s) Selected", fragment.mActionMode!!.title)
        fragment.mActionMode.click(R.id.download)
        // No settle() comes before this read, so the copy is expected to have finished by the time
        // the click returns.
        assertEquals("video", File(savedDir, "x.mp4").readText())
        assertEquals("Videos Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsTheSelectedFilesThroughTheFileProvider() {
        putFile(statusesDir(), "a.png")
        putFile(statusesDir(), "x.mp4")
        val activity = startHome()
        val fragment = activity.images()
        fragment.itemFor(fragment.images, "a.png").performLongClick()
        fragment.mActionMode.click(R.id.share)
        // Share wraps a send-multiple intent in a chooser; the inner intent holds the type and the
        // streams.
        val chooser = activity.startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("image/*", send.type)
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(1, uris.size)
        assertEquals("content", uris[0].scheme)
        assertEquals("com.quavilix.whatstatusdownloader.provider", uris[0].authority)
        // The content uri's path still ends with the status's place under external storage.
        assertTrue(uris[0].path!!.endsWith("/WhatsApp/Media/.Statuses/a.png"))
        val videos = activity.videos()
        videos.itemFor(videos.videos, "x.mp4").performLongClick()
        videos.mActionMode.click(R.id.share)
        assertEquals("video/*", activity.startedIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun aFailedSaveSaysSoAndKeepsTheSelection() {
        putFile(statusesDir(), "a.png")
        putFile(statusesDir(), "x.mp4")
        // A plain file named like the saved folder stands where the folder must go, so both saves
        // fail.
        savedDir.writeText("a file where the folder should be")
        val activity = startHome()
        val images = activity.images()
        images.itemFor(images.images, "a.png").performLongClick()
        images.mActionMode.click(R.id.download)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"))
        // After the failure the mode stays open with the file still selected.
        assertEquals("1 Image(s) Selected", images.mActionMode!!.title)
        val videos = activity.videos()
        videos.itemFor(videos.videos, "x.mp4").performLongClick()
        videos.mActionMode.click(R.id.download)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"))
        assertEquals("1 Video(s) Selected", videos.mActionMode!!.title)
    }

    @Test
    fun saveAndShareWithNothingSelectedOnlySaySo() {
        val dir = statusesDir()
        putFile(dir, "a.png")
        putFile(dir, "x.mp4")
        val activity = startHome()
        val images = activity.images()
        images.itemFor(images.images, "a.png").performLongClick()
        images.mActionMode.click(R.id.unselect)
        images.mActionMode.click(R.id.download)
        assertEquals("No Images Selected", ShadowToast.getTextOfLatestToast())
        images.mActionMode.click(R.id.share)
        assertEquals("No Image Selected", ShadowToast.getTextOfLatestToast())
        val videos = activity.videos()
        videos.itemFor(videos.videos, "x.mp4").performLongClick()
        videos.mActionMode.click(R.id.unselect)
        videos.mActionMode.click(R.id.download)
        assertEquals("No Videos Selected", ShadowToast.getTextOfLatestToast())
        videos.mActionMode.click(R.id.share)
        assertEquals("No Video Selected", ShadowToast.getTextOfLatestToast())
        // With nothing selected neither share starts an intent and neither save creates the saved
        // folder.
        assertNull(activity.startedIntent())
        assertTrue(!savedDir.exists())
    }

    @Test
    fun tappingAVideoPlaysItFullScreen() {
        val file = putFile(statusesDir(), "x.mp4")
        val activity = startHome()
        val player = activity.open(activity.videos(), activity.page<VideosFragment>().videos, file)
        assertTrue(player is FullscreenVideoViewActivity)
        // FullscreenVideoView holds its VideoView as its first child; the shadow records the path
        // set on it and its play state.
        val videoView = player.findViewById<FullscreenVideoView>(R.id.fullscreenVideoView).getChildAt(0) as VideoView
        assertEquals(file.path, shadowOf(videoView).videoPath)
        // START means playback was started on opening, not only prepared.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)
    }
}
