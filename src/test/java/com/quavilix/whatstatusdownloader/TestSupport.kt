package com.quavilix.whatstatusdownloader

import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quavilix.whatstatusdownloader.models.FileModel
import com.quavilix.whatstatusdownloader.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

fun statusesDir(app: String = "WhatsApp") =
    File(Environment.getExternalStorageDirectory(), "$app/Media/.Statuses").apply { mkdirs() }

/** Where the app saves statuses: a folder named after the app (app_name). */
val savedDir get() = File(Environment.getExternalStorageDirectory(), "Status Saver")

/** Writes a real 4x4 PNG (or, for other names, a few bytes) and returns the file. */
fun putFile(dir: File, name: String, text: String = name): File {
    val file = File(dir.apply { mkdirs() }, name)
    if (name.endsWith(".png")) ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file)
    else file.writeText(text)
    return file
}

fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

/**
 * FileProvider caches its roots in a static map, which outlives the external storage folder that
 * Robolectric makes anew for each test; a device keeps one folder, so the cache starts empty here.
 */
fun startHome(): HomeActivity {
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
    return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { settle() }
}

fun HomeActivity.showPage(page: Int) {
    findViewById<ViewPager>(R.id.view_pager).currentItem = page
    settle()
}

inline fun <reified T> HomeActivity.page(): T =
    supportFragmentManager.fragments.filterIsInstance<T>().single()

/** The item view of the list entry holding the file called [name]. */
fun Fragment.itemFor(items: List<Any>, name: String): View {
    val position = items.indexOfFirst { it is FileModel && it.file.name == name }
    return requireView().findViewById<RecyclerView>(R.id.recyclerView)
        .findViewHolderForAdapterPosition(position)!!.itemView
}

/** Clicks an item of the open action mode, as its bar would. */
fun ActionMode?.click(id: Int) = this!!.menu.performIdentifierAction(id, 0)
