package org.evnevio.kavua

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import org.evnevio.appshell.AppShellPlugin
import org.evnevio.protectedtext.ProtectedTextPlugin

/**
 * The launcher activity: Capacitor's bridge with the app's two native plugins, registered before
 * the bridge is built in super.onCreate.
 */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(AppShellPlugin::class.java)
        registerPlugin(ProtectedTextPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
