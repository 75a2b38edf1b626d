/*
 * Shows a web page named by the "web" intent extra in an embedded WebView, titled by the "judul"
 * extra, with back, forward and refresh in a bottom bar and a banner ad below. onCreate first runs
 * the storage permission flow, whose outcome comes back through onRequestPermissionsResult,
 * onActivityResult or onPostResume, each ending in onPermissionGranted. Load errors reported by
 * the inner ProgressWebClient set hasError and show an error panel. The retry button reloads the
 * page, and once a retried load finishes without error a delayed Handler message hides the panel.
 * File pickers asked for by the page are started for a result, and the pending ValueCallback waits
 * in a field until onActivityResult hands it the chosen files.
 */
package id.quavelor.erkammadrasah

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.View
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView

class WebActivity : AppCompatActivity() {
    /**
     * The page's pending file-picker callback, set in onShowFileChooser and cleared once
     * onActivityResult or a newer picker request has answered it, so at most one is outstanding.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds one boolean, keyed by the storage permission name, that onCreate sets true after its
     * first request attempt.
     */
    private lateinit var prefs: SharedPreferences

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    lateinit var adView: AdView
    /**
     * Set by onReceivedError and cleared when a retry starts a reload; it gates both the retry
     * button and the panel hide in onPageFinished.
     */
    private var hasError = false
    /**
     * True only between a retry click and the next onPageFinished, so an ordinary navigation never
     * schedules the panel hide.
     */
    private var retrying = false
    /**
     * Set when the user is sent to the app settings screen, so that onPostResume re-checks the
     * permission on return.
     */
    private var isChek = false
    /**
     * Single-Uri callback read only by the pre-Lollipop branch of onActivityResult.
     */
    private var fileCallback: ValueCallback<Uri>? = null

