/*
 * Turns a numeric message type plus its raw payload string into a MessageCompatibilityProjection.
 * decode parses the payload as a size-capped JSON object, resolves a payload version and hashes
 * the raw string into a diagnostic. It then looks the type up in a map built once from the rule
 * table and applies overrides for view-once media, GIF image URLs and reactions. Display text and
 * album count are derived last, from the final renderer. All state is immutable and built at
 * object initialization, which fails if any type appears in two rules.
 */
package tech.pelmevex.matrixxchat.core.model

import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Maps a raw message type and its payload to a frontend render projection.
 *
 * Unknown types fall back to an unsupported or system projection instead of failing.
 */
object MessageCompatibilityDecoder {
    /**
     * Upper bound, exclusive, of the range that unknown() reports as system messages; unknown
     * types at or above it are reported as user messages.
     */
    const val FRONTEND_ONLY_TYPE_FLOOR: Long = 90_000_000_000L
    /**
     * Rule ids for projections that match no product rule, or that the view-once override
     * replaces.
     */
    const val UNKNOWN_SYSTEM_RULE_ID: String = "DEFAULT-UNKNOWN-SYSTEM"
    const val UNKNOWN_USER_RULE_ID: String = "DEFAULT-UNKNOWN-USER"
    const val VIEW_ONCE_OVERRIDE_RULE_ID: String = "OVERRIDE-VIEW-ONCE"

    /**
     * Payloads longer than this are never parsed, so decode treats them like invalid JSON and
     * displayText may fall back to the raw string.
     */
    private const val MAX_STRUCTURED_PAYLOAD_CHARS = 256 * 1024
    /**
     * Applied after control characters are dropped and before trimming.
     */
    private const val MAX_DISPLAY_TEXT_CHARS = 16_000
    /**
     * Album counts are clamped to this, so an album of 25 objects reports 10.
     */
    private const val MAX_ALBUM_PREVIEW_ITEMS = 10

    /**
     * One row of the rule table. ingress LOCAL_UI restricts the rule to messages that do not
     * arrive with WIRE ingress.
     */
    private data class ProductRule(
        val id: String,
        val types: Set<Long>,
        val decision: MessageReleaseDecision,
        val renderer: MessageRenderer,
        val visibility: MessageVisibility,
        val fallbackCopyKey: String?,
        val ingress: MessageIngress
    )

    /**
     * Collects the vararg types into a set, so a type repeated within one call counts once.
     * Defaults are COMPAT, VISIBLE, no fallback key and WIRE ingress.
     */
    private fun rule(
        id: String,
        vararg types: Long,
        decision: MessageReleaseDecision = MessageReleaseDecision.COMPAT,
        renderer: MessageRenderer,
        visibility: MessageVisibility = MessageVisibility.VISIBLE,
        fallbackCopyKey: String? = null,
        ingress: MessageIngress = MessageIngress.WIRE
    ) = ProductRule(
        id = id,
        types = types.toSet(),
        decision = decision,
        renderer = renderer,
        visibility = visibility,
        fallbackCopyKey = fallbackCopyKey,
        ingress = ingress
    )

