/*
 * Supplies a three-page ViewPager with an images page, a videos page and a saved page. Each page
 * is built for the current `app` value and given the hosting HomeActivity as its `homeListener`.
 * Tab titles are looked up in TAB_TITLES by the same position. The context passed in must be a
 * HomeActivity, or the cast in getItem throws ClassCastException.
 */
package com.quavilix.whatstatusdownloader.ui.home

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.quavilix.whatstatusdownloader.R
import com.quavilix.whatstatusdownloader.ui.HomeActivity
import com.quavilix.whatstatusdownloader.ui.home.images.ImagesFragment
import com.quavilix.whatstatusdownloader.ui.home.images.SavedFragment
import com.quavilix.whatstatusdownloader.ui.home.images.VideosFragment

/**
 * Order must match the getItem positions 0, 1 and 2, because getPageTitle indexes this array
 * directly by page position.
 */
private val TAB_TITLES = arrayOf(
    R.string.tab_text_1,
    R.string.tab_text_2,
    R.string.tab_text_3
)

/**
 * A [FragmentStatePagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(
    var app: String, private val context: Context,
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    // Must not exceed the size of TAB_TITLES, or getPageTitle would index past the array.
    private var count = 3
    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        when (position) {
            0 -> {
                val imagesFragment = ImagesFragment.newInstance(app)
                imagesFragment.homeListener = context as HomeActivity
               return imagesFragment
            }
            1 -> {
                val videosFragment = VideosFragment.newInstance(app)
                videosFragment.homeListener = context as HomeActivity
                return  videosFragment
            }
            2 -> {
                val savedFragment = SavedFragment.newInstance(app)
                savedFragment.homeListener = context as HomeActivity
                return savedFragment
            }
        }
        // Reached only for positions outside 0..2, and this fragment gets no homeListener.
        return VideosFragment.newInstance(app)
    }
    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged,
        // so new fragments pick up a changed `app`.
        return PagerAdapter.POSITION_NONE
    }
    override fun getPageTitle(position: Int): CharSequence? {
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        return count
    }
}
