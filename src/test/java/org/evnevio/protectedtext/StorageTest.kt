/*
 * Robolectric tests of TokenStore and ContentKeys against AndroidKeyStoreStandIn, which @Before
 * installs fresh so no key carries over between tests. One test stores a token and checks that the
 * single value kept in the protected.auth preferences does not contain it in plain text, then that
 * clear removes it. The other wraps a fresh key to this device's public point, stores the envelope
 * under rambam and 3, and loads the same key back. It then stores a copy whose authentication tag
 * differs in one character and expects null.
 */
package org.evnevio.protectedtext

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun tokenStoreKeepsTheTokenWrappedAndClearsIt() {
        TokenStore.store(context, "אסימון-token")
        assertEquals("אסימון-token", TokenStore.load(context))
        val raw = context.getSharedPreferences("protected.auth", Context.MODE_PRIVATE).all.values.single() as String
        assertFalse(raw.contains("token"))
        TokenStore.clear(context)
        assertNull(TokenStore.load(context))
    }

    @Test
    fun contentKeyEnvelopeWrappedToThisDeviceLoadsBackAndATamperedOneDoesNot() {
        val key = Packages.key()
        val envelope = KeyEnvelope.wrap(key, DeviceIdentity.publicPoint(context), "device-1", "rambam", 3)
        val json = Packages.envelopeJson(envelope)
        ContentKeys.storeEnvelope(context, json.toString().toByteArray(), "rambam", 3)
        assertArrayEquals(key, ContentKeys.load(context, "rambam", 3))

        val tag = json.getString("authenticationTag")
        // The first character is switched between A and B, so the tag always differs from the
        // original whatever it starts with.
        val tampered = JSONObject(json.toString()).put("authenticationTag", (if (tag[0] == 'A') "B" else "A") + tag.substring(1))
        ContentKeys.storeEnvelope(context, tampered.toString().toByteArray(), "rambam", 3)
        assertNull(ContentKeys.load(context, "rambam", 3))
    }
}
