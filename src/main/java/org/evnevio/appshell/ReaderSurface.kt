/*
 * A frame that lets its children draw beyond its bounds and padding.
 */
package org.evnevio.appshell

import android.content.Context
import android.widget.FrameLayout

class ReaderSurface(context: Context) : FrameLayout(context) {
  init {
    clipChildren = false
    clipToPadding = false
  }
}
