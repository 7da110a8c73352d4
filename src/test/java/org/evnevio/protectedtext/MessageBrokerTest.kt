/*
 * Plain JVM tests of MessageBroker.parseProtected, which either returns a parsed message with its
 * origin and payload or returns null. message() builds a protocol-version-1 envelope around raw
 * payload JSON and can add further top-level members. The accepted cases show how origin is
 * chosen. The rejected cases cover a wrong version, an unknown type, an unknown top-level key,
 * forbidden payload keys and a key that a type does not allow.
 */
package org.evnevio.protectedtext

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MessageBrokerTest {
    /**
     * extra is spliced in verbatim after the payload, so it must begin with a comma.
     */
    private fun message(type: String, payload: String, extra: String = "") =
        JSONObject("""{"protocolVersion":1,"type":"$type","payload":$payload$extra}""")

    @Test
    fun acceptsTheProtectedSurfacesMessages() {
        // Here origin comes from the payload's own origin field.
        val position = MessageBroker.parseProtected(message("POSITION_CHANGED", """{"ref":"r","fraction":0.5,"origin":"user","updateId":3}"""))!!
        assertEquals("user", position.origin)
        assertEquals(0.5, position.payload.getDouble("fraction"), 0.0)
        // A READY message with no origin gets "sync".
        assertEquals("sync", MessageBroker.parseProtected(message("READY", """{"viewId":"a"}"""))!!.origin)
        // An origin given at the envelope's top level is honoured.
        assertEquals("native", MessageBroker.parseProtected(message("USER_SCROLL_END", "{}", ""","origin":"native""""))!!.origin)
    }

    @Test
    fun dropsWrongVersionsUnknownTypesAndForbiddenOrUnknownKeys() {
        // Protocol version 2 is dropped even though the type and payload are otherwise valid.
        assertNull(MessageBroker.parseProtected(JSONObject("""{"protocolVersion":2,"type":"READY","payload":{}}""")))
        // SET_CONTENT is not accepted from the protected surface.
        assertNull(MessageBroker.parseProtected(message("SET_CONTENT", "{}")))
        // An extra top-level key such as text drops the whole message.
        assertNull(MessageBroker.parseProtected(message("READY", "{}", ""","text":"x"""")))
        // Payload keys such as html and segments are refused, whatever the message type.
        assertNull(MessageBroker.parseProtected(message("ERROR", """{"html":"<p>"}""")))
        assertNull(MessageBroker.parseProtected(message("POSITION_CHANGED", """{"segments":[]}""")))
        // ref is allowed in POSITION_CHANGED but not in READY.
        assertNull(MessageBroker.parseProtected(message("READY", """{"ref":"r"}""")))
    }
}
