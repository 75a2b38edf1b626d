/*
 * Tests the web screen under Robolectric, reached through the intent that the main screen's mulai
 * button starts, so its extras are the ones the app really sends. It covers the page load and
 * WebView settings, the bottom bar, the error panel and its retry button, downloads, file input,
 * the storage permission flow and the banner. ShadowFileChooserParams supplies
 * FileChooserParams.parseResult for the one test that picks files. Most tests call web(), which
 * creates, starts and resumes a new activity each time.
 */
package id.quavelor.erkammadrasah

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.time.Duration

/**
 * Stands for the WebView provider, which Robolectric lacks: a picked file's Uri, or null on
 * cancel.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {

  companion object {
    @JvmStatic
    @Implementation
    fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
      data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
  }
}

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

  /**
   * The practice address that mulai passes, against which several loaded URLs are compared.
   */
  private val practice = "https://erkam-latihan.kemenag.go.id/#/passport/login"

  private val app = RuntimeEnvironment.getApplication()

  /** Opens the web screen as the main screen's mulai button does. */
  private fun open(): ActivityController<WebActivity> {
    val main = launch().get()
    main.findViewById<Button>(R.id.mulai)!!.performClick()
    // The controller is returned before create(), so a test can stop after onCreate, as the banner
    // test does.
    return Robolectric.buildActivity(WebActivity::class.java, shadowOf(main).nextStartedActivity)
  }

  private fun web() = open().setup().get()

  private fun WebActivity.webView() = findViewById<WebView>(R.id.webView)!!

  /**
   * Takes the latest dialog of any kind and casts it to the AndroidX AlertDialog; a platform
   * dialog there would throw ClassCastException.
   */
  private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

  private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

  /**
   * Runs every task now due on the main looper, including dialog button handlers and dismissals.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun loadsThePageWithItsTitleAndUpArrow() {
    val activity = web()
    val webView = activity.webView()
    assertEquals(practice, shadowOf(webView).lastLoadedUrl)
    assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    // The WebView's default user agent is expected to have been replaced by this fixed string.
    assertEquals("Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0", webView.settings.userAgentString)
    // True means the client took the load over itself, and the next assertion shows that it loaded
    // the URL in this same view.
    assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, "https://erkam.kemenag.go.id/"))
    assertEquals("https://erkam.kemenag.go.id/", shadowOf(webView).lastLoadedUrl)
    val progress = activity.findViewById<ProgressBar>(R.id.progres)!!
    // Any progress below 100 shows the bar, and 100 hides it with GONE, so it takes no space.
    webView.webChromeClient!!.onProgressChanged(webView, 40)
    assertEquals(View.VISIBLE, progress.visibility)
    webView.webChromeClient!!.onProgressChanged(webView, 100)
    assertEquals(View.GONE, progress.visibility)
    val bar = activity.supportActionBar!!
    assertEquals("Latihan eRKAM Online", bar.title)
    // Only the DISPLAY_HOME_AS_UP bit is tested, whatever other display options are set.
    assertTrue(bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    // Up is handled and leads to the parent that the manifest names.
    assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
    assertEquals(TampilUtama::class.java.name, activity.supportParentActivityIntent!!.component!!.className)
  }

  @Test
  fun bottomBarGoesBackForwardAndReloads() {
    val activity = web()
    val webView = activity.webView()
    val shadow = shadowOf(webView)
    val bar = activity.findViewById<BottomNavigationView>(R.id.nav_web)!!
    // The pages the view has visited.
    shadow.pushEntryToHistory(practice)
    shadow.pushEntryToHistory("https://erkam.kemenag.go.id/")
    bar.selectedItemId = R.id.navigation_backward
    assertEquals(1, shadow.goBackInvocations)
    bar.selectedItemId = R.id.navigation_forward
    assertEquals(1, shadow.goForwardInvocations)
    // Forward stays selected after it acts, so the listener is expected to return true when it
    // navigates.
    assertEquals(R.id.navigation_forward, bar.selectedItemId)
    bar.selectedItemId = R.id.navigation_refresh
    assertEquals(1, shadow.reloadInvocations)
    // Nothing ahead: forward does nothing and is not selected.
    bar.selectedItemId = R.id.navigation_forward
    assertEquals(1, shadow.goForwardInvocations)
    // Selection stays on refresh, which shows that the listener returned false for the forward tap
    // it ignored.
    assertEquals(R.id.navigation_refresh, bar.selectedItemId)
  }

  /**
   * Drives the deprecated four-argument error callback with the code and message of a failed host
   * lookup.
   */
  @Suppress("DEPRECATION")
  private fun fail(webView: WebView) =
    webView.webViewClient.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", practice)

  @Test
  fun failedPageShowsTheErrorPanelUntilARetryLoads() {
    val activity = web()
    val webView = activity.webView()
    val client = webView.webViewClient
    val panel = activity.findViewById<View>(R.id.lLayoutRequestError)!!
    val retry = activity.findViewById<Button>(R.id.btnRetry)!!
    assertEquals(View.GONE, panel.visibility)
    fail(webView)
    assertEquals(View.VISIBLE, panel.visibility)
    retry.performClick()
    assertEquals(1, shadowOf(webView).reloadInvocations)
    // Advancing the clock 200 ms runs any task posted with a delay up to then, so the panel is
    // expected to be hidden within that time after a successful retry.
    webView.webViewClient.onPageFinished(webView, practice)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    assertEquals(View.GONE, panel.visibility)
  }

  @Test
  fun retryReloadsOnlyAfterAnErrorAndAFailedRetryKeepsThePanel() {
    val activity = web()
    val webView = activity.webView()
    val retry = activity.findViewById<Button>(R.id.btnRetry)!!
    // A retry before any error must not reload, so the button depends on an error having been
    // recorded.
    retry.performClick()
    assertEquals(0, shadowOf(webView).reloadInvocations)
    fail(webView)
    retry.performClick()
    // Here the retry fails again before the page finishes, and one second later the panel is still
    // shown, so a finish that follows a failure is not taken as a success.
    fail(webView)
    webView.webViewClient.onPageFinished(webView, practice)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lLayoutRequestError)!!.visibility)
  }

  @Test
  fun downloadLinkQueuesTheFileIntoDownloads() {
    val activity = web()
    // The URL and the content disposition both name rkam.pdf, so either source gives the file name
    // that is checked.
    shadowOf(activity.webView()).downloadListener.onDownloadStart("https://erkam.kemenag.go.id/files/rkam.pdf",
      "agent", "attachment; filename=\"rkam.pdf\"", "application/pdf", 1024)
    // Robolectric's DownloadManager records each enqueued request, so it can be inspected without
    // downloading.
    val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
    assertEquals(1, manager.requestCount)
    val request = shadowOf(manager.getRequest(0))
    assertEquals(Uri.parse("https://erkam.kemenag.go.id/files/rkam.pdf"), request.uri)
    // Only the end of the path is checked, because the external storage root differs between
    // environments.
    assertTrue(request.destination.path!!.endsWith(Environment.DIRECTORY_DOWNLOADS + "/rkam.pdf"))
    assertEquals("Downloading file", ShadowToast.getTextOfLatestToast())
  }

  @Test
  @Config(shadows = [ShadowFileChooserParams::class])
  fun fileInputGetsThePickedFileExactlyOnce() {
    val activity = web()
    val webView = activity.webView()
    val answers = mutableListOf<Array<Uri>?>()
    val callback = ValueCallback<Array<Uri>> { answers.add(it) }
    // Only createIntent matters here: the chooser is expected to start that intent for a result.
    val params = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("*/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }
    // An earlier chooser still waiting is answered with null first.
    assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, callback, params))
    // The second call answers the first callback with null before keeping the new one, so answers
    // holds exactly one null.
    assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, callback, params))
    assertEquals(listOf<Array<Uri>?>(null), answers)
    val chooser = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
    val file = Uri.parse("content://media/rkam.xlsx")
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
    // The same result is delivered twice, yet answers grows by only one, so the callback is
    // expected to be cleared after its first answer.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
    assertEquals(2, answers.size)
    assertArrayEquals(arrayOf(file), answers[1])
    // A cancelled pick ends the page's request with no file.
    webView.webChromeClient!!.onShowFileChooser(webView, callback, params)
    // RESULT_CANCELED with no data goes through parseResult to null, and the page still gets
    // exactly one answer.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals(3, answers.size)
    assertNull(answers[2])
  }

  @Test
  fun storagePermissionIsAskedOnOpening() {
    val activity = web()
    // setup() runs the lifecycle, during which the request is expected to be made;
    // lastRequestedPermission holds the most recent one.
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(100, request.requestCode)
    assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
  }

  @Test
  fun afterADenialAReasonIsShownThenTheSettingsOrARefusal() {
    // With the rationale flag true, the activity is expected to show its reason dialog before it
    // asks.
    shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
    var activity = web()
    // A plain denial before: the reason dialog, whose "Izinkan" asks again and "Batal" closes it.
    val dialog = dialog()
    assertEquals("Untuk menyimpan data dibutuhkan akses media penyimpanan", dialog.text(android.R.id.message))
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
    assertEquals(100, shadowOf(activity).lastRequestedPermission.requestCode)
    // A new activity, so the negative button is tried on a reason dialog of its own.
    activity = web()
    dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    idle()
    assertFalse(dialog().isShowing)
    // Denied again while a reason may still be given: the reason dialog once more.
    activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
    assertTrue(dialog().isShowing)
    // The user chose not to be asked again: the dialog leads to the app's settings.
    shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)
    activity = web()
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
    // Request code 101 keeps the return from settings apart from the permission request's code
    // 100.
    val settings = shadowOf(activity).nextStartedActivityForResult
    assertEquals(101, settings.requestCode)
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
    // Uri.fromParts builds a package: Uri with the app's name, the form the application details
    // screen takes.
    assertEquals(Uri.fromParts("package", app.packageName, null), settings.intent.data)
    // A denial that may not be explained is only told.
    activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals("Tidak diberikan izin.", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun bannerGetsItsListenerAndRequests() {
    // Only create() runs: the banner is expected to request an ad during onCreate, and the
    // listener is swapped before the posted failures run.
    val controller = open().create()
    val adView = controller.get().findViewById<AdView>(R.id.adView)!!
    // The activity must already have set a listener of its own.
    assertTrue(adView.adListener != null)
    var failures = 0
    adView.adListener = object : AdListener() {
      override fun onAdFailedToLoad(errorCode: Int) {
        failures++
      }
    }
    idle()
    // Each loadAd posts one onAdFailedToLoad that reads the listener only when it runs, so two
    // failures mean two requests were made and the replaced listener counted both.
    assertEquals(2, failures)
  }
}