    /**
     * List order does not affect lookup, because rulesByType rejects any type listed twice. decode
     * may still replace a rule's renderer: type 2 can become GIF, and both reaction types are
     * always re-resolved from the payload.
     */
    private val rules = listOf(
        rule("MXMSG-TEXT", 1L, 11L, 35L, decision = MessageReleaseDecision.SHIP, renderer = MessageRenderer.TEXT),
        rule("MXMSG-LINK", 9L, decision = MessageReleaseDecision.SHIP, renderer = MessageRenderer.LINK),
        rule("MXMSG-IMAGE", 2L, decision = MessageReleaseDecision.SHIP, renderer = MessageRenderer.IMAGE),
        rule("MXMSG-VOICE", 3L, decision = MessageReleaseDecision.SHIP, renderer = MessageRenderer.VOICE),
        rule("MXMSG-VIDEO", 4L, 24L, decision = MessageReleaseDecision.SHIP, renderer = MessageRenderer.VIDEO),
        rule("MXMSG-STICKER", 5L, decision = MessageReleaseDecision.SHIP, renderer = MessageRenderer.STICKER),
        rule("MXMSG-FILE", 6L, decision = MessageReleaseDecision.SHIP, renderer = MessageRenderer.FILE),
        rule("MXMSG-ALBUM", 8L, decision = MessageReleaseDecision.SHIP, renderer = MessageRenderer.ALBUM),
        rule("MXMSG-GIF", 25L, decision = MessageReleaseDecision.SHIP, renderer = MessageRenderer.GIF),
        rule("MXMSG-FORWARD", 12L, decision = MessageReleaseDecision.SHIP, renderer = MessageRenderer.FORWARD),
        rule("MXMSG-LOCATION", 7L, renderer = MessageRenderer.LOCATION),
        rule("MXMSG-CONTACT", 15L, renderer = MessageRenderer.CONTACT_CARD),
        rule("MXMSG-INVITE", 26L, 27L, renderer = MessageRenderer.INVITE_CARD),
        rule(
            "MXMSG-MARKDOWN",
            28L,
            renderer = MessageRenderer.MARKDOWN_SAFE,
            fallbackCopyKey = "markdown_actions_unavailable"
        ),
        rule(
            "MXMSG-IMAGE-WITH-TEXT",
            51L,
            renderer = MessageRenderer.IMAGE_WITH_TEXT,
            fallbackCopyKey = "image_with_text_actions_unavailable"
        ),
        rule("MXMSG-TASK", 21L, renderer = MessageRenderer.TASK),
        rule("MXMSG-DICE", 49L, renderer = MessageRenderer.DICE),
        rule("MXMSG-POLL", 64L, renderer = MessageRenderer.POLL),
        rule("MXMSG-COMPANY", 63L, renderer = MessageRenderer.COMPANY_CARD),
        rule(
            "MXMSG-INFO",
            29L, 30L, 31L, 32L, 33L, 34L, 36L, 37L, 38L, 50L,
            renderer = MessageRenderer.INFO_CARD
        ),
        rule(
            "MXMSG-PLUGIN",
            47L, 48L, 52L, 53L, 54L, 55L, 56L, 57L,
            renderer = MessageRenderer.PLUGIN_UNAVAILABLE,
            fallbackCopyKey = "message_plugin_unavailable"
        ),
        rule(
            "MXMSG-FINANCIAL",
            20L, 23L, 40L, 41L, 42L, 44L, 45L, 66L,
            renderer = MessageRenderer.FINANCIAL_REDACTED,
            fallbackCopyKey = "financial_message_read_only"
        ),
        rule(
            "MXMSG-BURN",
            16L,
            renderer = MessageRenderer.BURN_AFTER_READ_UNAVAILABLE,
            fallbackCopyKey = "burn_after_read_unavailable"
        ),
        rule("MXMSG-CALL-CURRENT", 43L, renderer = MessageRenderer.CALL_EVENT),
        rule(
            "MXMSG-HIDDEN-USER-CONTROL",
            10L, 17L, 18L, 22L, 39L,
            decision = MessageReleaseDecision.DEFER,
            renderer = MessageRenderer.HIDDEN_EFFECT,
            visibility = MessageVisibility.HIDDEN
        ),
        rule("MXMSG-ACTIVITY-SYSTEM", 58L, renderer = MessageRenderer.SYSTEM_EVENT),
        rule(
            "MXMSG-LEGACY-CALL-SIGNAL",
            1000L, 1001L, 11_000L,
            decision = MessageReleaseDecision.DEFER,
            renderer = MessageRenderer.HIDDEN_EFFECT,
            visibility = MessageVisibility.HIDDEN
        ),
        rule(
            "MXMSG-LEGACY-CALL-VISIBLE",
            1002L, 1003L, 1004L, 11_001L, 11_002L,
            renderer = MessageRenderer.CALL_EVENT
        ),
        rule(
            "MXMSG-SYSTEM",
            10_001L, 10_002L, 10_003L, 10_004L, 10_006L, 10_007L,
            10_010L, 10_011L, 10_012L, 10_013L, 10_014L, 10_015L, 10_016L,
            10_017L, 10_018L, 10_019L, 10_020L, 10_022L,
            10_024L, 10_025L, 10_026L, 10_027L, 10_028L, 10_029L, 10_030L,
            10_031L, 10_032L,
            10_035L, 10_036L, 10_037L, 10_038L, 10_039L, 10_040L,
            10_050L, 10_051L, 10_052L, 10_053L, 10_054L,
            renderer = MessageRenderer.SYSTEM_EVENT
        ),
        rule(
            "MXMSG-REACTION",
            10_008L, 10_009L,
            renderer = MessageRenderer.HIDDEN_EFFECT,
            visibility = MessageVisibility.CONDITIONAL
        ),
        rule(
            "MXMSG-DELETE",
            10_023L,
            renderer = MessageRenderer.HIDDEN_EFFECT,
            visibility = MessageVisibility.HIDDEN
        ),
        rule(
            "MXMSG-GROUP-CALL-DEFERRED",
            10_034L,
            decision = MessageReleaseDecision.DEFER,
            renderer = MessageRenderer.CALL_EVENT
        ),
        rule(
            "MXMSG-EDIT",
            12_001L,
            renderer = MessageRenderer.HIDDEN_EFFECT,
            visibility = MessageVisibility.HIDDEN
        ),
        rule(
            "MXMSG-SIGN",
            12_002L,
            decision = MessageReleaseDecision.DEFER,
            renderer = MessageRenderer.HIDDEN_EFFECT,
            visibility = MessageVisibility.HIDDEN
        ),
        rule(
            "MXMSG-RP-STATE",
            12_003L, 12_004L, 12_005L, 12_006L,
            renderer = MessageRenderer.HIDDEN_EFFECT,
            visibility = MessageVisibility.HIDDEN
        ),
        rule(
            "MXMSG-CLIENT-COMMAND",
            13_003L, 13_004L,
            decision = MessageReleaseDecision.DEFER,
            renderer = MessageRenderer.HIDDEN_EFFECT,
            visibility = MessageVisibility.HIDDEN
        ),
        rule("MXMSG-SERVICE-STATUS", 20002L, 20003L, renderer = MessageRenderer.SYSTEM_EVENT),
        rule(
            "MXMSG-LOCAL-UI",
            90_000_000_001L, 90_000_000_002L, 90_000_000_003L,
            90_000_000_004L, 90_000_000_005L,
            decision = MessageReleaseDecision.DEFER,
            renderer = MessageRenderer.LOCAL_DECORATION,
            ingress = MessageIngress.LOCAL_UI
        )
    )

