/*
 * Builds and checks the messages of a version-2 realtime WebSocket channel as stateless functions.
 * buildWebSocketRequest produces the authenticated upgrade request, and ackTextFrame and
 * serverTimeTextFrame produce the two outbound frames. parseTextFrame sorts each inbound frame by
 * its `ctl` value into a pong, an ACK, a replay boundary, a typing or presence update, a server
 * timestamp or a durable event, and durable events then go through parseDurableFrame and
 * extractRecoveryTargets. Parsed ACKs and replay boundaries are only checked for shape here, so
 * callers must pass them to validateAck and validateReplayBoundary along with their own cursor
 * state. Bad caller input fails through require with IllegalArgumentException, while a frame that
 * breaks the contract throws RealtimeContractViolationException.
 */
package tech.pelmevex.matrixxchat.core.network

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import tech.pelmevex.matrixxchat.core.common.sha256

/**
 * Frozen protocol contract for realtime/message transport v2.
 *
 * It validates the server contract without connection state or storage.
 */
internal object RealtimeV2Contract {
    /**
     * Sent as the `realtime_profile` query parameter of the upgrade request.
     */
    const val MESSAGE_OUTBOX_PROFILE = "message_outbox_v1"

    private const val REALTIME_VERSION = 2
    private const val ACK_CONTROL = "realtime_ack"
    private const val REPLAY_COMPLETE_CONTROL = "realtime_replay_complete"
    private const val CHAT_CONTROL = "chat"
    private const val GROUP_THREAD_CONTROL = "group_thread"
    private const val GROUP_THREAD_STATE_CONTROL = "group_thread_state"
    private const val PRESENCE_ONLINE_CONTROL = "user_online"
    private const val PRESENCE_OFFLINE_CONTROL = "user_offline"
    private const val TIMESTAMP_CONTROL = "timestamp"
    private const val TYPING_CONTROL = "chat_input"
    // Alternative control name for typing frames.
    private const val TYPING_ALIAS_CONTROL = "chat_typing"
    /**
     * Value written into the `action` field of the server-time request frame.
     */
    private const val SERVER_TIME_ACTION = 100006
    /**
     * Applied to the UTF-8 byte length of inbound frames, so the limit is 1,048,576 bytes.
     */
    private const val MAX_FRAME_BYTES = 1024 * 1024
    /**
     * Caps the access token at 8,192 UTF-8 bytes.
     */
    private const val MAX_ACCESS_TOKEN_BYTES = 8 * 1024
    private const val MAX_DEVICE_ID_BYTES = 128
    /**
     * This code and INVALID_ACK_MESSAGE form the only rejected-ACK pair that parseAck accepts.
     */
    private const val INVALID_ACK_CODE = 400
    private const val INVALID_ACK_MESSAGE = "invalid_realtime_ack"

    // Strict parsing: no lenient syntax and no trailing commas.
    private val json = Json {
        // With leniency off, unquoted keys and unquoted string values make parsing fail.
        isLenient = false
        allowTrailingComma = false
    }

    // `event_id` is canonical. `realtime_event_id` is accepted only as an equivalent alias.
    private val eventIdAliases = listOf("event_id", "realtime_event_id")
    /**
     * Keys that the single `r` record must carry in both accepted and rejected ACKs. The check
     * uses containsAll, so extra keys are allowed.
     */
    private val ackResponseFields = setOf(
        "device_id",
        "event_id",
        "last_event_id",
        "realtime_event_id",
    )
    /**
     * Every `affected_chats` entry must carry all seven of these keys. Extra keys are allowed.
     */
    private val backfillTargetFields = setOf(
        "chat_id",
        "first_event_id",
        "last_event_id",
        "first_chat_idx",
        "last_chat_idx",
        "server_msg_idx",
        "event_count",
    )

    /**
     * Builds WS2 without placing the JWT in the URL or providing any default cursor.
     */
    fun buildWebSocketRequest(
        baseUrl: String,
        accessToken: String,
        deviceId: String,
        sinceEventId: Long? = null,
    ): Request {
        // The base URL is checked first, so a host outside the allowlist fails before the token is
        // looked at. The result is an http or https HttpUrl, because that is all HttpUrl parses.
        val endpoint = validatedHttpWebSocketBaseUrl(baseUrl)
        val tokenBytes = accessToken.toByteArray(Charsets.UTF_8).size
        // The token goes into a `Bearer` header value, so it must be 1..8192 bytes with no
        // whitespace anywhere and no control characters. An empty token fails because it has 0
        // bytes.
        require(
            accessToken == accessToken.trim() &&
            tokenBytes in 1..MAX_ACCESS_TOKEN_BYTES &&
                accessToken.none(Char::isWhitespace) &&
                accessToken.none(Char::isISOControl)
        ) {
            "IM access token is unavailable or malformed"
        }
        requireValidDeviceId(deviceId)
        // Null leaves `since_event_id` out of the URL. Zero or a negative value is rejected rather
        // than sent.
        require(sinceEventId == null || sinceEventId > 0L) {
            "Persisted realtime cursor must be positive when supplied"
        }

        // The base always has the root path, so the path becomes `/websock/open`.
        // addQueryParameter percent-encodes values, so a device id containing spaces stays inside
        // one parameter.
        val url = endpoint.newBuilder()
            .addPathSegments("websock/open")
            .addQueryParameter("cipher", "true")
            .addQueryParameter("type", "mode2")
            .addQueryParameter("realtime_version", REALTIME_VERSION.toString())
            .addQueryParameter("realtime_profile", MESSAGE_OUTBOX_PROFILE)
            .addQueryParameter("device_id", deviceId)
            .addQueryParameter("replay_complete", "true")
            .apply {
                if (sinceEventId != null) {
                    addQueryParameter("since_event_id", sinceEventId.toString())
                }
            }
            .build()
        // The token appears only in the Authorization header and never in the URL.
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $accessToken")
            .header("X-Client-Platform", "android")
            .build()
    }

