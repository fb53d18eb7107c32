/*
 * Robolectric tests of the home screen: its toolbar, three tabs and their fragments, the app
 * switch in the menu, the rate, share and help items, and the ad pacing count kept in the
 * "ad_prefs" preferences. Status files are written with putFile before startHome so the first load
 * sees them, and menu items are fired through the menu helper. Started activities are read back
 * from the shadow activity's queue of started intents rather than launched.
 */
package com.quavilix.whatstatusdownloader

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.quavilix.whatstatusdownloader.ui.HomeActivity
import com.quavilix.whatstatusdownloader.ui.home.images.ImagesFragment
import com.quavilix.whatstatusdownloader.ui.home.images.SavedFragment
import com.quavilix.whatstatusdownloader.ui.home.images.VideosFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import com.quavilix.whatstatusdownloader.models.FileModel
import org.junit.Assert.assertNull

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun homeScreenShowsToolbarTabsAndThePagesFragments() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Runs posted main-looper work so the pager has attached its fragments before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val toolbar = activity.findViewById<Toolbar>(R.id.my_toolbar)
        assertEquals(activity.getString(R.string.title_activity_home), toolbar.title)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(3, tabs.tabCount)
        val titles = listOf(R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3)
        titles.forEachIndexed { i, id -> assertEquals(activity.getString(id), tabs.getTabAt(i)!!.text) }
        // Relies on the fragments being listed in tab order: images, videos, then saved.
        val fragments = activity.supportFragmentManager.fragments
        assertTrue(fragments[0] is ImagesFragment)
        assertTrue(fragments[1] is VideosFragment)
        assertTrue(fragments[2] is SavedFragment)
        assertTrue(activity.findViewById<ViewPager>(R.id.view_pager).adapter === activity.sectionsPagerAdapter)
    }

    /**
     * Fires a toolbar menu item by id, as a tap on it would.
     */
    private fun HomeActivity.menu(id: Int) =
        findViewById<Toolbar>(R.id.my_toolbar).menu.performIdentifierAction(id, 0)

    @Test
    fun switchingAppRecreatesThePagesForItsStatusesFolder() {
        // Only the business app's folder gets a file, so finding b.png proves the pages reread the
        // switched folder, not the default one.
        putFile(statusesDir("WhatsApp Business"), "b.png")
        val activity = startHome()
        activity.menu(R.id.whatsappbusiness)
        settle()
        // The pages are rebuilt for the new app, so the fragments are looked up after settling
        // rather than kept from before the switch.
        val images = activity.page<ImagesFragment>()
        assertEquals("WhatsApp Business", images.app)
        assertEquals("WhatsApp Business", activity.page<VideosFragment>().app)
        assertEquals(listOf("b.png"), images.images.filterIsInstance<FileModel>().map { it.file.name })
    }

    @Test
    fun rateOpensTheMarketLinkElseTheWebPageElseNothing() {
        val activity = startHome()
        val market = "market://details?id=com.quavilix.whatstatusdownloader"
        val web = "http://play.google.com/store/apps/details?id=com.quavilix.whatstatusdownloader"
        activity.menu(R.id.rate)
        assertEquals(market, shadowOf(activity).nextStartedActivity.dataString)
        // From here Robolectric starts only intents that some activity resolves; none resolves the
        // market link, so the next rate starts nothing.
        shadowOf(activity.application).checkActivities(true)
        activity.menu(R.id.rate)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Registering a browser for the exact web URL lets that second choice resolve, so rate now
        // falls back to the web page.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        activity.menu(R.id.rate)
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun shareAppAndHelpOpenTheChooserAndTheHowToDialog() {
        val activity = startHome()
        activity.menu(R.id.share_app)
        // share_app starts a chooser; the wrapped send intent sits under EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        activity.menu(R.id.help)
        // help must show the how-to dialog, and it must be the latest dialog Robolectric saw, not
        // another one.
        assertTrue(activity.howToDialog.isShowing)
        assertTrue(ShadowDialog.getLatestDialog() === activity.howToDialog)
    }

    @Test
    fun viewingAStatusCountsTowardsTheAdPacing() {
        putFile(statusesDir(), "a.png")
        val activity = startHome()
        val images = activity.page<ImagesFragment>()
        images.itemFor(images.images, "a.png").performClick()
        // Reads -1 if nothing was written, so 1 shows that one tap on a status stored exactly one
        // count.
        assertEquals(1, activity.getSharedPreferences("ad_prefs", Context.MODE_PRIVATE).getInt("clicks", -1))
    }

    @Test
    fun adPacingCountsOnAndStartsAgainAfterTheVideoAtTen() {
        val activity = startHome()
        val prefs = activity.getSharedPreferences("ad_prefs", Context.MODE_PRIVATE)
        // Each pair is the stored count before onShowAd and the count after: 4 becomes 5, 5
        // becomes 6, and 10 wraps to 1.
        for ((stored, next) in listOf(4 to 5, 5 to 6, 10 to 1)) {
            prefs.edit().putInt("clicks", stored).commit()
            activity.onShowAd()
            assertEquals(next, prefs.getInt("clicks", -1))
        }
    }
}
