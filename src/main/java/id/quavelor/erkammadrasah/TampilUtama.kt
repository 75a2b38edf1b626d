/*
 * Builds the app's home screen: a date line, a time-of-day greeting, a banner ad, two buttons that
 * open login pages in WebActivity, an options menu and a navigation drawer. onCreate wires
 * everything up, and it must resolve the Indonesian day name into dayName before updateDateText
 * reads it. Each start button also builds a new interstitial that shows itself as soon as it
 * loads. The interstitialAd field is the single ad slot shared by both buttons, their listeners
 * and onDestroy.
 */
package id.quavelor.erkammadrasah

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.material.navigation.NavigationView
import com.startapp.android.publish.ads.banner.Banner
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.StartAppSDK

import java.util.Calendar

class TampilUtama : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
  /**
   * Holds the newest interstitial, or null once it has been dismissed. The listeners read this
   * field rather than their ad parameter, so a callback from an older load acts on whichever ad
   * was built last.
   */
  private var interstitialAd: InterstitialAd? = null

  /**
   * Failed-load retries counted across both buttons. Nothing in this class resets it, so after
   * three failed loads in total, no more reloads are tried until the activity is recreated.
   */
  private var retryCount = 0

  private var dateText: TextView? = null
  /**
   * Indonesian weekday name set once in onCreate and read by updateDateText. It stays null if
   * updateDateText runs before onCreate has set it.
   */
  private var dayName: String? = null
  /**
   * Bound in onCreate. Calling updateGreeting before then throws, because the field is lateinit.
   */
  lateinit var greetingText: TextView

  private lateinit var textAnimation: Animation

  companion object {
    /**
     * Caps how many times onError reloads an interstitial.
     */
    private const val MAX_RETRIES = 3
  }

  init {
    // Creates an ad object while the activity is still being constructed, before onCreate. The
    // instance is not stored.
    StartAppAd(this)
  }

  val placementId: String = "YOUR_FB_PLACEMENT_ID"

  /**
   * Asks the user to confirm leaving the app. "Ya" ends the process, and "Tidak" only closes the
   * dialog.
   */
  private fun showExitDialog() {

    var alertDialog = AlertDialog.Builder(this)

    alertDialog.setTitle(" Peringatan Keluar")

    alertDialog.setMessage("Apakah  Ingin Keluar ?")

    alertDialog.setIcon(R.mipmap.ic_launcher)

    alertDialog.setPositiveButton("Ya") { dialog, which ->

      System.exit(0)

      moveTaskToBack(true)
    }

    // One shared listener with an empty onClick serves here. The dialog closes by itself after the
    // button is pressed.
    alertDialog.setNegativeButton("Tidak", CancelClickListener.instance)
    alertDialog.show()

  }

  /**
   * Back never finishes the activity directly. It always goes through the confirmation dialog.
   */
  override fun onBackPressed() {

    showExitDialog()
  }

  /**
   * Builds "day name, day month-name year", for example "Sabtu, 5 Agustus " followed by the
   * four-digit year for a Saturday with day "5" and month "8". Only the weekday comes from
   * dayName, and the other parts come from a fresh Calendar read.
   */
  private fun updateDateText() {

    val calendar = Calendar.getInstance()

    // Mendapatkan objek Date dari calendar

    val date = calendar.time

    // Mendapatkan nomor hari (d), nomor bulan (M), dan tahun (yyyy) sebagai objek String

    val dayOfMonth = DateFormat.format("d", date) as String

    // "M" gives the month without leading zero, from "1" to "12", so toInt always succeeds and
    // exactly one branch of the when below matches.
    val month = DateFormat.format("M", date) as String

    val monthInt = month.toInt()

    var monthName: String? = null

    when (monthInt) {

      1  -> monthName = "Januari"

      2  -> monthName = "Februari"

      3  -> monthName = "Maret"

      4  -> monthName = "April"

      5  -> monthName = "Mei"

      6  -> monthName = "Juni"

      7  -> monthName = "Juli"

      8  -> monthName = "Agustus"

      9  -> monthName = "September"

      10 -> monthName = "Oktober"

      11 -> monthName = "November"

      12 -> monthName = "Desember"
    }

    val year = DateFormat.format("yyyy", date) as String

    // Menggabungkan teks

    val formattedDate = dayName + ", " + dayOfMonth + " " + monthName + " " + year

    // Set teks ke TextView

    dateText!!.text = formattedDate
  }

  /**
   * Picks one of four greetings from the 24-hour clock. For example, hour 14 falls in 12 to 14 and
   * gives "Selamat Siang". HOUR_OF_DAY is always 0 to 23, so exactly one branch matches.
   */
  private fun updateGreeting() {

    // Mendapatkan waktu saat ini

    val calendar = Calendar.getInstance()

    val hour = calendar[Calendar.HOUR_OF_DAY]

    when {

      hour >= 0 && hour < 12  -> {

        // Tampilkan "Selamat Pagi" pada TextView

        greetingText.text = "Selamat Pagi \nBendahara BOS Madrasah"
      }

      hour >= 12 && hour < 15 -> {

        // Tampilkan "Selamat Siang" pada TextView

        greetingText.text = "Selamat Siang \nBendahara BOS Madrasah"
      }

      hour >= 15 && hour < 18 -> {

        // Tampilkan "Selamat Sore" pada TextView

        greetingText.text = "Selamat Sore \nBendahara BOS Madrasah"
      }

      hour >= 18 && hour < 24 -> {

        // Tampilkan "Selamat Malam" pada TextView

        greetingText.text = "Selamat Malam \nBendahara BOS Madrasah"
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_main)

    // The banner SDK is initialised here, before the Banner view is created below, and its splash
    // ad is turned off.
    StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false)

    StartAppAd.disableSplash()

    val layout = findViewById<RelativeLayout>(R.id.layoutiklan)

    val banner = Banner(this)

    // Mengonfigurasi tata letak iklan banner

    val bannerParam = RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT,

      RelativeLayout.LayoutParams.WRAP_CONTENT
    )

    // The banner sits centered at the top of the layoutiklan container.
    bannerParam.addRule(RelativeLayout.CENTER_HORIZONTAL)

    bannerParam.addRule(RelativeLayout.ALIGN_PARENT_TOP)

    layout.addView(banner, bannerParam)

    // The first button opens the practice login page. The second button, further down, opens the
    // main login page. Both use the same ad flow.
    val button = findViewById<Button>(R.id.mulai)

    button.setOnClickListener(object : View.OnClickListener {

      override fun onClick(v: View?) {

        // WebActivity reads the page address from the "web" extra and the title from the "judul"
        // extra.
        val intent = Intent(application, WebActivity::class.java)

        intent.putExtra("web", "https://erkam-latihan.kemenag.go.id/#/passport/login")

        intent.putExtra("judul", "Latihan eRKAM Online")

        startActivity(intent)

        // A new interstitial is built on every click, after the web screen has been started, and
        // the earlier one is destroyed first. It is shown from onAdLoaded as soon as loading
        // finishes.
        interstitialAd?.destroy()

        interstitialAd = InterstitialAd(this@TampilUtama, placementId)

        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

        interstitialAd!!.setAdListener(object : InterstitialAdListener {

          override fun onError(ad: Ad, adError: AdError) {

            // Reloads the same ad after a failure until the shared retry count reaches
            // MAX_RETRIES.
            if (retryCount < MAX_RETRIES) {

              retryCount++

              interstitialAd!!.loadAd()
            }
          }

          override fun onLoggingImpression(ad: Ad) {}

          // The ad is shown the moment it finishes loading, on top of the web screen already
          // started.
          override fun onAdLoaded(ad: Ad) {

            interstitialAd!!.show()
          }

          override fun onAdClicked(ad: Ad) {}

          override fun onInterstitialDisplayed(ad: Ad) {}

          // Destroying and clearing the ad here means onDestroy and the next click find null and
          // skip destroy.
          override fun onInterstitialDismissed(ad: Ad) {

            interstitialAd!!.destroy()

            interstitialAd = null
          }
        })

        // Starts the asynchronous load. Everything after this happens in the listener callbacks
        // above.
        interstitialAd!!.loadAd()
      }
    })

    val button2 = findViewById<Button>(R.id.tombol2)

    button2.setOnClickListener(object : View.OnClickListener {

      override fun onClick(v: View?) {

        val intent = Intent(application, WebActivity::class.java)

        intent.putExtra("web", "https://erkam.kemenag.go.id/#/passport/login")

        intent.putExtra("judul", "E-RKAM MADRASAH")

        startActivity(intent)

        interstitialAd?.destroy()

        interstitialAd = InterstitialAd(this@TampilUtama, placementId)

        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

        interstitialAd!!.setAdListener(object : InterstitialAdListener {

          override fun onError(ad: Ad, adError: AdError) {

            if (retryCount < MAX_RETRIES) {

              retryCount++

              interstitialAd!!.loadAd()
            }
          }

          override fun onLoggingImpression(ad: Ad) {}

          override fun onAdLoaded(ad: Ad) {

            interstitialAd!!.show()
          }

          override fun onAdClicked(ad: Ad) {}

          override fun onInterstitialDisplayed(ad: Ad) {}

          override fun onInterstitialDismissed(ad: Ad) {

            interstitialAd!!.destroy()

            interstitialAd = null
          }
        })

        interstitialAd!!.loadAd()
      }
    })

    // These views must be bound before updateDateText and updateGreeting run further down.
    dateText = findViewById(R.id.tvDate)

    greetingText = findViewById(R.id.tvMainSalam)

    textAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_tv)

    greetingText.startAnimation(textAnimation)

    // Dapatkan nama hari saat ini

    val calendar = Calendar.getInstance()

    // "EEEE" gives the weekday in the device locale. Only English names are mapped to Indonesian
    // below. Under any other locale no branch matches, and the locale's own name is kept.
    dayName = DateFormat.format("EEEE", calendar.time) as String   // mendapatkan nama hari

    if (dayName.equals("sunday", ignoreCase = true))

      dayName = "Minggu"

    else if (dayName.equals("monday", ignoreCase = true))

      dayName = "Senin"

    else if (dayName.equals("tuesday", ignoreCase = true))

      dayName = "Selasa"

    else if (dayName.equals("wednesday", ignoreCase = true))

      dayName = "Rabu"

    else if (dayName.equals("thursday", ignoreCase = true))

      dayName = "Kamis"

    else if (dayName.equals("friday", ignoreCase = true))

      dayName = "Jumat"

    else if (dayName.equals("saturday", ignoreCase = true))

      dayName = "Sabtu"

    // Set teks awal

    updateDateText()

    // Set teks awal

    updateGreeting()

    val toolbar: Toolbar = findViewById(R.id.toolbar)

    setSupportActionBar(toolbar)

    val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)

    val actionBarDrawerToggle = ActionBarDrawerToggle(
      this, drawerLayout, toolbar,

      R.string.navigation_drawer_open, R.string.navigation_drawer_close
    )

    // The toggle listens to drawer slides so the toolbar's drawer icon follows the drawer.
    drawerLayout.setDrawerListener(actionBarDrawerToggle)

    // Sets the toggle icon to the drawer's current open or closed state right after setup.
    actionBarDrawerToggle.syncState()

    val navigationView: NavigationView = findViewById(R.id.nav_view)

    navigationView.setNavigationItemSelectedListener(this)
  }

  /**
   * Returning true makes the inflated menu visible.
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {

    // Inflate the menu; this adds items to the action bar if it is present.

    menuInflater.inflate(R.menu.menu_awal, menu)

    return true
  }

  /**
   * Releases any interstitial still held, loaded or loading, before the activity goes away.
   */
  override fun onDestroy() {

    interstitialAd?.destroy()

    super.onDestroy()
  }

  /**
   * Share and developer items are handled here and return true. Any other id goes to the
   * superclass.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {

    // Handle action bar item clicks here.

    val id = item.itemId

    if (id == R.id.share_button) {

      Toast.makeText(this, "Share", Toast.LENGTH_LONG).show()

      // Shares the app's store listing address as plain text through a chooser, so the user picks
      // the target app.
      val intent = Intent(Intent.ACTION_SEND)

      intent.type = "text/plain"

      intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here")

      val shareBody =
        "http://play.google.com/store/apps/details?id=id.quavelor.erkammadrasah"

      intent.putExtra(Intent.EXTRA_TEXT, shareBody)

      startActivity(Intent.createChooser(intent, "Share via"))

      return true
    }

    //noinspection SimplifiableIfStatement

    if (id == R.id.pengembang) {

      Toast.makeText(this, "Pengembang", Toast.LENGTH_LONG).show()

      val intent = Intent(applicationContext, Pengembang::class.java)

      startActivity(intent)

      return true
    }

    return super.onOptionsItemSelected(item)
  }

  /**
   * Each of the four handled items returns true right away, so only an unmatched id reaches the
   * drawer-closing code at the end.
   */
  @SuppressLint("WrongConstant")
  override fun onNavigationItemSelected(item: MenuItem): Boolean {  // Handle navigation view item clicks here.

    val id = item.itemId

    if (id == R.id.tampil1) {

      Toast.makeText(this, "Tentang Aplikasi", Toast.LENGTH_LONG).show()

      val intent = Intent(applicationContext, About::class.java)

      startActivity(intent)

      return true

    } else if (id == R.id.tampil2) {

      Toast.makeText(this, "Berikan Bintang", Toast.LENGTH_LONG).show()

      val appPackageName = packageName // getPackageName() from Context or Activity object

      // First tries the store app's own URI scheme. If no activity handles it, startActivity
      // throws ActivityNotFoundException and the web listing opens instead.
      try {

        startActivity(
          Intent(
            Intent.ACTION_VIEW,

            Uri.parse("market://details?id=$appPackageName")
          )
        )
      } catch (anfe: ActivityNotFoundException) {

        startActivity(
          Intent(
            Intent.ACTION_VIEW,

            Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")
          )
        )
      }

      return true

    } else if (id == R.id.tampil3) {

      Toast.makeText(this, "Versi Aplikasi", Toast.LENGTH_LONG).show()

      // A plain dialog with no buttons, closed by tapping outside it or pressing back.
      val alertDialog = AlertDialog.Builder(this)

      alertDialog.setTitle(" Versi Aplikasi")

      alertDialog.setMessage("2019 1.1")

      alertDialog.show()

      return true

    } else if (id == R.id.nav_send) {

      Toast.makeText(this, "Aplikasi Lain", Toast.LENGTH_LONG).show()

      // The BROWSABLE category limits the VIEW intent to apps that accept browsable links, such as
      // a browser or the store app.
      val intent = Intent()

      intent.action = Intent.ACTION_VIEW

      intent.addCategory(Intent.CATEGORY_BROWSABLE)

      val uri = Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")

      intent.data = uri

      startActivity(intent)

      return true
    }

    // Reached only for items not matched above, and it closes the drawer from the start edge.
    val drawer: DrawerLayout = findViewById(R.id.drawer_layout)

    drawer.closeDrawer(GravityCompat.START)

    return true
  }

  /**
   * Stateless cancel handler kept as a single shared instance for the exit dialog's negative
   * button.
   */
  private class CancelClickListener : DialogInterface.OnClickListener {

    companion object {

      val instance: CancelClickListener = CancelClickListener()
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {}
  }
}
