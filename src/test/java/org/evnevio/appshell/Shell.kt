package org.evnevio.appshell

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.getcapacitor.JSObject
import org.evnevio.kavua.AppHarness
import org.json.JSONArray

/** Test helper: MainActivity with AppShell ready, and the home's views as NativeHomeView builds them. */
class Shell {
    val app = AppHarness()

    init {
        app.call("AppShell", "ready")
    }

    fun call(method: String, data: JSObject = JSObject()) = app.call("AppShell", method, data)

    val surface: ReaderSurface get() = app.bridge.webView.parent as ReaderSurface
    val home: NativeHomeView
        get() = (surface.parent as ViewGroup).let { p -> (0 until p.childCount).map(p::getChildAt).first { it is NativeHomeView } } as NativeHomeView
    val homeColor: Int get() = (home.background as ColorDrawable).color

    private val header get() = home.getChildAt(0) as ViewGroup
    private val titleStack get() = header.getChildAt(1) as ViewGroup
    val settings: View get() = header.getChildAt(0)
    val prev: View get() = titleStack.getChildAt(0)
    val date: TextView get() = titleStack.getChildAt(1) as TextView
    val next: View get() = titleStack.getChildAt(2)
    val edit: TextView get() = home.getChildAt(2) as TextView
    val tiles: List<LinearLayout>
        get() = (home.getChildAt(1) as ViewGroup).let { t -> (0 until t.childCount).map { t.getChildAt(it) as LinearLayout } }

    fun title(tile: LinearLayout) = (tile.getChildAt(0) as TextView).text.toString()
    fun subtitle(tile: LinearLayout) = (tile.getChildAt(1) as TextView).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    val backOwned: Boolean get() = app.activity.onBackPressedDispatcher.hasEnabledCallbacks()

    /** A home snapshot as the web layer sends it; each button is (id, title, subtitle, enabled, order). */
    fun model(dateTitle: String, isToday: Boolean, recent: String?, vararg buttons: JSObject) = JSObject()
        .put("dateTitle", dateTitle).put("isToday", isToday).put("mostRecentlyUsedStudyId", recent)
        .put("buttons", JSONArray(buttons.toList()))

    fun button(id: String?, title: String?, order: Int, subtitle: String? = null, enabled: Boolean = true): JSObject =
        JSObject().put("id", id).put("title", title).put("subtitle", subtitle).put("enabled", enabled).put("order", order)
}
