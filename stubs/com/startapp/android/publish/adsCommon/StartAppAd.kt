// Stand-in for the StartApp SDK, an ad service that no registry here serves: only the members this
// app calls. No ad server is reachable, so there is nothing to set up or show.
package com.startapp.android.publish.adsCommon

import android.content.Context

class StartAppAd(context: Context) {

  companion object {

    fun disableSplash() {}
  }
}

object StartAppSDK {

  fun init(context: Context, appId: String, returnAds: Boolean) {}
}
