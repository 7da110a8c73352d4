// Stand-in for the device's WebView provider, which Robolectric lacks: Capacitor's Bridge asks the
// provider for its ServiceWorkerController and for the installed WebView package. This is not the
// WebView engine; it only lets the Bridge start. Used by the tests and the README start.
package stubs

import android.content.pm.PackageInfo
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            // Throws, unlike the platform, which returns the service-worker settings.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("no service-worker settings in this stand-in")

            override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
        }
    }
}

object WebViewHost {
    /** Reports an installed WebView package, as a device with a WebView provider does. */
    fun install() {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.android.webview"
                versionName = "124.0.0.0"
            },
        )
    }
}
