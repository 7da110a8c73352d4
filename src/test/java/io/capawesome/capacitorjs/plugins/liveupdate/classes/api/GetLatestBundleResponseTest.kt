package io.capawesome.capacitorjs.plugins.liveupdate.classes.api

import io.capawesome.capacitorjs.plugins.liveupdate.enums.ArtifactType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GetLatestBundleResponseTest {
    @Test
    fun parsesAManifestBundle() {
        val r = GetLatestBundleResponse(JSONObject("""{"artifactType":"manifest","bundleId":"b7","checksum":"ab12",
            "signature":"sig","url":"https://cdn/b7","customProperties":{"channel":"beta"}}"""))
        assertEquals(ArtifactType.MANIFEST, r.artifactType)
        assertEquals("b7", r.bundleId)
        assertEquals("ab12", r.checksum)
        assertEquals("sig", r.signature)
        assertEquals("https://cdn/b7", r.url)
        assertEquals("beta", r.customProperties.getString("channel"))
    }

    @Test
    fun missingOrNullFieldsFallBackToZipEmptyStringsAndNulls() {
        val r = GetLatestBundleResponse(JSONObject("""{"artifactType":"zip","checksum":null}"""))
        assertEquals(ArtifactType.ZIP, r.artifactType)
        assertEquals("", r.bundleId)
        assertEquals("", r.url)
        assertNull(r.checksum)
        assertNull(r.signature)
        assertNull(r.customProperties)
        assertEquals(ArtifactType.ZIP, GetLatestBundleResponse(JSONObject("{}")).artifactType)
    }
}