    /**
     * Builds the lookup map at object initialization, so a duplicated type throws
     * IllegalStateException and makes the whole decoder unusable.
     */
    private val rulesByType: Map<Long, ProductRule> = buildMap {
        for (rule in rules) {
            for (type in rule.types) {
                // put returns the previous mapping, so a non-null result means another rule
                // already claimed the type.
                check(put(type, rule) == null) { "Message type $type belongs to multiple product rules" }
            }
        }
    }

    /**
     * Includes the LOCAL_UI types, even though decode treats them as unknown when they arrive with
     * WIRE ingress.
     */
    val knownTypes: Set<Long> = rulesByType.keys
    /**
     * Image and video types eligible for the view-once override; 24 also belongs to MXMSG-VIDEO.
     */
    private val viewOnceTypes = setOf(2L, 4L, 24L)
    /**
     * Same types as MXMSG-REACTION; the two must stay in sync, or the reaction override stops
     * applying to a type.
     */
    private val reactionTypes = setOf(10_008L, 10_009L)

    /**
     * displayText returns null for any of these renderers, whatever the payload contains.
     */
    private val noDisplayTextRenderers = setOf(
        MessageRenderer.PLUGIN_UNAVAILABLE,
        MessageRenderer.FINANCIAL_REDACTED,
        MessageRenderer.BURN_AFTER_READ_UNAVAILABLE,
        MessageRenderer.VIEW_ONCE_UNAVAILABLE,
        MessageRenderer.HIDDEN_EFFECT,
        MessageRenderer.LOCAL_DECORATION,
        MessageRenderer.UNSUPPORTED
    )

