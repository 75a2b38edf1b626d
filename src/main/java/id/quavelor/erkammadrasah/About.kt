/*
 * Shows a static screen: onCreate only inflates the activity_about layout, with nothing more.
 */
package id.quavelor.erkammadrasah

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class About : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_about)
  }
}
