/*
 * Runs the main screen: a toolbar, tabs tied to a view pager whose adapter is built for one of two
 * app names, a help dialog and StartApp ads. Menu items either switch the adapter's app name and
 * refresh the pager, show the help dialog, or launch rating and sharing intents. onShowAd, reached
 * through HomeListener, counts calls in shared preferences to decide when an ad appears.
 */
package com.quavilix.whatstatusdownloader.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.quavilix.whatstatusdownloader.R
import com.quavilix.whatstatusdownloader.ui.home.HomeListener
import com.quavilix.whatstatusdownloader.ui.home.SectionsPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.StartAppSDK
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener

class HomeActivity : AppCompatActivity(), HomeListener {
    /**
     * Index 0 is the default given to the pager adapter; the two app menu items pick index 0 or 1.
     */
    val apps = arrayOf("WhatsApp", "WhatsApp Business")
    /**
     * Assigned only by initDialog at the end of onCreate, so the help menu item relies on onCreate
     * having finished.
     */
    lateinit var howToDialog: AlertDialog
    lateinit var sectionsPagerAdapter: SectionsPagerAdapter
    /**
     * ad_listener calls this from its retry, so it must be assigned before loadAd passes that
     * listener.
     */
    lateinit var videoAd : StartAppAd
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false)
        videoAd = StartAppAd(this)
        videoAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, ad_listener)
        StartAppAd.disableSplash()
        StartAppSDK.setUserConsent(this,"pas", System.currentTimeMillis(), true)
        setSupportActionBar(findViewById(R.id.my_toolbar))
        supportActionBar?.title = resources.getString(R.string.title_activity_home)
        sectionsPagerAdapter = SectionsPagerAdapter(apps[0], this, supportFragmentManager)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        // Keeps up to three pages on each side of the current one alive, so their fragments are
        // not recreated while swiping.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = sectionsPagerAdapter
        val tabs: TabLayout = findViewById(R.id.tabs)
        tabs.setupWithViewPager(viewPager)
        sectionsPagerAdapter.notifyDataSetChanged()
        initDialog()
    }

    fun initDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setCustomTitle(null)
        val dialogView = layoutInflater.inflate(R.layout.how_to, null)
        builder.setView(dialogView)
        howToDialog = builder.create()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.home_menu, menu)
        return true
    }

    /**
     * Only the adapter's app field changes; notifyDataSetChanged asks the pager to rebuild its
     * pages for the new app.
     */
    private fun setUpViewPager(newApp: String) {
        sectionsPagerAdapter.app = newApp
        sectionsPagerAdapter.notifyDataSetChanged()
    }

    /**
     * Every branch, unknown items included, returns true, so no selection is passed on to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.rate -> {
                rateApp()
                true
            }
            R.id.share_app -> {
                shareApp()
                true
            }
            R.id.help -> {
                howToDialog.show()
                true
            }
            R.id.whatsapp -> {
                setUpViewPager(apps[0])
                true
            }
            R.id.whatsappbusiness -> {
                setUpViewPager(apps[1])
                true
            }
            else -> true
        }
    }

    /**
     * Tries the store's market scheme first; if no activity handles it, falls back to the web
     * address, and if that also fails the tap does nothing.
     */
    fun rateApp() {
        try {
            val rateIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName))
            startActivity(rateIntent)
        } catch (e: ActivityNotFoundException) {
            val rateIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName))
            try {
                startActivity(rateIntent)
            } catch (anfe: ActivityNotFoundException) {
                //Wow! No browser application installed. This is bad.
            }
        }
    }

    fun shareApp() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Download images/videos from your friend's WhatsApp Status using this app at: \n\n https://play.google.com/store/apps/details?id=com.quavilix.whatstatusdownloader")
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, "Share App To"))
    }

    /**
     * A failed load reloads the same rewarded video with this listener again, so retries repeat
     * with no limit or delay.
     */
    val ad_listener: AdEventListener = object : AdEventListener {
        override fun onFailedToReceiveAd(ad: Ad) {
            videoAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, this)
        }

        override fun onReceiveAd(ad: Ad) {
        }
    }

    /**
     * The count is read before it is raised by one. Examples: stored 0 or no key shows the
     * rewarded video and stores 1; stored 5 shows an interstitial and stores 6; stored 10 shows
     * the video and stores 1 again.
     */
    override fun onShowAd() {
        val prefs = getSharedPreferences("ad_prefs", MODE_PRIVATE)
        val clicks = prefs.getInt("clicks", 0)
        val editor = prefs.edit()
        editor.putInt("clicks", clicks + 1)
        // The first matching branch wins, so a multiple of 10 shows only the rewarded video and
        // never the interstitial as well.
        when {
            clicks % 10 == 0 -> {
                videoAd.showAd()
                // This later put on the same editor replaces the incremented value written above.
                editor.putInt("clicks", 1) // Reset clicks
            }
            clicks % 5 == 0 -> StartAppAd.showAd(this)
        }
        // Apply writes the preferences asynchronously and reports no failure.
        editor.apply()
    }
}