    /**
     * explicitPayloadVersion, when given, wins over any version field in the payload. ingress only
     * matters for LOCAL_UI rules.
     */
    fun decode(
        type: Long,
        rawPayload: String,
        explicitPayloadVersion: Int? = null,
        ingress: MessageIngress = MessageIngress.WIRE
    ): MessageCompatibilityProjection {
        // Null when the payload is too long, is not strict JSON, or is not a top-level object.
        val payload = parseObject(rawPayload)
        val payloadVersion = resolvePayloadVersion(explicitPayloadVersion, payload)
        // The hash covers the raw string, so it is set even when parsing failed.
        val diagnostic = MessageDiagnostic(
            type = type,
            payloadVersion = payloadVersion,
            opaquePayloadSha256 = sha256(rawPayload)
        )

        // Local-only types are treated as unknown when they arrive over the wire.
        val rule = rulesByType[type]?.takeIf {
            // Example: type 90_000_000_001 with WIRE ingress loses its rule, and unknown() then
            // returns UNKNOWN_USER_RULE_ID with UNSUPPORTED; with LOCAL_UI ingress it keeps
            // MXMSG-LOCAL-UI.
            it.ingress != MessageIngress.LOCAL_UI || ingress != MessageIngress.WIRE
        }
        // Unknown projections carry no display text or album count.
        if (rule == null) return unknown(type, diagnostic)

        // Runs before every other override and returns early. The projection therefore has no
        // display text, and it is COMPAT even though the image and video rules are SHIP.
        if (type in viewOnceTypes && payload?.booleanField("view_once") == true) {
            return MessageCompatibilityProjection(
                ruleId = VIEW_ONCE_OVERRIDE_RULE_ID,
                decision = MessageReleaseDecision.COMPAT,
                renderer = MessageRenderer.VIEW_ONCE_UNAVAILABLE,
                visibility = MessageVisibility.VISIBLE,
                payloadVersion = payloadVersion,
                fallbackCopyKey = "view_once_unavailable",
                diagnostic = diagnostic
            )
        }

        // Mutable because the GIF and reaction checks below may replace the rule's values.
        var renderer = rule.renderer
        var visibility = rule.visibility
        // Only type 2 is checked. The query and fragment are cut off and the match ignores case,
        // so "a.GIF?s=1#t" selects GIF, and GIF renderers do receive display text.
        if (type == 2L && payload?.stringField("url")?.isGifUrl() == true) {
            renderer = MessageRenderer.GIF
        }

        // A reaction carrying an emoji is state-only; without one it is shown
        // as a system event.
        if (type in reactionTypes) {
            // A missing or unparseable payload also counts as no emoji, so it yields a visible
            // SYSTEM_EVENT.
            if (payload?.stringField("emoji").isNullOrBlank()) {
                renderer = MessageRenderer.SYSTEM_EVENT
                visibility = MessageVisibility.VISIBLE
            } else {
                renderer = MessageRenderer.HIDDEN_EFFECT
                visibility = MessageVisibility.HIDDEN
            }
        }

        // ruleId, decision and fallbackCopyKey always come from the matched rule, even after an
        // override; a GIF image keeps MXMSG-IMAGE and SHIP.
        return MessageCompatibilityProjection(
            ruleId = rule.id,
            decision = rule.decision,
            renderer = renderer,
            visibility = visibility,
            payloadVersion = payloadVersion,
            fallbackCopyKey = rule.fallbackCopyKey,
            displayText = displayText(renderer, visibility, rawPayload, payload),
            albumItemCount = if (renderer == MessageRenderer.ALBUM) {
                // Only the ALBUM rule (type 8) reaches this, since no override produces ALBUM.
                albumItemCount(payload)
            } else null,
            diagnostic = diagnostic
        )
    }

    private fun unknown(type: Long, diagnostic: MessageDiagnostic): MessageCompatibilityProjection {
        // 10_001 is inclusive and the floor exclusive. An unlisted 10_005 is system; 99, zero and
        // negative types are user.
        val system = type in 10_001L until FRONTEND_ONLY_TYPE_FLOOR
        return MessageCompatibilityProjection(
            ruleId = if (system) UNKNOWN_SYSTEM_RULE_ID else UNKNOWN_USER_RULE_ID,
            decision = MessageReleaseDecision.COMPAT,
            renderer = if (system) MessageRenderer.SYSTEM_EVENT else MessageRenderer.UNSUPPORTED,
            visibility = MessageVisibility.VISIBLE,
            payloadVersion = diagnostic.payloadVersion,
            fallbackCopyKey = if (system) "system_message_unsupported" else "message_unsupported",
            diagnostic = diagnostic
        )
    }

