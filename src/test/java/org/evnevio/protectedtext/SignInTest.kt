/*
 * Robolectric tests of the ProtectedText plugin's signIn, signOut, authState and devBootstrap
 * calls, driven through AppHarness against ApiServerStandIn on a loopback port. The helpers split
 * sign-in into three steps. First the plugin opens a Custom Tab (startSignIn). Then the browser's
 * request is answered by the server with a redirect to the app's scheme (browse). Finally that
 * redirect target comes back as a new ACTION_VIEW intent, after which the pending call's reply is
 * awaited. The server accepts each grant it issued only once, so every sign-in must run
 * startSignIn and browse afresh. TokenStore is read directly to see whether a token was kept.
 */
package org.evnevio.protectedtext

import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.evnevio.kavua.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ApiServerStandIn
import stubs.ShadowServiceWorkerController

const val SCHEME = "org.evnevio.kavua"

/** Calls signIn and waits for the Custom Tab it opens; returns the call's id and the tab's URL. */
fun startSignIn(app: AppHarness): Pair<String, Uri> {
    val id = app.send("ProtectedText", "signIn")
    // Waits until the call has started an activity, the Custom Tab; nextStartedActivity then
    // removes that intent, so a later startSignIn sees only its own.
    app.idleUntil { shadowOf(app.activity).peekNextStartedActivity() != null }
    return id to shadowOf(app.activity).nextStartedActivity.data!!
}

/** The browser's part: opens the tab's URL and returns where the server redirects. */
fun browse(url: Uri): Uri {
    val connection = URL(url.toString()).openConnection() as HttpURLConnection
    // The 302 from /auth/google must be read, not followed, because its Location points at the
    // app's scheme.
    connection.instanceFollowRedirects = false
    return Uri.parse(connection.getHeaderField("Location"))
}

/** Signs in through the bridge against the stand-in server; returns the call's answer. */
fun signIn(app: AppHarness): AppHarness.Reply {
    val (id, tab) = startSignIn(app)
    // Hands the redirect target, the callback carrying the grant, to the activity as the browser
    // would on returning to the app.
    app.controller.newIntent(Intent(Intent.ACTION_VIEW, browse(tab)))
    return app.await(id)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class SignInTest {
    private val server = ApiServerStandIn(SCHEME)

    @After
    fun stop() = server.close()

    @Test
    fun signInOpensTheProviderTabAndExchangesTheGrantFromTheCallback() {
        val app = AppHarness(server.base)
        val (id, tab) = startSignIn(app)
        // The query is cleared so that only the scheme, host, port and path are compared with the
        // server's /auth/google.
        assertEquals("${server.base}/auth/google", tab.buildUpon().clearQuery().build().toString())
        val callback = browse(tab)

        // An unrelated https link must not answer the pending call: the predicate never holds, so
        // the whole idleUntil(300) window passes before checking that no reply came.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/elsewhere")))
        app.idleUntil(300) { false }
        assertTrue(app.replies(id).isEmpty())

        app.controller.newIntent(Intent(Intent.ACTION_VIEW, callback))
        val answer = app.await(id).data!!
        assertEquals("ok", answer.getString("status"))
        assertEquals("Reader", answer.getString("userName"))
        assertTrue(answer.getString("webToken")!!.startsWith("web-"))
        assertNotNull(TokenStore.load(app.activity))
        assertTrue(app.call("ProtectedText", "authState").data!!.getBoolean("signedIn"))
    }

    @Test
    fun aCallbackWithoutOrWithAForeignGrantNeedsAuthAndNoServerIsOffline() {
        val app = AppHarness(server.base)
        // A callback with no grant and one with a grant the server never issued both end in
        // authRequired, each in its own call.
        for (callback in listOf("$SCHEME://auth", "$SCHEME://auth?grant=forged")) {
            val (id, _) = startSignIn(app)
            app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
            assertEquals("authRequired", app.await(id).data!!.getString("status"))
        }
        // With the server stopped, the grant cannot be exchanged and the call answers offline
        // rather than authRequired, and no token is stored.
        server.close()
        val (id, tab) = startSignIn(app)
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$SCHEME://auth?grant=any")))
        assertEquals("offline", app.await(id).data!!.getString("status"))
        assertNull(TokenStore.load(app.activity))
        assertEquals("${server.base}/auth/google", tab.buildUpon().clearQuery().build().toString())
    }

    @Test
    fun signOutClearsTheTokenAndRevokesIt() {
        val app = AppHarness(server.base)
        assertEquals("ok", signIn(app).data!!.getString("status"))

        assertEquals("ok", app.call("ProtectedText", "signOut").data!!.getString("status"))
        assertNull(TokenStore.load(app.activity))
        assertFalse(app.call("ProtectedText", "authState").data!!.getBoolean("signedIn"))
        // The revoke request may reach the server after signOut has answered, so the test waits
        // for it to appear in the server's request log.
        app.idleUntil { "POST /auth/native/revoke" in server.requests }
        assertTrue("POST /auth/native/revoke" in server.requests)
    }

    @Test
    fun devBootstrapAnswersNothingInReleaseAndTheDevOverridesInDebug() {
        // In a non-debuggable harness devBootstrap answers an empty object.
        assertEquals(0, AppHarness(server.base).call("ProtectedText", "devBootstrap").data!!.length())

        val debug = AppHarness(server.base, debuggable = true).call("ProtectedText", "devBootstrap").data!!
        assertEquals("ok", debug.getString("status"))
        assertEquals("dev-web-token", debug.getString("webToken"))
        assertEquals("devreader", debug.getString("userName"))
        // Compared with get against a boxed Int, so abs must be stored as an integer, not as a
        // string or a double.
        assertEquals(42, debug.get("abs"))
        assertEquals(listOf("rambam", "tanya"), debug.getJSONArray("activatePackages").let { a -> List(a.length()) { a.getString(it) } })
        assertTrue(debug.getBoolean("signIn"))
        assertEquals(3, debug.getInt("tabCycles"))
        assertFalse(debug.has("settingsCycles"))
    }
}