    /** Non-suspending classifier for inbound text frames. */
    fun parseTextFrame(rawFrame: String): RealtimeInboundFrame {
        // A bare `pong` is a non-JSON transport token, not a realtime event.
        if (rawFrame == "pong") return RealtimeInboundFrame.Pong

        // Size is counted in UTF-8 bytes, not characters. For example, 400,000 three-byte
        // characters make 1,200,000 bytes and the frame is rejected. An empty frame has 0 bytes
        // and also fails.
        val bytes = rawFrame.toByteArray(Charsets.UTF_8)
        contract(bytes.size in 1..MAX_FRAME_BYTES) {
            "Realtime text frame is empty or exceeds the client limit"
        }
        // Malformed JSON and a valid non-object root, such as an array, both end up as a contract
        // violation that wraps the cause.
        val root = try {
            json.parseToJsonElement(rawFrame).jsonObject
        } catch (error: Exception) {
            throw RealtimeContractViolationException("Realtime text frame is not a JSON object", error)
        }

        // optionalString throws when `ctl` is present but is not a JSON string, including JSON
        // null. A missing `ctl` gives null and reaches the else branch.
        return when (val control = root.optionalString("ctl")) {
            ACK_CONTROL -> parseAck(root)
            REPLAY_COMPLETE_CONTROL -> RealtimeInboundFrame.ReplayBoundary(parseReplayBoundary(root))
            // Both typing control names are handled the same way.
            TYPING_CONTROL,
            TYPING_ALIAS_CONTROL -> parseEphemeral(root, RealtimeEphemeralKind.TYPING)
            PRESENCE_ONLINE_CONTROL -> parseEphemeral(
                root,
                RealtimeEphemeralKind.PRESENCE,
                expectedOnline = true,
            )
            PRESENCE_OFFLINE_CONTROL -> parseEphemeral(
                root,
                RealtimeEphemeralKind.PRESENCE,
                expectedOnline = false,
            )
            TIMESTAMP_CONTROL -> RealtimeInboundFrame.ServerTimestamp(parseServerTimestamp(root))
            else -> {
                // Control-less durable frames exist, and some non-durable frames are also control-less.
                val hasDirectTyping = root.containsKey(TYPING_CONTROL) || root.containsKey(TYPING_ALIAS_CONTROL)
                if (control == null && hasDirectTyping) {
                    parseEphemeral(root, RealtimeEphemeralKind.TYPING)
                } else {
                    // Handles both frames with no `ctl` and frames with a `ctl` not matched above.
                    // parseDurableFrame accepts only the three durable control names.
                    parseDurableFrame(root, control)
                }
            }
        }
    }

