package com.quavilix.whatstatusdownloader

import android.graphics.Bitmap
import android.graphics.Canvas
import com.quavilix.whatstatusdownloader.ui.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not part of the test run: the README's example. Puts the files of -Dstatuses=DIR where the app
 * reads WhatsApp's statuses, starts HomeActivity as Android would and saves the screen as
 * target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreenshot {
    @Test
    fun saveHomeScreen() {
        val source = File(System.getProperty("statuses") ?: error("name the folder with -Dstatuses=DIR"))
        source.listFiles()!!.forEach { it.copyTo(File(statusesDir(), it.name), overwrite = true) }
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        repeat(50) { Thread.sleep(20); settle() }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/home.png")
    }
}
