package org.evnevio.protectedtext

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The container that holds protected overlay views; ProtectedViewLifecycle counts it in a view tree. */
class ProtectedOverlayContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