    /**
     * Validates a replay boundary against the requested cursor and the event ids observed on its page.
     */
    fun validateReplayBoundary(
        boundary: RealtimeReplayBoundaryValue,
        requestedSinceEventId: Long?,
        observedEventIds: List<Long>,
    ): ValidatedRealtimeReplayBoundary {
        // Example: request 40, boundary since=40, observed [41,43,45], last=next=realtime=45,
        // replayed events and frames 3, limit 3, has_more true, complete false. Every check
        // passes, and the caller resumes from 45. The same page with limit 5 fails the full-page
        // check.
        contract(boundary.sinceEventId >= 0L) { "Realtime replay since cursor must not be negative" }
        // A null requested cursor means the server must report 0.
        contract(boundary.sinceEventId == (requestedSinceEventId ?: 0L)) {
            "Realtime replay boundary changed the requested cursor"
        }
        contract(
            boundary.lastEventId == boundary.nextSinceEventId &&
                boundary.nextSinceEventId == boundary.realtimeEventId,
        ) {
            "Realtime replay boundary cursor aliases must match"
        }
        contract(boundary.replayedEvents == boundary.replayedFrames) {
            "Realtime replay event and frame counts must match"
        }
        contract(boundary.replayedFrames == observedEventIds.size) {
            "Realtime replay boundary does not match observed frame count"
        }
        contract(boundary.limit > 0 && boundary.replayedFrames <= boundary.limit) {
            "Realtime replay page exceeds its positive limit"
        }
        // `complete` must be the exact negation of `has_more`.
        contract(boundary.complete == !boundary.hasMore) {
            "Realtime replay completion flags disagree"
        }
        // Strict ordering also rules out duplicate ids on a page.
        contract(observedEventIds.zipWithNext().all { (left, right) -> left < right }) {
            "Realtime replay event ids must be strictly increasing"
        }
        // On an empty page the last id must equal the since cursor, so the next cursor does not
        // move.
        if (observedEventIds.isEmpty()) {
            contract(boundary.lastEventId == boundary.sinceEventId) {
                "Empty realtime replay page must preserve its cursor"
            }
        } else {
            contract(observedEventIds.first() > boundary.sinceEventId) {
                "Realtime replay page did not advance beyond its cursor"
            }
            contract(observedEventIds.last() == boundary.lastEventId) {
                "Realtime replay boundary does not match the last observed event"
            }
        }
        // A page that says more follows must be full, so a short page cannot leave events behind
        // without notice.
        if (boundary.hasMore) {
            contract(boundary.replayedFrames == boundary.limit) {
                "Incomplete realtime replay page must be full"
            }
        }

        // The returned value drops last_event_id and realtime_event_id, because the checks above
        // make both equal next_since_event_id.
        return ValidatedRealtimeReplayBoundary(
            sinceEventId = boundary.sinceEventId,
            nextSinceEventId = boundary.nextSinceEventId,
            hasMore = boundary.hasMore,
            affectedChatIds = boundary.affectedChatIds,
        )
    }

    /** A confirmation is valid only for this cursor owner and the one event currently in flight. */
    fun validateAck(
        ack: RealtimeAckValue,
        expectedDeviceId: String,
        locallyPendingEventId: Long,
    ): RealtimeAckValue {
        // The expected id goes through the same byte and character rules as the one used to open
        // the socket.
        requireValidDeviceId(expectedDeviceId)
        contract(ack.deviceId == expectedDeviceId) { "Realtime ACK crossed device scope" }
        // Only the one event the client has in flight can be confirmed. An ACK for any other id,
        // older or newer, is rejected.
        contract(ack.eventId == locallyPendingEventId) { "Realtime ACK confirmed an unexpected event" }
        contract(ack.eventId > 0L) { "Realtime ACK event id must be positive" }
        // The server cursor may be ahead of the confirmed event but never behind it. For example,
        // ACK 10 with last 12 passes, and ACK 10 with last 9 fails.
        contract(ack.lastEventId == ack.realtimeEventId && ack.lastEventId >= ack.eventId) {
            "Realtime ACK server cursor aliases are invalid"
        }
        return ack
    }

    /**
     * Constructs the realtime ACK control frame with its exact key set.
     */
    fun ackTextFrame(eventId: Long): String {
        require(eventId > 0L) { "Realtime ACK event id must be positive" }
        // The frame has exactly two keys, `ctl` and `event_id`. Zero and negative ids are refused
        // before anything is built.
        return buildJsonObject {
            put("ctl", JsonPrimitive(ACK_CONTROL))
            put("event_id", JsonPrimitive(eventId))
        }.toString()
    }

    /**
     * Constructs the backend server-time request as an exact JSON object.
     */
    fun serverTimeTextFrame(clientTimeMillis: Long): String {
        // Zero and negative times are refused as caller errors with IllegalArgumentException, not
        // as contract violations.
        require(clientTimeMillis > 0L) { "Realtime client timestamp must be positive Unix milliseconds" }
        return buildJsonObject {
            put("action", JsonPrimitive(SERVER_TIME_ACTION))
            put("t", JsonPrimitive(clientTimeMillis))
        }.toString()
    }

    /**
     * Lets callers check a base URL without building a request. A bad URL throws
     * IllegalArgumentException.
     */
    internal fun validateWebSocketBaseUrl(baseUrl: String) {
        validatedHttpWebSocketBaseUrl(baseUrl)
    }

