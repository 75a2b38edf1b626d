// Stand-in for the StartApp banner, an ad service that no registry here serves: a plain empty
// view, since no ad server is reachable to fill it.
package com.startapp.android.publish.ads.banner

import android.content.Context
import android.widget.FrameLayout

/**
 * Only a Context constructor: unlike StartApp's banner, it cannot be inflated from XML.
 */
class Banner(context: Context) : FrameLayout(context)
