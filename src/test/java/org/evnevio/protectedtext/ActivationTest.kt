/*
 * Drives ProtectedText's activation methods over the bridge while AppHarness points its API base
 * at an ApiServerStandIn. Each test gets its own server and harness as instance fields, and the
 * server is closed after every test. The tests cover activate signed out and signed in, an
 * installed package that needs no request, an activationState that follows the package file, its
 * key and its registry record, deactivate removing all three, and the v2 package answers, first
 * refused by the server and then served from a ready local copy.
 */
package org.evnevio.protectedtext

import com.getcapacitor.JSObject
import java.io.File
import org.evnevio.kavua.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ApiServerStandIn
import stubs.ShadowServiceWorkerController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class ActivationTest {
    private val server = ApiServerStandIn(SCHEME)
    private val app = AppHarness(server.base)
    private val rambam = JSObject().put("packageId", "rambam")
    /**
     * One section with a single commentary run, enough content for Packages.install to build a
     * package.
     */
    private val fasts = listOf(Packages.section("rambam-3", "Mishneh Torah, Fasts 1:1", listOf("commentary" to "א")))

    @After
    fun stop() = server.close()

    /**
     * Defaults to the rambam package id and unwraps the reply; data!! fails the test if the plugin
     * rejected the call.
     */
    private fun call(method: String, data: JSObject = rambam) = app.call("ProtectedText", method, data).data!!

    @Test
    fun activateWithoutATokenOrAPackageIdIsRefusedAndSignedInTheLicenceServerRefuses() {
        // The listener is registered before the first activate so the activationChanged event it
        // emits is captured.
        val events = app.listen("ProtectedText", "activationChanged")
        assertEquals("authRequired", call("activate").getString("status"))
        assertEquals("needsActivation", app.await(events, 1).data!!.getString("state"))
        // An empty payload has no packageId, and this answers error rather than authRequired, even
        // while signed out.
        assertEquals("error", call("activate", JSObject()).getString("status"))

        signIn(app)
        assertEquals("notEntitled", call("activate").getString("status"))
        assertEquals("unavailable", app.await(events, 2).data!!.getString("state"))
    }

    @Test
    fun anInstalledPackageIsAlreadyActivatedWithoutAsking() {
        // With the file, key envelope and record already installed, activate answers from local
        // state: it reports the installed version 4 and sends no request to the server.
        Packages.install(app.activity, "rambam", 4, Packages.key(), fasts)
        val answer = call("activate")
        assertEquals("alreadyActivated", answer.getString("status"))
        assertEquals(4, answer.getInt("packageVersion"))
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun activationStateFollowsFileKeyAndRecord() {
        val key = Packages.key()
        assertEquals("packageMissing", call("activationState").getString("reason"))
        Packages.install(app.activity, "rambam", 4, key, fasts)
        val activated = call("activationState")
        assertEquals("activated", activated.getString("state"))
        assertEquals(4, activated.getInt("packageVersion"))

        // The stored key is overwritten with a fresh random one, so a key exists but cannot open
        // the file; the reason becomes packageCorrupt rather than keyMissing.
        ContentKeys.store(app.activity, Packages.key(), "rambam", 4)
        assertEquals("packageCorrupt", call("activationState").getString("reason"))
        // With the key removed and the file and record still present, the state falls back to
        // needsActivation with the reason keyMissing.
        ContentKeys.remove(app.activity, "rambam", 4)
        val state = call("activationState")
        assertEquals("needsActivation", state.getString("state"))
        assertEquals("keyMissing", state.getString("reason"))
    }

    @Test
    fun deactivateRemovesFileKeyAndRecord() {
        Packages.install(app.activity, "rambam", 4, Packages.key(), fasts)
        val events = app.listen("ProtectedText", "activationChanged")
        assertEquals("ok", call("deactivate").getString("status"))
        assertEquals("needsActivation", app.await(events).data!!.getString("state"))
        // Deactivate deletes the package file at protected/<packageId>/v<version>.ptpkg, the
        // stored key and the registry entry.
        assertFalse(File(app.activity.filesDir, "protected/rambam/v4.ptpkg").exists())
        assertNull(ContentKeys.load(app.activity, "rambam", 4))
        assertTrue(ActivationRegistry.installed(app.activity).isEmpty())
        assertEquals("needsActivation", call("activationState").getString("state"))
    }

    @Test
    fun v2PackageIsRefusedByTheServerAndAReadyLocalCopyIsServed() {
        assertEquals("authRequired", call("ensureV2Package").getString("status"))
        assertEquals("absent", call("v2PackageState").getString("status"))
        signIn(app)
        assertEquals("notEntitled", call("ensureV2Package").getString("status"))

        // The fingerprint is 64 characters ("ab" repeated 32 times) and names the package
        // directory.
        val fingerprint = "ab".repeat(32)
        // A ready v2 copy is laid out by hand: protected-v2/<packageId>/<fingerprint> holds
        // manifest.json, segments.json and a READY marker carrying the fingerprint, and a CURRENT
        // file beside it points at that fingerprint.
        val dir = File(app.activity.filesDir, "protected-v2/rambam/$fingerprint").apply { mkdirs() }
        File(dir, "manifest.json").writeText("{}")
        File(dir, "segments.json").writeText("[]")
        File(dir, "READY").writeText("$fingerprint\n")
        File(dir.parentFile, "CURRENT").writeText("$fingerprint\n")
        // Both methods now answer ready with the directory's absolute path. ensureV2Package serves
        // the local copy even though the server refused this account a moment earlier.
        for (method in listOf("ensureV2Package", "v2PackageState")) {
            val ready = call(method)
            assertEquals("ready", ready.getString("status"))
            assertEquals(fingerprint, ready.getString("fingerprint"))
            assertEquals(dir.absolutePath, ready.getString("nativePath"))
        }
    }
}