    /**
     * Order sets priority: the first key holding a non-blank primitive wins, so "text" beats
     * "title".
     */
    private val DISPLAY_TEXT_KEYS = listOf(
        "text", "title", "content", "caption", "name", "file_name", "filename", "address", "description"
    )

    private fun displayText(
        renderer: MessageRenderer,
        visibility: MessageVisibility,
        rawPayload: String,
        payload: JsonObject?
    ): String? {
        // HIDDEN visibility suppresses text even for renderers not in the set.
        if (visibility == MessageVisibility.HIDDEN || renderer in noDisplayTextRenderers) return null
        // The raw string is used only when parsing failed; a parsed object with none of the keys
        // yields null. sanitizeForDisplay may still turn either result into null.
        return (DISPLAY_TEXT_KEYS
            .firstNotNullOfOrNull { payload?.stringField(it) }
            ?: rawPayload.takeIf { payload == null })
            ?.sanitizeForDisplay()
    }

    /**
     * Example: explicit -3 gives 0. Without an explicit value, {"payload_version":0,"version":2}
     * gives 2, because intField rejects 0 and the lookup moves on.
     */
    private fun resolvePayloadVersion(explicit: Int?, payload: JsonObject?): Int =
        when {
            explicit != null -> explicit.coerceAtLeast(0)
            else -> payload?.intField("payload_version") ?: payload?.intField("version") ?: 0
        }

    private fun parseObject(rawPayload: String): JsonObject? =
        rawPayload.takeIf { it.length <= MAX_STRUCTURED_PAYLOAD_CHARS }?.let {
            // Parse errors become null through runCatching; arrays and primitives fail the cast
            // and also become null.
            runCatching { json.parseToJsonElement(it) as? JsonObject }.getOrNull()
        }

    /**
     * Objects and arrays under the key give null, and so does blank content.
     */
    private fun JsonObject.stringField(key: String): String? =
        (this[key] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }

    /**
     * Missing keys and values that do not parse as a boolean give false.
     */
    private fun JsonObject.booleanField(key: String): Boolean =
        (this[key] as? JsonPrimitive)?.booleanOrNull == true

    /**
     * Zero, negative or non-integer values give null, letting the caller try its next key.
     */
    private fun JsonObject.intField(key: String): Int? =
        (this[key] as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 }

    /**
     * The first key holding an array wins, even if it holds no objects. Example:
     * {"albumList":[],"images":[{}]} picks albumList, counts 0 and returns null without checking
     * images.
     */
    private fun albumItemCount(payload: JsonObject?): Int? =
        ALBUM_ITEM_KEYS.firstNotNullOfOrNull { payload?.get(it) as? JsonArray }
            ?.count { it is JsonObject }
            ?.takeIf { it > 0 }
            ?.coerceAtMost(MAX_ALBUM_PREVIEW_ITEMS)

    /**
     * Example: "x.Gif#top" yields true, while "x.gif.png" yields false.
     */
    private fun String.isGifUrl(): Boolean =
        substringBefore('?').substringBefore('#').lowercase(Locale.ROOT).endsWith(".gif")

    /**
     * Keeps newlines and tabs and drops other ISO control characters. Truncation happens before
     * trimming, so the result can be shorter than the cap; text that is all whitespace returns
     * null.
     */
    private fun String.sanitizeForDisplay(): String? =
        asSequence()
            .filter { it == '\n' || it == '\t' || !it.isISOControl() }
            .take(MAX_DISPLAY_TEXT_CHARS)
            .joinToString("")
            .trim()
            .takeIf { it.isNotEmpty() }

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters for any input, including an
     * empty string.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Order sets which key albumItemCount checks first.
     */
    private val ALBUM_ITEM_KEYS = listOf("albumList", "album_list", "images")
    /**
     * Strict mode rejects unquoted keys and values, so such payloads are treated as unparsed.
     */
    private val json = Json { isLenient = false }
}