    private fun parseDurableFrame(root: JsonObject, control: String?): RealtimeInboundFrame.Durable {
        // Every present event id alias must carry the same positive id.
        val eventIdValues = eventIdAliases.mapNotNull { field ->
            root[field]?.let { field to strictLong(it, field) }
        }
        // A frame with no recognised `ctl` and no event id fails here. This is the catch-all
        // rejection for unknown frames.
        contract(eventIdValues.isNotEmpty()) { "Unsupported realtime control or missing durable event id" }
        val ids = eventIdValues.map { it.second }
        val eventId = ids.first()
        // For example, event_id 7 with realtime_event_id 7 passes, while 7 with 8, or a single 0,
        // fails.
        contract(eventId > 0L && ids.all { it == eventId }) {
            "Realtime durable event id aliases must be equal and positive"
        }

        // Three payload shapes are detected by top-level keys and three by the `ctl` value.
        val hasMessageRecords = root.containsKey("message_realtime_pb")
        val hasChatRead = root.containsKey("chat_read_msg")
        val hasGroupRead = root.containsKey("group_read_msg")
        val hasLegacyMutation = control == CHAT_CONTROL
        val hasGroupThread = control == GROUP_THREAD_CONTROL
        val hasGroupThreadState = control == GROUP_THREAD_STATE_CONTROL
        contract(
            control == null ||
                hasLegacyMutation ||
                hasGroupThread ||
                hasGroupThreadState,
        ) {
            "Unsupported realtime durable control"
        }
        // Exactly one shape must be present. For example, `ctl` "chat" together with
        // `message_realtime_pb` counts 2 and is rejected. A frame with no `ctl` and none of the
        // keys counts 0 and is also rejected.
        val populatedRecordShapes = listOf(
            hasMessageRecords,
            hasChatRead,
            hasGroupRead,
            hasLegacyMutation,
            hasGroupThread,
            hasGroupThreadState,
        ).count { it }
        contract(populatedRecordShapes == 1) {
            "Realtime durable frame has an ambiguous or unsupported payload shape"
        }

        val kind = when {
            hasMessageRecords -> RealtimeFrameKind.MESSAGE
            hasChatRead -> RealtimeFrameKind.CHAT_READ
            hasGroupRead -> RealtimeFrameKind.GROUP_READ
            hasLegacyMutation -> RealtimeFrameKind.CHAT_MUTATION
            hasGroupThread -> RealtimeFrameKind.GROUP_THREAD
            hasGroupThreadState -> RealtimeFrameKind.GROUP_THREAD_STATE
            else -> throw RealtimeContractViolationException("Unsupported realtime durable frame kind")
        }
        // Group-thread envelopes are checked in full before their target is taken from the same
        // fields.
        if (kind == RealtimeFrameKind.GROUP_THREAD || kind == RealtimeFrameKind.GROUP_THREAD_STATE) {
            validateGroupThreadEnvelope(root, kind)
        }
        val recoveryTargets = extractRecoveryTargets(root, kind)
        // The linked set keeps target order. extractRecoveryTargets has already required exactly
        // one scope for the non-group kinds.
        val chatIds = recoveryTargets.mapTo(linkedSetOf()) { it.chatId }
        contract(chatIds.isNotEmpty()) { "Realtime durable frame has no recoverable scope" }

        // The digest covers the whole root in canonical form, so frames that differ only in key
        // order or whitespace hash the same.
        return RealtimeInboundFrame.Durable(
            eventId = eventId,
            kind = kind,
            affectedChatIds = chatIds,
            recoveryTargets = recoveryTargets,
            payloadDigest = sha256(canonicalJson(root)),
        )
    }

    private fun parseReplayBoundary(root: JsonObject): RealtimeReplayBoundaryValue {
        // Replay boundary responses carry `ctl` and a single `r` record.
        val allowedRootFields = setOf("ctl", "r")
        // The root must contain at least these keys. Extra keys pass, because the check is
        // containsAll and not equality.
        contract(root.keys.containsAll(allowedRootFields)) {
            "Realtime replay boundary fields are incomplete"
        }
        // `r` must be an array holding exactly one object.
        val record = root.singleRecord("r")
        val allowedRecordFields = setOf(
            "since_event_id",
            "last_event_id",
            "next_since_event_id",
            "realtime_event_id",
            "replayed_events",
            "replayed_frames",
            "limit",
            "has_more",
            "complete",
        )
        contract(record.keys.containsAll(allowedRecordFields)) {
            "Realtime replay boundary fields are incomplete"
        }

        // Every listed field is required and strictly typed. `affected_chats` is optional and
        // becomes an empty set when absent.
        return RealtimeReplayBoundaryValue(
            sinceEventId = record.strictLong("since_event_id"),
            lastEventId = record.strictLong("last_event_id"),
            nextSinceEventId = record.strictLong("next_since_event_id"),
            realtimeEventId = record.strictLong("realtime_event_id"),
            replayedEvents = record.strictInt("replayed_events"),
            replayedFrames = record.strictInt("replayed_frames"),
            limit = record.strictInt("limit"),
            hasMore = record.strictBoolean("has_more"),
            complete = record.strictBoolean("complete"),
            affectedChatIds = record["affected_chats"]?.let(::strictAffectedChatIds).orEmpty(),
        )
    }

