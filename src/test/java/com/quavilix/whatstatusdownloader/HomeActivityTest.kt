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
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun homeScreenShowsToolbarTabsAndThePagesFragments() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val toolbar = activity.findViewById<Toolbar>(R.id.my_toolbar)
        assertEquals(activity.getString(R.string.title_activity_home), toolbar.title)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(3, tabs.tabCount)
        val titles = listOf(R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3)
        titles.forEachIndexed { i, id -> assertEquals(activity.getString(id), tabs.getTabAt(i)!!.text) }
        val fragments = activity.supportFragmentManager.fragments
        assertTrue(fragments[0] is ImagesFragment)
        assertTrue(fragments[1] is VideosFragment)
        assertTrue(fragments[2] is SavedFragment)
        assertTrue(activity.findViewById<ViewPager>(R.id.view_pager).adapter === activity.sectionsPagerAdapter)
    }
}
