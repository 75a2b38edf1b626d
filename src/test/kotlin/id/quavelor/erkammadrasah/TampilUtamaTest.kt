/*
 * Tests the main screen under Robolectric: the date and greeting texts, the banner and toolbar,
 * the two buttons that open the web screen and load an interstitial, the back dialog, the options
 * and drawer menus, and the store fallback. Tests change the default time zone and locale to steer
 * what the activity computes when it is created, and restore() puts both back after each test.
 * Private fields of the activity and of InterstitialAd are read by reflection through field(), and
 * shownText() opens the activity an intent names to read its first content view.
 */
package id.quavelor.erkammadrasah

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.material.navigation.NavigationView
import com.startapp.android.publish.ads.banner.Banner

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Reads a private field of the activity or of the ad stand-in. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T =
  javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Opens the screen that an intent names and returns the text it shows. */
@Suppress("UNCHECKED_CAST")
fun shownText(intent: Intent): String {

  // The class comes from the intent's component, so the intent must be explicit; setup() runs the
  // lifecycle through resume, so the layout exists before it is read.
  val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

  // The first child of the content frame is cast to TextView, so the opened screen's layout root
  // must be a TextView or a ClassCastException ends the test.
  return (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()
}

@RunWith(RobolectricTestRunner::class)
class TampilUtamaTest {

  /**
   * Captured when the test instance is made, before any test changes the defaults; restore()
   * writes both back.
   */
  private val timeZone = TimeZone.getDefault()

  private val locale = Locale.getDefault()

  /**
   * Indonesian day names in Calendar.DAY_OF_WEEK order, Sunday first, which is why expectedDate
   * subtracts 1 from the field's 1-based value.
   */
  private val days = listOf("Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")

  /**
   * Indexed directly by Calendar.MONTH, which counts January as 0.
   */
  private val months = listOf("Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus",
    "September", "Oktober", "November", "Desember")

  /**
   * JUnit runs this even when an assertion fails, so a changed zone or locale never leaks into the
   * next test.
   */
  @After
  fun restore() {
    TimeZone.setDefault(timeZone)
    Locale.setDefault(locale)
  }

  /**
   * Each call launches a new activity, so its texts reflect the default zone and locale in force
   * at that moment.
   */
  private fun main() = launch().get() as TampilUtama

  private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

  /**
   * Hour bands: 0 to 11, 12 to 14, 15 to 17, then 18 to 23; for example hour 14 gives "Selamat
   * Siang" and 15 gives "Selamat Sore". The suffix starts with a space before the newline, exactly
   * as the label holds it.
   */
  private fun greeting(hour: Int) = when (hour) {
    in 0..11 -> "Selamat Pagi"
    in 12..14 -> "Selamat Siang"
    in 15..17 -> "Selamat Sore"
    else -> "Selamat Malam"
  } + " \nBendahara BOS Madrasah"

  /**
   * Built from a new Calendar in the current default zone; the day of month is not zero-padded, so
   * weekday 4, day 5 and month index 2 read "Rabu, 5 Maret" followed by the year.
   */
  private fun expectedDate(): String {
    val now = Calendar.getInstance()
    return days[now[Calendar.DAY_OF_WEEK] - 1] + ", " + now[Calendar.DAY_OF_MONTH] + " " +
      months[now[Calendar.MONTH]] + " " + now[Calendar.YEAR]
  }

  @Test
  fun opensWithDateGreetingBannerAndToolbar() {
    // Under Locale.US the platform's own day and month names are English, and the test expects the
    // screen to show the Indonesian ones from the lists above instead.
    Locale.setDefault(Locale.US)
    val activity = main()
    assertEquals(expectedDate(), text(activity, R.id.tvDate))
    assertEquals(greeting(Calendar.getInstance()[Calendar.HOUR_OF_DAY]), text(activity, R.id.tvMainSalam))
    val banner = activity.findViewById<RelativeLayout>(R.id.layoutiklan)!!.getChildAt(0)
    assertTrue(banner is Banner)
    // rules[] holds RelativeLayout.TRUE for a verb set without an anchor, so these checks confirm
    // that ALIGN_PARENT_TOP and CENTER_HORIZONTAL were added to the banner.
    val rules = (banner.layoutParams as RelativeLayout.LayoutParams).rules
    assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP])
    assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL])
    val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
    assertEquals("E-RKAM MADRASAH", toolbar.title)
    // The action bar title matches the toolbar's only when the toolbar has been installed as the
    // support action bar.
    assertEquals(toolbar.title, activity.supportActionBar!!.title)
    assertNotNull(toolbar.navigationIcon)
  }

  @Test
  fun dateNamesEachDayAndMonthInIndonesian() {
    Locale.setDefault(Locale.US)
    // A zone k days ahead reaches each day of the week and the months around this one.
    for (k in listOf(-24, 0, 1, 2, 3, 4, 5, 6, 24)) {
      // SimpleTimeZone takes its raw offset in milliseconds and 86_400_000 is one day, so k = 1
      // moves the local date one day ahead. The product is Int arithmetic: k = 24 gives
      // 2,073,600,000, just under Int.MAX_VALUE, so a larger k would overflow.
      TimeZone.setDefault(SimpleTimeZone(k * 86_400_000, "k$k"))
      assertEquals(expectedDate(), text(main(), R.id.tvDate))
    }
    // A day name that is not English is kept as the locale gives it.
    Locale.setDefault(Locale.FRANCE)
    val day = SimpleDateFormat("EEEE", Locale.FRANCE).format(Calendar.getInstance().time)
    // Only the day name and the comma are checked, since the rest of the French date is not pinned
    // by this test.
    assertTrue(text(main(), R.id.tvDate).startsWith("$day, "))
  }

  @Test
  fun greetingFollowsTheHour() {
    // Both ends of every band are tried, so a band boundary that is off by one hour fails here.
    for (hour in listOf(0, 11, 12, 14, 15, 17, 18, 23)) {
      // A zone that puts this moment at half past the hour.
      val offset = Math.floorMod(hour * 3_600_000L + 1_800_000L - System.currentTimeMillis(), 86_400_000L)
      TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "h$hour"))
      assertEquals(greeting(hour), text(main(), R.id.tvMainSalam))
    }
  }

  private fun assertOpensWeb(activity: Activity, web: String, judul: String) {
    // nextStartedActivity removes the intent it returns, so each call of this helper consumes one
    // started activity.
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(WebActivity::class.java.name, intent.component!!.className)
    assertEquals(web, intent.getStringExtra("web"))
    assertEquals(judul, intent.getStringExtra("judul"))
  }

  @Test
  fun mulaiOpensThePracticeSiteAndLoadsAnInterstitial() {
    val activity = main()
    activity.findViewById<Button>(R.id.mulai)!!.performClick()
    assertOpensWeb(activity, "https://erkam-latihan.kemenag.go.id/#/passport/login", "Latihan eRKAM Online")
    // With no network each load fails: three reloads, then the errors are ignored.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(3, activity.field<Int>("retryCount"))
    val ad = activity.field<InterstitialAd>("interstitialAd")
    val listener = ad.field<InterstitialAdListener>("listener")
    // The listener is called by hand because InterstitialAd.loadAd only ever posts onError; after
    // dismissal the activity is expected to drop its ad.
    listener.onAdLoaded(ad)
    listener.onInterstitialDismissed(ad)
    assertNull(activity.field("interstitialAd"))
  }

  @Test
  fun tombol2OpensTheLiveSiteAndSharesTheRetries() {
    val activity = main()
    activity.findViewById<Button>(R.id.mulai)!!.performClick()
    // A click while the earlier ad still loads destroys it, so its error reloads nothing.
    activity.findViewById<Button>(R.id.tombol2)!!.performClick()
    // The first ad's error was posted before the second click. destroy() has since cleared that
    // ad's listener, and the posted task reads the listener only when it runs, so the task calls
    // nothing.
    shadowOf(Looper.getMainLooper()).runOneTask()
    assertEquals(0, activity.field<Int>("retryCount"))
    // Idling then runs the second ad's failures and reloads until the counter reaches three.
    shadowOf(Looper.getMainLooper()).idle()
    // Drops the intents started so far, so the next read returns the one from the coming tombol2
    // click.
    shadowOf(activity).clearNextStartedActivities()
    activity.findViewById<Button>(R.id.tombol2)!!.performClick()
    assertOpensWeb(activity, "https://erkam.kemenag.go.id/#/passport/login", "E-RKAM MADRASAH")
    // The counter already stands at MAX_RETRIES, so the new ad's error is not retried.
    shadowOf(Looper.getMainLooper()).runOneTask()
    // An idle looper shows that the failed load posted no further reload.
    assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
    assertEquals(3, activity.field<Int>("retryCount"))
  }

  @Test
  fun leavingDestroysTheHeldInterstitial() {
    // The controller is kept rather than the activity alone, so the test can drive pause, stop and
    // destroy.
    val controller = launch()
    controller.get().findViewById<Button>(R.id.mulai)!!.performClick()
    // Destroying happens before the looper runs, so the ad's posted error finds a cleared
    // listener.
    controller.pause().stop().destroy()
    // A destroyed ad reports no error, so nothing is reloaded.
    shadowOf(Looper.getMainLooper()).idle()
    // controller.get() still returns the destroyed activity, so its fields can be read.
    assertEquals(0, controller.get().field<Int>("retryCount"))
  }

  @Test
  fun backAsksBeforeLeaving() {
    val activity = main()
    // Back is expected to show the confirmation dialog rather than finish; its message has two
    // spaces, exactly as the app sets it.
    activity.onBackPressed()
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertEquals("Apakah  Ingin Keluar ?", shadowOf(dialog).message)
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    // The dismissal from a dialog button is posted rather than done at once, so the looper must
    // run before isShowing is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(dialog.isShowing)
    assertFalse(activity.isFinishing)
  }

  @Test
  fun optionsMenuSharesAndOpensPengembang() {
    val activity = main()
    // The options menu is on the toolbar because the toolbar serves as the action bar;
    // performIdentifierAction invokes an item as a tap would.
    val menu = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu
    menu.performIdentifierAction(R.id.share_button, 0)
    // The share intent is wrapped in a chooser, so the ACTION_SEND intent travels as the chooser's
    // EXTRA_INTENT.
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE))
    @Suppress("DEPRECATION")
    val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, share.action)
    assertEquals("text/plain", share.type)
    assertEquals("http://play.google.com/store/apps/details?id=id.quavelor.erkammadrasah",
      share.getStringExtra(Intent.EXTRA_TEXT))
    menu.performIdentifierAction(R.id.pengembang, 0)
    // shownText opens Pengembang from the started intent and reads the developer name in its
    // layout.
    assertTrue(shownText(shadowOf(activity).nextStartedActivity).contains("Sample Studio"))
  }

  @Test
  fun drawerOpensAboutStoreVersionAndOtherApps() {
    val activity = main()
    val menu = activity.findViewById<NavigationView>(R.id.nav_view)!!.menu
    // Items are tapped in the same order as their intents are read, because each
    // nextStartedActivity call consumes one; tampil3 only shows a dialog and starts nothing.
    menu.performIdentifierAction(R.id.tampil1, 0)
    // About is expected to show the same version text that the tampil3 dialog gives.
    assertTrue(shownText(shadowOf(activity).nextStartedActivity).contains("2019 1.1"))
    menu.performIdentifierAction(R.id.tampil2, 0)
    assertEquals(Uri.parse("market://details?id=id.quavelor.erkammadrasah"), shadowOf(activity).nextStartedActivity.data)
    menu.performIdentifierAction(R.id.tampil3, 0)
    val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    assertEquals(" Versi Aplikasi", dialog.title)
    assertEquals("2019 1.1", dialog.message)
    menu.performIdentifierAction(R.id.nav_send, 0)
    val other = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, other.action)
    assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"), other.data)
  }

  @Test
  fun storePageFallsBackToHttpWithoutAStoreApp() {
    val activity = main()
    val http = Uri.parse("http://play.google.com/store/apps/details?id=id.quavelor.erkammadrasah")
    // A browser is registered for the http address only, so nothing resolves the market: address.
    val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
    shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, http), browser)
    // checkActivities(true) makes startActivity throw ActivityNotFoundException for an intent that
    // nothing resolves, and this drives the activity to its http fallback.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    activity.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(R.id.tampil2, 0)
    assertEquals(http, shadowOf(activity).nextStartedActivity.data)
  }
}