    private fun parseAck(root: JsonObject): RealtimeInboundFrame {
        // Any `code` key, even JSON null, routes the frame to the rejection branch.
        if (root["code"] != null) {
            contract(root.keys.containsAll(setOf("ctl", "r", "code", "message"))) {
                "Rejected realtime ACK fields are incomplete"
            }
            val code = strictLong(root.getValue("code"), "code")
            // Only the single code/message pair is accepted. Any other rejection code is itself
            // treated as a contract violation.
            contract(code == INVALID_ACK_CODE.toLong()) {
                "Rejected realtime ACK has an unexpected code"
            }
            val message = root.requiredString("message")
            contract(message == INVALID_ACK_MESSAGE) {
                "Rejected realtime ACK has an unexpected message"
            }
            // A rejected ACK must still carry the same strict record shape as an accepted one.
            val record = root.singleRecord("r")
            contract(record.keys.containsAll(ackResponseFields)) {
                "Rejected realtime ACK fields are incomplete"
            }
            return RealtimeInboundFrame.AckRejected(message = message)
        }

        contract(root.keys.containsAll(setOf("ctl", "r"))) { "Realtime ACK fields are incomplete" }
        val record = root.singleRecord("r")
        // An accepted ACK must carry the device identity and all three cursor aliases.
        contract(record.keys.containsAll(ackResponseFields)) { "Realtime ACK fields are incomplete" }
        // Values are only read here. Matching device and pending event is left to validateAck.
        return RealtimeInboundFrame.Ack(
            value = RealtimeAckValue(
                deviceId = record.requiredString("device_id"),
                eventId = record.strictLong("event_id"),
                lastEventId = record.strictLong("last_event_id"),
                realtimeEventId = record.strictLong("realtime_event_id"),
            ),
        )
    }

    /**
     * Requires `ctl`, a single `r` record and a positive integer `server_time`.
     */
    private fun parseServerTimestamp(root: JsonObject): Long {
        contract(root.keys.containsAll(setOf("ctl", "r"))) { "Realtime timestamp fields are incomplete" }
        val record = root.singleRecord("r")
        contract(record.keys.contains("server_time")) { "Realtime timestamp fields are incomplete" }
        val timestamp = record.strictLong("server_time")
        contract(timestamp > 0L) { "Realtime server timestamp must be positive Unix milliseconds" }
        return timestamp
    }

    private fun parseEphemeral(
        root: JsonObject,
        kind: RealtimeEphemeralKind,
        expectedOnline: Boolean? = null,
    ): RealtimeInboundFrame.Ephemeral {
        // These frames never consume the durable cursor, so any present event id alias is a
        // contract violation.
        contract(eventIdAliases.none { root.containsKey(it) }) {
            "Realtime ephemeral frame must not carry a durable event id"
        }
        // Records come from `r` first, then `chat_input`, then `chat_typing`, so a frame with both
        // `r` and a typing key uses only `r`.
        val records = when {
            root["r"] != null -> recordsOrSingleObject(root.getValue("r"), "r")
            root["chat_input"] != null -> recordsOrSingleObject(root.getValue("chat_input"), "chat_input")
            root["chat_typing"] != null -> recordsOrSingleObject(root.getValue("chat_typing"), "chat_typing")
            else -> throw RealtimeContractViolationException("Realtime ephemeral frame records are missing")
        }
        // An empty array passes recordsOrSingleObject, so it is rejected here instead.
        contract(records.isNotEmpty()) { "Realtime ephemeral frame records are empty" }

        val payload = when (kind) {
            RealtimeEphemeralKind.TYPING -> RealtimeEphemeralPayload.Typing(
                records.map { record ->
                    val chatId = record.strictLong("chat_id")
                    val senderId = record.strictLong("send_id")
                    val state = record.strictLong("state")
                    // State must lie in 1..7, which also makes the later toInt conversion exact.
                    contract(chatId > 0L && senderId > 0L && state in 1L..7L) {
                        "Realtime typing scope or state is invalid"
                    }
                    RealtimeTypingRecord(
                        senderId = senderId,
                        chatId = chatId,
                        state = state.toInt(),
                        username = record.optionalString("username"),
                    )
                },
            )
            // For presence, expectedOnline is always set by the caller, so `user_online` requires
            // every record's online to be true and `user_offline` requires false.
            RealtimeEphemeralKind.PRESENCE -> RealtimeEphemeralPayload.Presence(
                records.map { record ->
                    val userId = record.strictLong("uid")
                    // A zero timestamp is allowed. The value is stored unchanged as seconds.
                    val timestamp = record.strictLong("timestamp")
                    val online = record.strictBoolean("online")
                    contract(
                        userId > 0L &&
                            timestamp >= 0L &&
                            online == expectedOnline,
                    ) { "Realtime presence scope or control state is invalid" }
                    RealtimePresenceRecord(
                        userId = userId,
                        online = online,
                        timestampSeconds = timestamp,
                    )
                },
            )
        }
        // Ephemeral frames have no durable recovery target.
        val canonical = canonicalJson(root)
        return RealtimeInboundFrame.Ephemeral(
            payload = payload,
            payloadDigest = sha256(canonical),
        )
    }

