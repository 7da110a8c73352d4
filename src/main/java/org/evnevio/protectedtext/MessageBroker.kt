package org.evnevio.protectedtext

import org.json.JSONObject

/**
 * The main↔protected message protocol. A message that fails validation is
 * dropped silently. Every message carries a protocol version; an unknown one
 * is refused.
 */
object MessageBroker {
    const val PROTOCOL_VERSION = 1

    /** Instances of the protected renderer that are currently live. */
    private val liveInstanceIds = mutableSetOf<String>()
    fun registerInstance(instanceId: String, viewId: String) {
        liveInstanceIds += instanceId
    }

    fun unregisterInstance(instanceId: String) {
        liveInstanceIds -= instanceId
    }

    fun isLiveInstance(instanceId: String): Boolean = instanceId in liveInstanceIds

    /** Incoming from the protected surface, after validation. */
    data class Incoming(
        val type: String,
        val origin: String,
        val payload: JSONObject,
        val protocolVersion: Int = PROTOCOL_VERSION,
    )

    // ===== Validation ======================================================

    // Guard step 2: any message carrying lesson text is dropped, whatever else it is.
    private val forbidden =
        setOf(
            "text",
            "html",
            "innerHTML",
            "textContent",
            "selection",
            "plaintext",
            "content",
            "body",
            "anash_text",
        )

    /** Message types that MAIN may send to the protected surface. */
    val mainToProtected =
        setOf(
            "PREPARE",
            "FOLLOW",
            "RESTORE_POSITION",
            "SET_DISPLAY",
            "SET_ACTIVE",
            "REALIGN",
            "SET_CONTENT",
            "SET_APP_OCCLUDED",
            "SET_VIEWPORT_STATE",
        )

    /** Only these may ever be accepted FROM the protected surface. */
    private val protectedToMain =
        setOf(
            "READY",
            "POSITION_CHANGED",
            "USER_SCROLL_START",
            "USER_SCROLL_END",
            "CONTENT_SIZE_CHANGED",
            "LAYOUT_READY",
            "ERROR",
            "REQUEST_FONT_NUDGE",
        )

    // The renderer may NEVER send any of these back to main.
    private val protectedMayNotSend = setOf("html", "anash_text", "segments")

    // Exact payload-key shapes. Any unknown key drops the message.
    private val payloadKeys =
        mapOf(
            "PREPARE" to setOf("refs", "availableRefs"),
            "FOLLOW" to setOf("ref", "fraction", "origin", "updateId"),
            "RESTORE_POSITION" to setOf("ref", "fraction", "origin", "updateId"),
            "SET_DISPLAY" to
                setOf(
                    "fontFamily",
                    "fontSize",
                    "lineHeight",
                    "theme",
                    "nikud",
                    "paragraphSpacing",
                    "padding",
                    "chrome",
                    "direction",
                    "palette",
                    "whiteness",
                ),
            "SET_ACTIVE" to setOf("ref"),
            "REALIGN" to setOf("origin"),
            "SET_CONTENT" to setOf("pane", "segments", "refs", "availableRefs"),
            "SET_APP_OCCLUDED" to setOf("occluded"),
            "SET_VIEWPORT_STATE" to setOf("width", "height", "visible"),
            "POSITION_CHANGED" to setOf("ref", "fraction", "origin", "updateId"),
            "USER_SCROLL_START" to setOf("origin", "updateId"),
            "USER_SCROLL_END" to setOf("origin", "updateId"),
            "CONTENT_SIZE_CHANGED" to setOf("height", "width"),
            "LAYOUT_READY" to emptySet(),
            "READY" to setOf("viewId"),
            "ERROR" to setOf("code"),
            "REQUEST_FONT_NUDGE" to setOf("direction"),
        )

    /**
     * Guard steps 1–3. Returns the message, the source-attribution tag, and the
     * protocol version — or null to drop it.
     */
    fun parseProtected(json: JSONObject): Incoming? {
        // step 2: forbidden keys cause unconditional rejection
        if (json.keys().asSequence().any { it in forbidden }) return null

        // step 1: version exactly 1
        val version = json.optInt("protocolVersion", 0)
        if (version != PROTOCOL_VERSION) return null

        // step 3: type ∈ allowlist; forbidden payload keys rejected too
        val type = json.optString("type")
        if (type !in protectedToMain) return null
        val payload = json.optJSONObject("payload") ?: JSONObject()
        val allowedPayloadKeys = payloadKeys[type] ?: emptySet()
        for (key in payload.keys()) {
            if (key in forbidden) return null
            if (key in protectedMayNotSend) return null
            if (key !in allowedPayloadKeys) return null
        }
        val origin = json.optString("origin", payload.optString("origin", "sync"))
        return Incoming(type, origin, payload, version)
    }
}
