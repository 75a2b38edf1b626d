// Stand-in for the Facebook Audience Network client, an ad service that no registry here serves:
// only the members this app calls. No ad server is reachable, so a load ends in onError, posted on
// the main thread, as the real client's does without a network.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

interface Ad

class AdError(val errorCode: Int, val errorMessage: String) {

  companion object {

    val NETWORK_ERROR = AdError(1000, "Network Error")
  }
}

interface InterstitialAdListener {

  fun onError(ad: Ad, adError: AdError)

  fun onAdLoaded(ad: Ad)

  fun onAdClicked(ad: Ad)

  fun onLoggingImpression(ad: Ad)

  fun onInterstitialDisplayed(ad: Ad)

  fun onInterstitialDismissed(ad: Ad)
}

object AdSettings {

  // Test devices only change what a server sends, and there is none.
  fun addTestDevice(deviceIdHash: String) {}
}

/**
 * The context and placement id are ignored here; the real client uses the placement id to request
 * its ad.
 */
class InterstitialAd(context: Context, placementId: String) : Ad {

  private var listener: InterstitialAdListener? = null

  fun setAdListener(listener: InterstitialAdListener) {

    this.listener = listener
  }

  fun loadAd() {

    Handler(Looper.getMainLooper()).post { listener?.onError(this, AdError.NETWORK_ERROR) }
  }

  // An interstitial shows only once loaded, and none ever loads here.
  fun show(): Boolean = false

  // A destroyed ad reports nothing more.
  fun destroy() {

    listener = null
  }
}
