/*
 * Checks a push message's string map and returns either an accepted wake hint holding a parsed
 * account route or a rejection naming the first failed check. The checks run in a fixed order:
 * exact key set, total byte size, schema value, kind value, then route parsing.
 */
package tech.pelmevex.matrixxchat.core.push

object PushWakeHintParser {
    const val SCHEMA: String = "mx.sync-wake.v1"
    const val KIND_SYNC: String = "sync"
    const val FIELD_SCHEMA: String = "schema"
    const val FIELD_KIND: String = "kind"
    const val FIELD_ACCOUNT_ROUTE: String = "account_ref"
    val ALLOWED_FIELDS: Set<String> = setOf(FIELD_SCHEMA, FIELD_KIND, FIELD_ACCOUNT_ROUTE)
    const val MAX_DATA_BYTES: Int = 512

    fun parse(data: Map<String, String>): PushWakeParseResult {
        // The keys must be exactly these three, with none missing and none extra, so the later
        // lookups always find a value.
        if (data.keys != ALLOWED_FIELDS) {
            return PushWakeParseResult.Rejected(PushWakeRejectionReason.FIELD_SET_MISMATCH)
        }
        // Total UTF-8 size of all keys and values
        val payloadBytes = data.entries.sumOf { (key, value) ->
            key.toByteArray(Charsets.UTF_8).size.toLong() + value.toByteArray(Charsets.UTF_8).size
        }
        // The three keys take 21 bytes, and the required schema and kind values take 19 more, so
        // the route value may use at most 472 bytes.
        if (payloadBytes > MAX_DATA_BYTES) {
            return PushWakeParseResult.Rejected(PushWakeRejectionReason.PAYLOAD_TOO_LARGE)
        }
        if (data[FIELD_SCHEMA] != SCHEMA) {
            return PushWakeParseResult.Rejected(PushWakeRejectionReason.UNSUPPORTED_SCHEMA)
        }
        if (data[FIELD_KIND] != KIND_SYNC) {
            return PushWakeParseResult.Rejected(PushWakeRejectionReason.UNSUPPORTED_KIND)
        }
        // Only IllegalArgumentException becomes a rejection; any other exception from route
        // parsing reaches the caller.
        val route = try {
            PushAccountRouteRef.parse(requireNotNull(data[FIELD_ACCOUNT_ROUTE]))
        } catch (e: IllegalArgumentException) {
            return PushWakeParseResult.Rejected(PushWakeRejectionReason.INVALID_ACCOUNT_ROUTE)
        }
        return PushWakeParseResult.Accepted(PushWakeHint(route))
    }
}