    private fun extractRecoveryTargets(
        root: JsonObject,
        kind: RealtimeFrameKind,
    ): Set<RealtimeRecoveryTarget> {
        // Group-read and group-thread targets carry three ids and are built separately. The when
        // below throws if those kinds ever reach it.
        if (kind == RealtimeFrameKind.GROUP_READ) return extractGroupReadTarget(root)
        if (kind == RealtimeFrameKind.GROUP_THREAD || kind == RealtimeFrameKind.GROUP_THREAD_STATE) {
            // A group-thread target passes group_id in both of the first two positions and
            // thread_id third, where group-read passes chat_id, group_id and message id.
            val groupId = root.strictLong("group_id")
            return setOf(
                RealtimeRecoveryTarget(
                    groupId,
                    groupId,
                    root.strictLong("thread_id"),
                ),
            )
        }
        // Candidate scope ids are gathered from the root `chat_id`, from `affected_chats` and from
        // the records under the key for this kind.
        val ids = mutableSetOf<Long>()
        // The frame root may carry the chat id directly or through affected_chats.
        root["chat_id"]?.let { ids += strictLong(it, "chat_id") }
        root["affected_chats"]?.let { ids += strictAffectedChatIds(it) }
        // Different durable message shapes carry the canonical id on different fields, but two
        // populated aliases must identify the same scope.
        val recordsKeys = when (kind) {
            RealtimeFrameKind.MESSAGE -> listOf("chat")
            RealtimeFrameKind.CHAT_MUTATION -> listOf("r")
            RealtimeFrameKind.CHAT_READ -> listOf("chat_read_msg")
            RealtimeFrameKind.GROUP_READ ->
                throw IllegalStateException("Group-read recovery target must be parsed separately")
            RealtimeFrameKind.GROUP_THREAD, RealtimeFrameKind.GROUP_THREAD_STATE ->
                throw IllegalStateException("Group-thread recovery target must be parsed separately")
        }
        recordsKeys.forEach { key ->
            root[key]?.let { recordsOrSingleObject(it, key) }.orEmpty().forEach { record ->
                val chatId = record["chat_id"]?.let { strictLong(it, "$key.chat_id") }
                // On records under these three keys, `id` is read as another name for `chat_id`.
                val id = if (key in setOf("r", "chat", "chat_read_msg")) {
                    record["id"]?.let { strictLong(it, "$key.id") }
                } else {
                    null
                }
                // When a record has both names they must match. If only one is present, it is used
                // on its own.
                contract(chatId == null || id == null || chatId == id) {
                    "Realtime chat id aliases disagree"
                }
                chatId?.let { ids += it }
                id?.let { ids += it }
            }
        }
        // Example: root chat_id 5 and a `chat` record with id 5 collapse to {5} and pass. Root 5
        // plus affected_chats [6] gives two ids and fails. No ids at all gives zero and also
        // fails.
        contract(ids.all { it > 0L }) { "Realtime recovery scope ids must be positive" }
        // A durable event must resolve to exactly one recoverable chat.
        contract(ids.size == 1) {
            "Realtime durable frame must resolve to exactly one recovery scope"
        }
        // With exactly one id, this yields a single one-argument target.
        return ids.mapTo(linkedSetOf(), ::RealtimeRecoveryTarget)
    }

    private fun extractGroupReadTarget(
        root: JsonObject,
    ): Set<RealtimeRecoveryTarget> {
        // getValue cannot miss here, because this kind is chosen only when `group_read_msg` is
        // present. The value may be an object, an array or an object wrapping `r`.
        val records = recordsOrSingleObject(root.getValue("group_read_msg"), "group_read_msg")
        contract(records.size == 1) {
            "Realtime group-read frame must contain exactly one record"
        }
        val record = records.single()
        val chatId = record.strictLong("chat_id")
        val groupId = record.strictLong("group_id")
        // A message id may arrive as `message_id`, `msg_id` or both. At least one must be present,
        // and all present values must be equal.
        val messageAliases = listOfNotNull(
            record["message_id"]?.let { strictLong(it, "group_read_msg.message_id") },
            record["msg_id"]?.let { strictLong(it, "group_read_msg.msg_id") },
        )
        contract(
            messageAliases.isNotEmpty() &&
                messageAliases.all { it == messageAliases.first() },
        ) { "Realtime group-read message id aliases are missing or disagree" }
        val messageId = messageAliases.first()
        contract(chatId > 0L && groupId > 0L && messageId > 0L) {
            "Realtime group-read recovery scope is invalid"
        }
        // The counters are optional, but when present they must be non-negative integers.
        listOf("read_count", "unread_count").forEach { field ->
            record[field]?.let {
                contract(strictLong(it, "group_read_msg.$field") >= 0L) {
                    "Realtime group-read counters must not be negative"
                }
            }
        }
        return setOf(
            RealtimeRecoveryTarget(
                chatId,
                groupId,
                messageId,
            ),
        )
    }

