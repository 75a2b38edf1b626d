// Stand-in for Google Mobile Ads, an ad service that no registry here serves: only the members this
// app calls. The banner is an empty view that keeps its size and listener; no ad server is
// reachable, so each request ends in onAdFailedToLoad, posted on the main thread, as the real
// client's does without a network.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class AdSize private constructor(val width: Int, val height: Int) {

  companion object {

    val BANNER = AdSize(320, 50)
  }
}

class AdRequest private constructor() {

  class Builder {

    fun build() = AdRequest()
  }

  companion object {

    const val ERROR_CODE_NETWORK_ERROR = 2
  }
}

abstract class AdListener {

  open fun onAdLoaded() {}

  open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  FrameLayout(context, attrs) {

  var adSize: AdSize? = null

  var adListener: AdListener? = null

  /**
   * The request is ignored and no ad size or unit id is needed, unlike the real AdView, which
   * throws without them.
   */
  fun loadAd(adRequest: AdRequest) {

    Handler(Looper.getMainLooper()).post {
      adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR)
    }
  }
}