    /**
     * Returning true marks the tapped item as handled. Back returns true even with no history,
     * forward returns true only when a forward step was taken and otherwise falls through to
     * false, and refresh always returns true.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener {
        item ->
        when (item.itemId) {
          R.id.navigation_backward -> {
            if (webView.canGoBack()) {
              webView.goBack()
            }
            return@OnNavigationItemSelectedListener true
          }
          R.id.navigation_forward ->
            if (webView.canGoForward()) {
              webView.goForward()
              return@OnNavigationItemSelectedListener true
            }
          R.id.navigation_refresh ->{
            webView.reload()
            return@OnNavigationItemSelectedListener true
          }
        }
      false
    }
    private fun createHandler(): Handler {
        // Every message hides the error panel, whatever its what code.
        return object : Handler() {
            override fun handleMessage(msg: Message) {
                errorLayout.visibility = View.GONE
                super.handleMessage(msg)
            }
        }
    }

    private fun sendDelayedHideMessage() {
        // Message code 10000 is posted with a 200 ms delay, so the panel goes away 200 ms after the
        // retried page finishes cleanly.
        handler.sendEmptyMessageDelayed(10000, 200)
    }
    private lateinit var errorLayout: LinearLayout
    private lateinit var handler: Handler

    @SuppressLint("WrongConstant")
    private fun makeErrorLayoutVisible() {
        errorLayout.visibility = View.VISIBLE
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before any WebView is created, so it comes before setContentView, which
        // inflates the WebView; it makes the WebView draw the whole page, not only its visible
        // part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw()
        }
        setContentView(R.layout.activity_web)

        prefs = getSharedPreferences("permissionStatus", Context.MODE_PRIVATE)

        //Ijin
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
           // A rationale is due, so the dialog explains first and the request runs only if the
           // user taps Izinkan; Batal just closes the dialog.
           if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Izinkan akses penyimpanan")
                builder.setMessage("Untuk menyimpan data dibutuhkan akses media penyimpanan")
                builder.setPositiveButton("Izinkan", DialogInterface.OnClickListener { dialog, which ->
                    dialog.cancel()
                    ActivityCompat.requestPermissions(this@WebActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            PERMISSION_REQUEST_CODE)
                })
                builder.setNegativeButton("Batal", CancelClickListener)
                builder.show()
            } else {
                // No rationale is due but the flag shows a request already ran, so the user is
                // offered this package's app details settings screen instead of a new request; the
                // return is handled in onActivityResult and onPostResume.
                if (prefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Izinkan akses penyimpanan")
                    builder.setMessage("Untuk menyimpan data dibutuhkan akses media penyimpanan")
                    builder.setPositiveButton("Izinkan", DialogInterface.OnClickListener { dialog, which ->
                        dialog.cancel()
                        isChek = true
                        val m_intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        m_intent.data = Uri.fromParts("package", packageName, null)
                        startActivityForResult(m_intent, REQUEST_SETTINGS)
                        Toast.makeText(baseContext, "Buka Pengaturan dan Izinkan Penyimpanan", Toast.LENGTH_LONG).show()
                    })
                    builder.setNegativeButton("Batal", SettingsCancelListener)
                    builder.show()
                } else {
                    //just request the permission
                    ActivityCompat.requestPermissions(this@WebActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            PERMISSION_REQUEST_CODE)
                }
            }
            // This runs on every launch without the permission, whichever branch was taken, so the
            // first launch requests directly and later ones take the settings path when no
            // rationale is due; commit writes synchronously.
            val permissionStatusEditor = prefs.edit()
            permissionStatusEditor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
            permissionStatusEditor.commit()
        } else {
           onPermissionGranted()
        }
        val web = intent.getStringExtra("web")
        val judul = intent.getStringExtra("judul")
        val btnRetry = this.findViewById<Button>(R.id.btnRetry)
        // Does nothing unless an error is showing. hasError is cleared right after the reload
        // starts, so an error in the reload sets it again and the panel stays.
        btnRetry.setOnClickListener { v ->
            if (v.id == R.id.btnRetry) {
                if (hasError) {
                    retrying = true
                    webView.reload()
                    hasError = false
                }
            }
        }
        errorLayout = this.findViewById(R.id.lLayoutRequestError)
        handler = createHandler()
        progressBar = this.findViewById(R.id.progres)
        webView = this.findViewById(R.id.webView)
        // JavaScript and DOM storage are on for the loaded pages, while file access is off.
        webView.settings.javaScriptEnabled = true
        webView.settings.setDomStorageEnabled(true)
        webView.settings.allowFileAccess = false
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.setSupportZoom(true)
        webView.setScrollbarFadingEnabled(false)
        webView.settings.builtInZoomControls = true
        // Every request sends this fixed user agent in place of the WebView default.
        webView.settings.userAgentString = "Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0"
        webView.webViewClient = ProgressWebClient(progressBar)

        webView.webChromeClient = object : WebChromeClient() {
            // Shows the bar on each progress update and hides it at 100, so each new load brings
            // it back.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.visibility = View.VISIBLE
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE

                }
            }

            override fun onShowFileChooser(
                    myWebView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
            ): Boolean {
                // A newer picker request answers any still-pending one with null, so that page is
                // not left waiting, and then takes over the slot.
                if (this@WebActivity.filePathCallback != null) {
                    this@WebActivity.filePathCallback!!.onReceiveValue(null)
                    this@WebActivity.filePathCallback = null
                }
                this@WebActivity.filePathCallback = filePathCallback
                val intent = fileChooserParams.createIntent()
                try {
                    // Returning true tells the WebView that this activity will answer the
                    // callback, which onActivityResult does; if no app can handle the intent, the
                    // slot is cleared and false is returned.
                    startActivityForResult(intent, WebActivity.fileChooserRequestCode)
                } catch (e: ActivityNotFoundException) {
                    this@WebActivity.filePathCallback = null
                    return false
                }
                return true

            }


        }
        webView.loadUrl(web.toString())
        // Hands each page download to the system DownloadManager. The file name is guessed from
        // the URL, Content-Disposition and MIME type; for example, Content-Disposition
        // "attachment; filename=rapor.pdf" saves as rapor.pdf in the public Downloads folder.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                val request = DownloadManager.Request(Uri.parse(url))
                val fileName =  URLUtil.guessFileName(url, contentDisposition, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner()
                    // Keeps the notification visible during the download and after it completes,
                    // and lets the media scanner index the file.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                }
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                Toast.makeText(applicationContext, "Downloading file", Toast.LENGTH_LONG).show()

        }
        // Both !! calls need a theme that provides an action bar; the title comes from the judul
        // extra.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = judul
        adView = this.findViewById(R.id.adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        val adView1 = AdView(this)
        adView1.adSize = AdSize.BANNER
        adView.adListener = object: AdListener() {
            override fun onAdLoaded() {
                adView.visibility
            }
        }
        val adRequest1: AdRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest1)

        val nb = this.findViewById<BottomNavigationView>(R.id.nav_web)
        nb.setOnNavigationItemSelectedListener(navigationListener)
    }
    override fun onPostResume() {
        super.onPostResume()

        // Applies only after the settings detour: isChek stays false otherwise, so a plain resume
        // never calls onPermissionGranted.
        if (isChek && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
             onPermissionGranted()
        }
    }

    @SuppressLint("WrongConstant")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // An empty grantResults counts as a denial, the same as a denied first entry.
            PERMISSION_REQUEST_CODE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted()

            } else {
                // Denied but a rationale is still due, so the dialog explains and offers to ask
                // again; otherwise only a toast is shown and nothing is requested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Izinkan akses penyimpanan")
                    builder.setMessage("Untuk menyimpan data dibutuhkan akses media penyimpanan")
                    builder.setPositiveButton("Izinkan", DialogInterface.OnClickListener { dialog, which ->
                        dialog.cancel()
                        ActivityCompat.requestPermissions(this@WebActivity,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                PERMISSION_REQUEST_CODE)
                    })
                    builder.setNegativeButton("Batal", RationaleCancelListener)
                    builder.show()
                } else {
                    Toast.makeText(baseContext, "Tidak diberikan izin.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    private fun onPermissionGranted() {

    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // The result code is ignored; the permission itself is checked instead.
        if (requestCode == REQUEST_SETTINGS) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //permission granted from app settings
                onPermissionGranted()
            }
        }

        // The API level decides which callback field is read: the array callback from
        // onShowFileChooser on Lollipop and later, and fileCallback before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == fileChooserRequestCode) {
                if (null == filePathCallback) {
                    return
                }
                // parseResult turns the result into a Uri array or null; for example,
                // RESULT_CANCELED gives null, which the page sees as no file picked. Clearing the
                // field afterwards lets the next picker start fresh.
                filePathCallback!!.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                                resultCode,
                                intent
                        )
                )
                filePathCallback = null
            }
        } else {
            if (requestCode == legacyFileChooserRequestCode) {
                if (null == fileCallback) {
                    return
                }
                // A missing intent or any result code other than OK yields null; otherwise the
                // single picked Uri is passed on.
                var result: Uri? = if (intent == null || resultCode != RESULT_OK)
                    null
                else
                    intent.data
                fileCallback!!.onReceiveValue(result)
                fileCallback = null
            }

        }

    }


    private inner class ProgressWebClient(private val progressBar: ProgressBar) :
            WebViewClient() {

        init {
            progressBar.visibility
        }

        /**
         * Loads every link inside this same WebView and returns true, so no link is handed to
         * another browser.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        /**
         * Schedules the panel hide only for a retried load that finished with hasError still
         * false, then clears retrying so later pages skip it.
         */
        override fun onPageFinished(view: WebView, url: String) {

            if (!hasError) {
                if (retrying) {
                    sendDelayedHideMessage()
                    retrying = false
                }
            }
            progressBar.visibility
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
        ) {
            // Setting the flag enables the retry button and blocks the hide in onPageFinished
            // until a retry clears it.
            hasError = true
            makeErrorLayoutVisible()
            super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }

    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult to tell the
     * returning flows apart.
     */
    companion object {
        private const val PERMISSION_REQUEST_CODE = 100
        private const val REQUEST_SETTINGS = 101
        val fileChooserRequestCode = 100
        private const val legacyFileChooserRequestCode = 1
    }
}