    private fun validateGroupThreadEnvelope(
        root: JsonObject,
        kind: RealtimeFrameKind,
    ) {
        // `type` must repeat the control name, for example both "group_thread". requiredString
        // rejects empty or missing values.
        contract(root.requiredString("type") == root.requiredString("ctl")) {
            "Realtime group-thread type and control disagree"
        }
        // A thread id of 0 is allowed, while the group id must be positive.
        contract(root.strictLong("group_id") > 0L && root.strictLong("thread_id") >= 0L) {
            "Realtime group-thread scope is invalid"
        }
        // Length is counted in UTF-16 characters, not bytes. An empty action has already been
        // rejected by requiredString.
        contract(root.requiredString("action").length <= 128) {
            "Realtime group-thread action is invalid"
        }
        // `data` is required, and every record in it must name the same group and thread as the
        // envelope.
        val records = recordsOrSingleObject(root.getValue("data"), "data")
        contract(records.isNotEmpty()) { "Realtime group-thread data is empty" }
        records.forEach { record ->
            contract(
                record.strictLong("group_id") == root.strictLong("group_id") &&
                    record.strictLong("thread_id") == root.strictLong("thread_id"),
            ) { "Realtime group-thread record scope disagrees" }
        }
        // State frames must carry a positive `state_revision`, and thread frames a positive
        // `thread_version`.
        val revisionField = if (kind == RealtimeFrameKind.GROUP_THREAD_STATE) {
            "state_revision"
        } else {
            "thread_version"
        }
        contract(root.strictLong(revisionField) > 0L) {
            "Realtime group-thread revision is invalid"
        }
    }

    private fun validatedHttpWebSocketBaseUrl(baseUrl: String): HttpUrl {
        // URI syntax errors are turned into IllegalArgumentException so callers see a single
        // exception type.
        val uri = try {
            URI(baseUrl)
        } catch (error: Exception) {
            throw IllegalArgumentException("Invalid IM websocket base URL", error)
        }
        require(uri.userInfo == null && uri.query == null && uri.fragment == null) {
            "IM websocket base URL must not contain credentials, query parameters, or fragments"
        }
        // Only an empty path or "/" passes, because the request path is always appended to the
        // root.
        require(uri.path.isNullOrEmpty() || uri.path == "/") {
            "IM websocket base URL must not contain a path prefix"
        }
        // Only two endpoints are accepted: the fixed production host over wss on port 443 and the
        // emulator endpoint over ws on port 8080. Default ports are filled in before the
        // comparison.
        val productionBase = uri.scheme == "wss" &&
            uri.host == "api.chat.example" &&
            uri.effectivePort() == 443
        val emulatorBase = uri.scheme == "ws" &&
            uri.host == "10.0.2.2" &&
            uri.effectivePort() == 8080
        require(productionBase || emulatorBase) {
            "IM websocket base URL must be the frozen production host or emulator loopback endpoint"
        }

        // The authority is kept as given, including any explicit port, and the path is reset to
        // "/".
        val httpScheme = if (uri.scheme == "wss") "https" else "http"
        return "$httpScheme://${uri.authority}/".toHttpUrl()
    }

    /**
     * A missing port (-1) becomes 443 for wss and 80 otherwise, so a ws URL without a port
     * resolves to 80 and fails the 8080 check.
     */
    private fun URI.effectivePort(): Int = if (port >= 0) port else if (scheme == "wss") 443 else 80

    /**
     * Unlike the token, a device id may contain inner spaces. It must have no leading or trailing
     * whitespace, 1..128 UTF-8 bytes and no control characters.
     */
    private fun requireValidDeviceId(deviceId: String) {
        val bytes = deviceId.toByteArray(Charsets.UTF_8).size
        require(deviceId == deviceId.trim() && bytes in 1..MAX_DEVICE_ID_BYTES && deviceId.none(Char::isISOControl)) {
            "Realtime device id must contain 1..$MAX_DEVICE_ID_BYTES UTF-8 bytes without control characters"
        }
    }

    /**
     * A missing field gives null. A present field must be a JSON string, so numbers, booleans and
     * JSON null all throw.
     */
    private fun JsonObject.optionalString(field: String): String? =
        this[field]?.let {
            val primitive = it as? JsonPrimitive
                ?: throw RealtimeContractViolationException("Realtime $field must be a string")
            contract(primitive.isString) { "Realtime $field must be a string" }
            primitive.content
        }

    /**
     * An empty string counts as missing. requireNotNull only narrows the type after the contract
     * check.
     */
    private fun JsonObject.requiredString(field: String): String =
        requireNotNull(
            optionalString(field).also { value ->
                contract(!value.isNullOrEmpty()) { "Realtime $field must be a non-empty string" }
            },
        )

    private fun JsonObject.strictLong(field: String): Long = strictLong(getValue(field), field)

    /**
     * Quoted numbers such as "5" are rejected, and so are 5.0 and 1e3. Booleans fail too, because
     * both "true" and "false" contain 'e'. A value past the signed 64-bit range, such as
     * 9223372036854775808, makes longOrNull return null, which throws the range message.
     */
    private fun strictLong(element: JsonElement, field: String): Long {
        val primitive = element as? JsonPrimitive
            ?: throw RealtimeContractViolationException("Realtime $field must be an integer")
        contract(!primitive.isString && primitive.content.none { it == '.' || it == 'e' || it == 'E' }) {
            "Realtime $field must be a JSON integer"
        }
        return primitive.longOrNull
            ?: throw RealtimeContractViolationException("Realtime $field is outside the signed 64-bit range")
    }

