/*
 * Runs the app under Robolectric with native graphics, finds the launcher activity through the
 * package manager, prints the action bar title and the text of four views, then draws the window's
 * decor view into a PNG file. launch() is shared by the other test classes, which take the
 * controller it returns already set up.
 */
package id.quavelor.erkammadrasah

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * Starts the app as the launcher does, resolving its MAIN/LAUNCHER activity from the manifest.
 */
fun launch(): ActivityController<Activity> {

  val context = RuntimeEnvironment.getApplication()

  // setPackage limits the lookup to this app's own activities, so no other launcher entry can
  // answer.
  val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)

  // The !! ends the run with a NullPointerException when no activity answers the launcher intent.
  val name = context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name

  @Suppress("UNCHECKED_CAST")
  return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
}

/**
 * The app's start, run with `mvn -B test -Dtest=Start`: opens the main screen, prints the texts it
 * shows and saves it as target/TampilUtama.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

  @Test
  fun start() {

    val activity = launch().get() as AppCompatActivity

    println("Title: " + activity.supportActionBar!!.title)

    // Each id is read as a TextView; Button extends TextView, so one lookup serves both and the
    // is-check only picks the label.
    for (id in intArrayOf(R.id.tvMainSalam, R.id.tvDate, R.id.mulai, R.id.tombol2)) {

      val view = activity.findViewById<TextView>(id)

      println((if (view is Button) "Button: " else "Text: ") + view.text)
    }

    val decor = activity.window.decorView

    // createBitmap throws when a side is zero, so this needs the laid-out size that setup() gives
    // the decor view.
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)

    decor.draw(Canvas(bitmap))

    // PNG is lossless, so the quality of 100 is ignored; the path is relative to the working
    // directory, and a missing target folder makes outputStream throw.
    File("target/TampilUtama.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

    println("Screen saved: target/TampilUtama.png")
  }
}