    /**
     * Allows only 0..Int.MAX_VALUE, so negative counts and limits are rejected as well.
     */
    private fun JsonObject.strictInt(field: String): Int {
        val value = strictLong(field)
        contract(value in 0L..Int.MAX_VALUE) { "Realtime $field is outside the non-negative integer range" }
        return value.toInt()
    }

    /**
     * A quoted "true" is rejected as a string. A number such as 1 gives a null booleanOrNull and
     * throws.
     */
    private fun JsonObject.strictBoolean(field: String): Boolean {
        val primitive = getValue(field) as? JsonPrimitive
            ?: throw RealtimeContractViolationException("Realtime $field must be a boolean")
        contract(!primitive.isString) { "Realtime $field must be a JSON boolean" }
        return primitive.booleanOrNull
            ?: throw RealtimeContractViolationException("Realtime $field must be a JSON boolean")
    }

    /**
     * Unlike recordsOrSingleObject, this accepts only an array of exactly one object. A bare
     * object is rejected.
     */
    private fun JsonObject.singleRecord(field: String): JsonObject {
        val array = getValue(field) as? JsonArray
            ?: throw RealtimeContractViolationException("Realtime $field must be an array")
        contract(array.size == 1) { "Realtime $field must contain exactly one record" }
        return array.single() as? JsonObject
            ?: throw RealtimeContractViolationException("Realtime $field record must be an object")
    }

    /**
     * Accepts an array of objects, an object wrapping an `r` array (which is unwrapped) or a plain
     * object. An empty array gives an empty list, which callers must reject themselves.
     */
    private fun recordsOrSingleObject(element: JsonElement, field: String): List<JsonObject> =
        when (element) {
            is JsonArray -> element.map {
                it as? JsonObject
                    ?: throw RealtimeContractViolationException("Realtime $field record must be an object")
            }
            is JsonObject -> {
                val nestedRecords = element["r"]
                if (nestedRecords == null) {
                    listOf(element)
                } else {
                    (nestedRecords as? JsonArray)?.map {
                        it as? JsonObject
                            ?: throw RealtimeContractViolationException("Realtime $field record must be an object")
                    } ?: throw RealtimeContractViolationException("Realtime $field.r must be an array")
                }
            }
            else -> throw RealtimeContractViolationException("Realtime $field must be an object or array")
        }

    /**
     * Example: chat 3, events 10..12, chat indexes 4..6, server index 6, count 3 passes. The same
     * entry with server index 5 fails because it is below last_chat_idx.
     */
    private fun strictAffectedChatIds(element: JsonElement): Set<Long> {
        val entries = element as? JsonArray
            ?: throw RealtimeContractViolationException("Realtime affected_chats must be an array")
        val chatIds = entries.map { entry ->
            val record = entry as? JsonObject
                ?: throw RealtimeContractViolationException("Realtime affected_chats record must be an object")
            contract(record.keys.containsAll(backfillTargetFields)) {
                "Realtime affected_chats fields are incomplete"
            }
            val chatId = record.strictLong("chat_id")
            val firstEvent = record.strictLong("first_event_id")
            val lastEvent = record.strictLong("last_event_id")
            val firstChatIndex = record.strictLong("first_chat_idx")
            val lastChatIndex = record.strictLong("last_chat_idx")
            val serverMessageIndex = record.strictLong("server_msg_idx")
            val eventCount = record.strictLong("event_count")
            contract(
                chatId > 0L &&
                    firstEvent > 0L &&
                    lastEvent >= firstEvent &&
                    firstChatIndex > 0L &&
                    lastChatIndex >= firstChatIndex &&
                    serverMessageIndex >= lastChatIndex &&
                    eventCount > 0L,
            ) { "Realtime affected_chats record has invalid ranges" }
            chatId
        }
        // A repeated chat id makes the whole array invalid instead of being merged into one.
        contract(chatIds.distinct().size == chatIds.size) {
            "Realtime affected_chats contains duplicate chat ids"
        }
        return chatIds.toSet()
    }

    /**
     * Keys are sorted at every level, whitespace is dropped and array order is kept. Keys are
     * re-escaped through JsonPrimitive. Numbers keep their parsed text, so 1 and 1.0 produce
     * different output.
     */
    private fun canonicalJson(element: JsonElement): String =
        when (element) {
            is JsonObject -> element.entries
                .sortedBy { it.key }
                .joinToString(prefix = "{", postfix = "}") { (key, value) ->
                    JsonPrimitive(key).toString() + ":" + canonicalJson(value)
                }
            is JsonArray -> element.joinToString(prefix = "[", postfix = "]", transform = ::canonicalJson)
            is JsonPrimitive -> element.toString()
        }

    /**
     * Being inline, the message lambda runs only when the condition fails.
     */
    private inline fun contract(condition: Boolean, message: () -> String) {
        if (!condition) throw RealtimeContractViolationException(message())
    }
}
