// A stand-in for the chat server, for the app's start command and tests. It serves, on loopback,
// the endpoints the app calls on its two origins (IM HTTP and websocket at 10.0.2.2:8080, session
// refresh at 10.0.2.2:8095) once the JVM's HTTP proxy (http.proxyHost/http.proxyPort) points at
// it: requests then arrive in absolute form and the port tells the origin apart. It keeps real
// state per seeded account (chats, messages, devices, tokens, change log, realtime events) and
// checks bearer tokens and Ed25519 device signatures as the server does.
package tech.pelmevex.matrixxchat.stubs

import java.io.Closeable
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.TreeMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Start with [start], seed an account with [seedAccount], [seedChat] and [seedMessage], point the
 * app at it with [pointJvmProxyHere]. [commitFromOtherParty] makes another member commit a
 * message, which live realtime sockets of the account receive as a durable frame.
 */
class ChatServerStandIn : Closeable {
    private val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()
    private val server = MockWebServer()
    private val random = SecureRandom()
    private var nextMessageId = 1_000L
    private var nextRequestId = 1L
    private var proxyPointed = false

    val port: Int get() = server.port

    fun start(): ChatServerStandIn {
        server.dispatcher = Router()
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    /** Sends the JVM's plain-HTTP traffic (the app's 10.0.2.2 origins) here; loopback stays direct. */
    fun pointJvmProxyHere() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        proxyPointed = true
    }

    override fun close() {
        if (proxyPointed) {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
        synchronized(lock) { accounts.values.forEach { a -> a.sockets.forEach { runCatching { it.socket.close(1001, "server_closing") } } } }
        server.close()
    }

    fun seedAccount(
        accountId: String,
        uid: Long,
        accessToken: String,
        refreshToken: String,
        applicationRefreshToken: String? = null,
    ) = synchronized(lock) {
        val account = accounts.getOrPut(accountId) { Account(accountId, uid) }
        account.accessTokens += accessToken
        account.imRefreshToken = refreshToken
        account.applicationRefreshToken = applicationRefreshToken
    }

    fun seedChat(
        accountId: String,
        chatId: Long,
        name: String,
        typ: Int = 1,
        sort: Long = 0,
        muted: Boolean = false,
        workspaceId: Long = 0,
    ) = synchronized(lock) {
        val account = account(accountId)
        val chat = account.chats.getOrPut(chatId) { Chat(chatId, workspaceId) }
        chat.typ = typ
        chat.name = name
        chat.sort = sort
        chat.mute = if (muted) 1 else 0
        account.touch(chat)
    }

    /**
     * Stores a message of type [typ] (text by default; media carry their JSON content) as history,
     * with no realtime event; returns its chat_idx.
     */
    fun seedMessage(
        accountId: String,
        chatId: Long,
        senderUid: Long,
        content: String,
        sendTimeSeconds: Long = System.currentTimeMillis() / 1000,
        threadId: Long = 0,
        typ: Int = 1,
    ): Long = synchronized(lock) {
        val account = account(accountId)
        append(account, account.chat(chatId), senderUid, typ, content, null, sendTimeSeconds * 1_000_000, threadId).chatIdx
    }

    /** Another member commits a message now; live sockets get a durable frame. Returns its chat_idx. */
    fun commitFromOtherParty(
        accountId: String,
        chatId: Long,
        senderUid: Long,
        content: String,
        threadId: Long = 0,
    ): Long = synchronized(lock) {
        val account = account(accountId)
        val message = append(account, account.chat(chatId), senderUid, 1, content, null, nowMicros(), threadId)
        val eventId = account.events.size + 1L
        val frame = buildJsonObject {
            put("event_id", eventId)
            put("chat_id", chatId)
            put("message_realtime_pb", message.toJson())
        }.toString()
        account.events += RealtimeEvent(eventId, chatId, message.chatIdx, frame)
        account.sockets.filter { it.live }.forEach { it.deliver(eventId, frame) }
        message.chatIdx
    }

    /** Drops the chat's messages up to [throughChatIdx]; history then reports the range as a gap. */
    fun expireHistoryThrough(accountId: String, chatId: Long, throughChatIdx: Long) = synchronized(lock) {
        val chat = account(accountId).chat(chatId)
        chat.messages.headMap(throughChatIdx, true).clear()
        chat.retainedFrom = maxOf(chat.retainedFrom, throughChatIdx + 1)
    }

    /** The server withdraws trust in a device: its key must be re-verified. */
    fun markDeviceUnverified(accountId: String, deviceId: String) = synchronized(lock) {
        account(accountId).devices.getValue(deviceId).verified = false
    }

    /** The chat as the server holds it, in ChatDto wire form. */
    fun chat(accountId: String, chatId: Long): JsonObject? = synchronized(lock) {
        account(accountId).let { a -> a.chats[chatId]?.toJson(a.uid) }
    }

    /** The chat's stored messages, ascending, in MessageDto wire form. */
    fun messages(accountId: String, chatId: Long): List<JsonObject> = synchronized(lock) {
        account(accountId).chat(chatId).messages.values.map { it.toJson() }
    }

    // ---- state ----

    private class Account(val accountId: String, val uid: Long) {
        val accessTokens = mutableSetOf<String>()
        var imRefreshToken: String? = null
        var applicationRefreshToken: String? = null
        val chats = TreeMap<Long, Chat>()
        val devices = HashMap<String, Device>()
        val changeLog = ArrayList<Pair<Long, Long>>()
        val events = ArrayList<RealtimeEvent>()
        val sockets = ArrayList<RealtimeSession>()
        val mutationAcks = HashMap<String, JsonObject>()
        val spentSignatures = HashSet<String>()

        fun chat(chatId: Long): Chat = chats[chatId] ?: throw IllegalArgumentException("Unknown chat $chatId")

        /** Every change of a chat gives it a new revision and a new change-log sequence. */
        fun touch(chat: Chat) {
            chat.version++
            changeLog += (changeLog.size + 1L) to chat.chatId
        }
    }

    private class Chat(val chatId: Long, val workspaceId: Long) {
        var typ = 1
        var name = ""
        var sort = 0L
        var lastTime = 0L
        var readChatIdx = 0L
        var hideChatIdx = 0L
        var mute = 0
        var version = 0L
        var lastChatIdx = 0L
        var retainedFrom = 1L
        val messages = TreeMap<Long, Message>()
        val byCmid = HashMap<String, Message>()

        val revision: String get() = "chat$chatId-r$version"
        val hidden: Boolean get() = hideChatIdx > 0 && hideChatIdx >= lastChatIdx

        fun toJson(ownUid: Long) = buildJsonObject {
            put("chat_id", chatId)
            put("typ", typ)
            put("name", name)
            put("sort", sort)
            put("last_time", lastTime)
            put("read_chat_msg_idx", readChatIdx)
            put("other_read_idx", 0L)
            put("msg_idx", lastChatIdx)
            put("cover_idx", 0L)
            put("hide_chat_msg_idx", hideChatIdx)
            put("workspace_id", workspaceId)
            put("unread_num", messages.tailMap(readChatIdx, false).values.count { it.senderId != ownUid })
            put("mute", mute)
            put("revision", revision)
        }
    }

    private class Message(
        val id: Long,
        val chatId: Long,
        val chatIdx: Long,
        val senderId: Long,
        val typ: Int,
        val content: String,
        val cmid: String?,
        val timeMicros: Long,
        val threadId: Long,
    ) {
        fun toJson() = buildJsonObject {
            put("id", id)
            put("chat_id", chatId)
            put("chat_idx", chatIdx)
            put("send_id", senderId)
            put("typ", typ)
            put("content", content)
            cmid?.let { put("cmid", it) }
            put("send_time", timeMicros / 1_000_000)
            put("thread_id", threadId)
        }

        fun receipt() = buildJsonObject {
            put("chat_idx", chatIdx)
            put("msg_idx", chatIdx)
            put("message_id", id)
            put("id", id)
            put("thread_id", threadId)
            put("time", timeMicros)
        }
    }

    private class Device(var publicKeyHex: String, var verified: Boolean)

    private class RealtimeEvent(val id: Long, val chatId: Long, val chatIdx: Long, val frame: String)

    private fun account(accountId: String): Account =
        accounts[accountId] ?: throw IllegalArgumentException("Unknown account $accountId")

    private fun append(
        account: Account,
        chat: Chat,
        senderUid: Long,
        typ: Int,
        content: String,
        cmid: String?,
        timeMicros: Long,
        threadId: Long,
    ): Message {
        val message = Message(nextMessageId++, chat.chatId, chat.lastChatIdx + 1, senderUid, typ, content, cmid, timeMicros, threadId)
        chat.messages[message.chatIdx] = message
        cmid?.let { chat.byCmid[it] = message }
        chat.lastChatIdx = message.chatIdx
        chat.lastTime = maxOf(chat.lastTime, timeMicros / 1_000_000)
        if (senderUid == account.uid) chat.readChatIdx = message.chatIdx
        account.touch(chat)
        return message
    }

    // ---- HTTP ----

    private class Refusal(val response: MockResponse) : Exception()

    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = try {
            synchronized(lock) { route(request) }
        } catch (refusal: Refusal) {
            refusal.response
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath.removePrefix("/")
        if (request.url.port == AUTH_PORT) {
            if (path != "v1/sessions/refresh") throw refuse(404, "not_found")
            requirePost(request)
            return applicationRefresh(request)
        }
        if (path == "websock/open") return openRealtime(request)
        requirePost(request)
        if (path == "app/api/auth/token/refresh") return imRefresh(request)
        val account = authenticate(request)
        val body = if (path == "im/message/history") formBody(request) else jsonBody(request)
        if (path in SIGNED_PATHS) verifySignature(account, path, request, body)
        val data: JsonElement = when (path) {
            "app/api/account/info" -> buildJsonObject {
                put("account_id", account.accountId)
                put("uid", account.uid)
            }
            "app/api/auth/check-verify-status" -> checkVerifyStatus(account, request, body)
            "app/api/auth/verify-device" -> verifyDevice(account, body)
            "app/api/auth/reverify-device" -> reverifyDevice(account, body)
            "im/chat/list/v2" -> chatListV2(account, body)
            "im/chat/list/v3" -> chatListV3(account, body)
            "im/chat/changes/v1" -> chatChanges(account, body)
            "im/chat/set_sort", "im/chat/mute", "im/chat/delete" -> mutateChat(account, path, request, body)
            "im/message/history" -> legacyHistory(account, body)
            "im/message/history/v2" -> historyV2(account, body)
            "im/message/send" -> send(account, body)
            "im/message/status/v1" -> messageStatus(account, body)
            else -> throw refuse(404, "not_found")
        }
        return envelope(0, "", data)
    }

    private fun requirePost(request: RecordedRequest) {
        if (request.method != "POST") throw refuse(405, "method_not_allowed")
    }

    private fun authenticate(request: RecordedRequest): Account {
        val token = request.headers["Authorization"]?.removePrefix("Bearer ")
        return accounts.values.firstOrNull { token != null && token in it.accessTokens }
            ?: throw refuse(401, "unauthorized")
    }

    private fun jsonBody(request: RecordedRequest): JsonObject = try {
        Json.parseToJsonElement(request.body?.utf8().orEmpty()).jsonObject
    } catch (_: Exception) {
        throw refuse(400, "bad_request")
    }

    /** A form-encoded body as a JSON object; numeric values become numbers. */
    private fun formBody(request: RecordedRequest): JsonObject = buildJsonObject {
        for (pair in request.body?.utf8().orEmpty().split('&').filter(String::isNotEmpty)) {
            val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            put(URLDecoder.decode(pair.substringBefore('='), "UTF-8"), value.toLongOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(value))
        }
    }

    /**
     * The signed message is hexlower(MD5(timestamp || hexlower(MD5(access token)) || raw body)),
     * Ed25519-signed with the device key: the enrollment calls prove the key they carry, every
     * other signed call the key registered and verified for X-Device-Id. A consuming write's
     * signature is spent on first use.
     */
    private fun verifySignature(account: Account, path: String, request: RecordedRequest, body: JsonObject) {
        val deviceId = request.headers["X-Device-Id"]
        val timestamp = request.headers["X-Device-Timestamp"]
        val signatureHex = request.headers["X-Device-Signature"]
        if (deviceId.isNullOrEmpty() || timestamp == null || !timestamp.matches(Regex("[0-9]{1,19}")) || signatureHex == null) {
            throw refuse(403, "device_signature_required")
        }
        val publicKeyHex = when (path) {
            "app/api/auth/check-verify-status" -> body.string("pub_key")
            "app/api/auth/verify-device", "app/api/auth/reverify-device" -> {
                if (body.string("device_id") != deviceId) throw refuse(403, "device_mismatch")
                body.string("public_key")
            }
            else -> account.devices[deviceId]?.takeIf { it.verified }?.publicKeyHex
                ?: throw refuse(403, "device_not_verified")
        }
        val accessToken = request.headers["Authorization"]!!.removePrefix("Bearer ")
        val payload = timestamp.toByteArray() + md5Hex(accessToken.toByteArray()).toByteArray() +
            (request.body?.toByteArray() ?: ByteArray(0))
        val verified = runCatching {
            val key = hexBytes(publicKeyHex).let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
            Ed25519Signer().apply {
                init(false, Ed25519PublicKeyParameters(key, 0))
                val message = md5Hex(payload).toByteArray()
                update(message, 0, message.size)
            }.verifySignature(hexBytes(signatureHex))
        }.getOrDefault(false)
        if (!verified) throw refuse(403, "invalid_device_signature")
        if (path in CONSUMING_PATHS && !account.spentSignatures.add("$deviceId:$signatureHex")) {
            throw refuse(403, "device_signature_replayed")
        }
    }

    // ---- enrollment ----

    private fun checkVerifyStatus(account: Account, request: RecordedRequest, body: JsonObject): JsonObject {
        val device = account.devices[request.headers["X-Device-Id"]]
        val status = when {
            device == null -> "new"
            device.verified && device.publicKeyHex == body.string("pub_key") -> "verified"
            else -> "unverified"
        }
        return buildJsonObject { put("status", status) }
    }

    private fun verifyDevice(account: Account, body: JsonObject): JsonElement {
        val deviceId = body.string("device_id")
        val publicKey = body.string("public_key")
        val existing = account.devices[deviceId]
        if (existing != null && !(existing.verified && existing.publicKeyHex == publicKey)) {
            return refusedData(409, "device_requires_reverification")
        }
        account.devices[deviceId] = Device(publicKey, verified = true)
        return buildJsonObject {
            put("status", "verified")
            put("device_id", deviceId)
            put("public_key", publicKey)
            put("os_typ", body.int("os_typ"))
            put("device_name", body.string("device_name"))
        }
    }

    private fun reverifyDevice(account: Account, body: JsonObject): JsonElement {
        val requestedAt = System.currentTimeMillis()
        val deviceId = body.string("device_id")
        val publicKey = body.string("public_key")
        val proof = listOf("phone_token", "email_token").any { !body.optString(it).isNullOrBlank() }
        if (!proof) return refusedData(400, "recovery_proof_required")
        val device = account.devices[deviceId] ?: return refusedData(404, "device_not_found")
        device.publicKeyHex = publicKey
        device.verified = true
        return buildJsonObject {
            put("requested_at", requestedAt)
            put("process_time", System.currentTimeMillis() - requestedAt)
            put("status", "verified")
            put("device_id", deviceId)
            put("public_key", publicKey)
        }
    }

    // ---- token refresh ----

    private fun imRefresh(request: RecordedRequest): MockResponse {
        val presented = jsonBody(request).optString("refresh_token")
        val account = accounts.values.firstOrNull { presented != null && it.imRefreshToken == presented }
            ?: return json(200, buildJsonObject { put("code", 403); put("msg", "invalid_token") })
        val access = newToken("at")
        val refresh = newToken("rt")
        account.accessTokens += access
        account.imRefreshToken = refresh
        return json(200, buildJsonObject {
            put("code", 0)
            put("msg", "")
            put("data", buildJsonObject {
                put("access_token", access)
                put("refresh_token", refresh)
                put("uid", account.uid)
            })
        })
    }

    private fun applicationRefresh(request: RecordedRequest): MockResponse {
        val presented = jsonBody(request).optString("refresh_token")
        val account = accounts.values.firstOrNull { presented != null && it.applicationRefreshToken == presented }
            ?: return json(401, buildJsonObject {
                put("ok", false)
                put("error", buildJsonObject { put("code", "invalid_grant") })
            })
        val refresh = newToken("art")
        account.applicationRefreshToken = refresh
        return json(200, buildJsonObject {
            put("ok", true)
            put("data", buildJsonObject {
                put("access_token", newToken("aat"))
                put("refresh_token", refresh)
                put("token_type", "Bearer")
                put("expires_in", 3600)
            })
        })
    }

    private fun newToken(prefix: String): String =
        prefix + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    // ---- chat list and changes ----

    private val chatOrder = compareByDescending<Chat> { it.sort }.thenByDescending { it.lastTime }.thenByDescending { it.chatId }

    private fun chatListV2(account: Account, body: JsonObject): JsonObject {
        val startTime = body.optLong("start_time") ?: 0L
        return buildJsonObject {
            put("server_time", nowSeconds())
            put("list", JsonArray(account.chats.values.filter { it.lastTime >= startTime }.sortedWith(chatOrder).map { it.toJson(account.uid) }))
        }
    }

    private class Scope(val includeArchived: Boolean, val workspaceId: Long?) {
        fun admits(chat: Chat) = (workspaceId == null || chat.workspaceId == workspaceId) && (includeArchived || !chat.hidden)
        fun encode() = "${if (includeArchived) 1 else 0}|${workspaceId ?: "-"}"
    }

    private fun chatListV3(account: Account, body: JsonObject): JsonElement {
        if (!body.versionIs("chat-list-v3")) return refusedData(400, "unsupported_contract")
        val limit = body.int("limit").takeIf { it in 1..200 } ?: return refusedData(400, "invalid_limit")
        val filter = body["filter"] as? JsonObject ?: JsonObject(emptyMap())
        val scope = Scope((filter["include_archived"] as? JsonPrimitive)?.booleanOrNull ?: false, filter.optLong("workspace_id"))
        val cursor = body.optString("cursor")?.let { decodeCursor(it, "clc1_") ?: return refusedData(400, "cursor_expired") }
        // A snapshot pins the change-log sequence it started at; continuation pages keep it.
        val snapshotSeq = cursor?.get(1)?.toLong() ?: account.changeLog.size.toLong()
        val pivot = cursor?.let { Chat(it[6].toLong(), 0).apply { sort = it[4].toLong(); lastTime = it[5].toLong() } }
        val ordered = account.chats.values.filter(scope::admits).sortedWith(chatOrder)
            .filter { pivot == null || chatOrder.compare(it, pivot) > 0 }
        val page = ordered.take(limit)
        val hasMore = ordered.size > limit
        return buildJsonObject {
            put("contract_version", "chat-list-v3")
            put("items", JsonArray(page.map { it.toJson(account.uid) }))
            put("page", buildJsonObject {
                if (hasMore) {
                    val last = page.last()
                    put("next_cursor", encodeCursor("clc1_", "L", snapshotSeq, scope.encode(), last.sort, last.lastTime, last.chatId))
                }
                put("has_more", hasMore)
                put("snapshot_revision", "snapshot-$snapshotSeq")
                put("change_cursor", encodeCursor("ccc1_", "C", snapshotSeq, scope.encode()))
            })
            put("server_time", nowSeconds())
        }
    }

    private fun chatChanges(account: Account, body: JsonObject): JsonElement {
        if (!body.versionIs("chat-changes-v1")) return refusedData(400, "unsupported_contract")
        val limit = body.int("limit").takeIf { it in 1..200 } ?: return refusedData(400, "invalid_limit")
        val cursor = decodeCursor(body.string("cursor"), "ccc1_") ?: return refusedData(400, "cursor_expired")
        val fromSeq = cursor[1].toLong()
        val scope = Scope(cursor[2] == "1", cursor[3].takeIf { it != "-" }?.toLong())
        val head = account.changeLog.size.toLong()
        // Only the latest change of each chat counts: it carries the chat's current state.
        val latest = account.changeLog.drop(fromSeq.toInt()).associate { (seq, chatId) -> chatId to seq }
            .entries.sortedBy { it.value }
            .filter { (chatId, _) -> account.chats.getValue(chatId).workspaceId.let { scope.workspaceId == null || it == scope.workspaceId } }
        val page = latest.take(limit)
        val hasMore = latest.size > limit
        val watermark = if (hasMore) page.last().value else head
        return buildJsonObject {
            put("contract_version", "chat-changes-v1")
            put("changes", buildJsonArray {
                page.forEach { (chatId, seq) ->
                    val chat = account.chats.getValue(chatId)
                    add(buildJsonObject {
                        put("sequence", seq)
                        put("chat_id", chatId)
                        put("revision", chat.revision)
                        if (scope.admits(chat)) {
                            put("kind", "upsert")
                            put("chat", chat.toJson(account.uid))
                        } else {
                            put("kind", "tombstone")
                            put("tombstone", buildJsonObject {
                                put("reason", "user_hidden")
                                put("server_time", nowSeconds())
                            })
                        }
                    })
                }
            })
            put("page", buildJsonObject {
                put("next_cursor", encodeCursor("ccc1_", "C", watermark, scope.encode()))
                put("has_more", hasMore)
                put("watermark", watermark)
            })
            put("server_time", nowSeconds())
        }
    }

    private fun mutateChat(account: Account, path: String, request: RecordedRequest, body: JsonObject): JsonObject {
        val key = request.headers["X-Idempotency-Key"]?.let { "$path|$it" }
        key?.let { account.mutationAcks[it] }?.let { return it }
        val chat = account.chats[body.long("chat_id")]
        if (chat != null) {
            when (path) {
                "im/chat/set_sort" -> chat.sort = body.long("sort")
                "im/chat/mute" -> chat.mute = if (body.int("expiry") != 0) 1 else 0
                else -> chat.hideChatIdx = body.long("hide_msg_idx")
            }
            account.touch(chat)
        }
        val ack = buildJsonObject {
            put("failed_chat_ids", buildJsonArray { if (chat == null) add(JsonPrimitive(body.long("chat_id"))) })
        }
        key?.let { account.mutationAcks[it] = ack }
        return ack
    }

    // ---- history ----

    /**
     * The index-based read: chat_idx 0 reads the latest [count] messages, otherwise forward 0 reads
     * the [count] messages before chat_idx and forward 1 those after it, ascending.
     */
    private fun legacyHistory(account: Account, body: JsonObject): JsonElement {
        val chat = account.chats[body.long("chat_id")] ?: return refusedData(404, "chat_not_found")
        val count = body.int("count").takeIf { it in 1..200 } ?: return refusedData(400, "invalid_count")
        val anchor = body.long("chat_idx")
        val items = when {
            anchor == 0L -> chat.messages.values.toList().takeLast(count)
            body.int("forward") == 1 -> chat.messages.tailMap(anchor, false).values.take(count)
            else -> chat.messages.headMap(anchor, false).values.toList().takeLast(count)
        }
        return JsonArray(items.map { it.toJson() })
    }

    private fun historyV2(account: Account, body: JsonObject): JsonElement {
        if (!body.versionIs("history-v2")) return refusedData(400, "unsupported_contract")
        val limit = body.int("limit").takeIf { it in 1..200 } ?: return refusedData(400, "invalid_limit")
        val chat = account.chats[body.long("chat_id")] ?: return refusedData(404, "chat_not_found")
        val threadScope = body.optString("thread_scope").orEmpty()
        val intent = body.string("intent")
        val cursor = body.optString("cursor")?.let { decodeCursor(it, "mhc1_") ?: return refusedData(400, "cursor_expired") }
        if (cursor != null && (cursor[1].toLong() != chat.chatId || cursor[4] != threadScope)) return refusedData(400, "cursor_expired")
        // A page sequence keeps the high watermark its first page saw, so later pages share it.
        val watermark = cursor?.get(3)?.toLong() ?: chat.lastChatIdx
        val scoped = chat.messages.headMap(watermark, true).values
            .filter { threadScope.isEmpty() || it.threadId.toString() == threadScope }
        val anchor = cursor?.get(2)?.toLong() ?: (body["anchor"] as? JsonObject)?.long("chat_idx_exclusive")
        val target = body["target"] as? JsonObject
        val around = body["around"] as? JsonObject
        val before = around?.int("before") ?: (limit / 2)
        val after = around?.int("after") ?: (limit - before)
        var missingTarget: JsonObject? = null
        // An empty page sits between pivot - 1 and pivot: older pages start below it, newer above.
        var pivotIdx = watermark + 1
        val items: List<Message>
        when (intent) {
            "latest" -> items = scoped.takeLast(limit)
            "older" -> {
                items = scoped.filter { anchor == null || it.chatIdx < anchor }.takeLast(limit)
                pivotIdx = anchor ?: pivotIdx
            }
            "newer" -> {
                items = scoped.filter { anchor == null || it.chatIdx > anchor }.take(limit)
                pivotIdx = (anchor ?: watermark) + 1
            }
            "around_unread" -> {
                val read = target?.optLong("read_chat_idx") ?: return refusedData(400, "target_required")
                items = scoped.filter { it.chatIdx <= read }.takeLast(before) + scoped.filter { it.chatIdx > read }.take(after)
                pivotIdx = read + 1
            }
            "around_message", "around_date" -> {
                val pivot = when (intent) {
                    "around_message" -> target?.optLong("chat_idx")?.let { idx -> scoped.firstOrNull { it.chatIdx == idx } }
                        ?: target?.optLong("message_id")?.let { id -> scoped.firstOrNull { it.id == id } }
                    else -> target?.optLong("server_time")?.let { t -> scoped.firstOrNull { it.timeMicros / 1_000_000 >= t } ?: scoped.lastOrNull() }
                }
                if (pivot == null) {
                    missingTarget = buildJsonObject {
                        put("reason", "not_found")
                        scoped.lastOrNull()?.let { put("nearest_chat_idx", it.chatIdx) }
                    }
                    items = emptyList()
                } else {
                    val takeAfter = if (after >= 1) after - 1 else 0
                    val takeBefore = if (after >= 1) before else maxOf(before - 1, 0)
                    items = scoped.filter { it.chatIdx < pivot.chatIdx }.takeLast(takeBefore) + pivot +
                        scoped.filter { it.chatIdx > pivot.chatIdx }.take(takeAfter)
                }
            }
            else -> return refusedData(400, "unsupported_intent")
        }
        // lower/upper: the page's ends, exclusive bounds for the older and newer cursors.
        val lower = items.firstOrNull()?.chatIdx ?: pivotIdx
        val upper = items.lastOrNull()?.chatIdx ?: (pivotIdx - 1)
        val hasOlder = missingTarget == null && scoped.any { it.chatIdx < lower }
        val hasNewer = missingTarget == null && scoped.any { it.chatIdx > upper }
        // Messages dropped by retention show as a gap once the page reaches the oldest end.
        val gapEnd = minOf(chat.retainedFrom - 1, lower - 1, watermark)
        return buildJsonObject {
            put("contract_version", "history-v2")
            put("items", JsonArray(items.take(limit).map { it.toJson() }))
            put("page", buildJsonObject {
                if (hasOlder) put("older_cursor", encodeCursor("mhc1_", "H", chat.chatId, lower, watermark, threadScope))
                if (hasNewer) put("newer_cursor", encodeCursor("mhc1_", "H", chat.chatId, upper, watermark, threadScope))
                put("has_older", hasOlder)
                put("has_newer", hasNewer)
                put("snapshot_high_watermark", watermark)
                put("source_revision", "chat${chat.chatId}-w$watermark-f${chat.retainedFrom}")
                put("gaps", buildJsonArray {
                    if (missingTarget == null && !hasOlder && gapEnd >= 1) {
                        add(buildJsonObject {
                            put("start_chat_idx", 1)
                            put("end_chat_idx", gapEnd)
                            put("reason", "retention_exceeded")
                        })
                    }
                })
                missingTarget?.let { put("missing_target", it) }
            })
            put("server_time", nowSeconds())
        }
    }

    // ---- send and status ----

    private fun send(account: Account, body: JsonObject): JsonElement {
        val chat = account.chats[body.long("chat_id")] ?: return refusedData(403, "chat_forbidden")
        if (body.long("send_id") != account.uid) return refusedData(403, "sender_mismatch")
        val content = body.string("content")
        val cmid = body.string("cmid")
        val typ = body.int("typ")
        if (content.isBlank() || cmid.isBlank() || typ <= 0) return refusedData(10005, "invalid_message")
        chat.byCmid[cmid]?.let { existing ->
            return if (existing.content == content) existing.receipt() else refusedData(409, "cmid_conflict")
        }
        return append(account, chat, account.uid, typ, content, cmid, nowMicros(), body.optLong("thread_id") ?: 0L).receipt()
    }

    private fun messageStatus(account: Account, body: JsonObject): JsonElement {
        if (!body.versionIs(STATUS_CONTRACT)) return refusedData(400, "unsupported_contract")
        val chatId = body.long("chat_id")
        val cmid = body.string("cmid")
        val digest = body.string("payload_digest")
        val committed = account.chats[chatId]?.byCmid?.get(cmid)
        return buildJsonObject {
            put("contract_version", STATUS_CONTRACT)
            when {
                committed == null -> put("state", "not_committed")
                sha256Hex(committed.content) != digest -> {
                    put("state", "rejected")
                    put("rejection_code", "payload_digest_conflict")
                }
                else -> {
                    put("state", "committed")
                    put("receipt", committed.receipt())
                }
            }
            put("chat_id", chatId)
            put("cmid", cmid)
            put("payload_digest", digest)
            put("request_id", "req-${nextRequestId++}")
        }
    }

    // ---- realtime ----

    private fun openRealtime(request: RecordedRequest): MockResponse {
        val account = authenticate(request)
        val deviceId = request.url.queryParameter("device_id")
        if (deviceId == null || account.devices[deviceId]?.verified != true) throw refuse(403, "device_not_verified")
        val since = request.url.queryParameter("since_event_id")?.toLongOrNull() ?: 0L
        return MockResponse.Builder().webSocketUpgrade(RealtimeSession(account, deviceId, since)).build()
    }

    private inner class RealtimeSession(
        private val account: Account,
        private val deviceId: String,
        private val since: Long,
    ) : WebSocketListener() {
        lateinit var socket: WebSocket
        var live = false
        private val delivered = HashSet<Long>()

        override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(lock) {
            socket = webSocket
            // Replays one page of durable events after the requested cursor, then the boundary.
            val pending = account.events.filter { it.id > since }
            val page = pending.take(REPLAY_LIMIT)
            val hasMore = pending.size > REPLAY_LIMIT
            page.forEach { deliver(it.id, it.frame) }
            val last = page.lastOrNull()?.id ?: since
            webSocket.send(
                buildJsonObject {
                    put("ctl", "realtime_replay_complete")
                    put("r", buildJsonArray {
                        add(buildJsonObject {
                            put("since_event_id", since)
                            put("last_event_id", last)
                            put("next_since_event_id", last)
                            put("realtime_event_id", last)
                            put("replayed_events", page.size)
                            put("replayed_frames", page.size)
                            put("limit", REPLAY_LIMIT)
                            put("has_more", hasMore)
                            put("complete", !hasMore)
                            if (page.isNotEmpty()) put("affected_chats", affectedChats(account, page))
                        })
                    })
                }.toString(),
            )
            // A full page is followed by a reconnect from its end, so only a complete one goes live.
            live = !hasMore
            account.sockets += this
        }

        fun deliver(eventId: Long, frame: String) {
            delivered += eventId
            socket.send(frame)
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(lock) {
            if (text == "ping") {
                webSocket.send("pong")
                return
            }
            val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            when {
                frame?.optLong("action") == 100006L -> webSocket.send(
                    buildJsonObject {
                        put("ctl", "timestamp")
                        put("r", buildJsonArray { add(buildJsonObject { put("server_time", System.currentTimeMillis()) }) })
                    }.toString(),
                )
                frame?.optString("ctl") == "realtime_ack" -> {
                    val eventId = frame.optLong("event_id") ?: 0L
                    val head = account.events.size.toLong()
                    webSocket.send(
                        buildJsonObject {
                            put("ctl", "realtime_ack")
                            if (eventId !in delivered) {
                                put("code", 400)
                                put("message", "invalid_realtime_ack")
                            }
                            put("r", buildJsonArray {
                                add(buildJsonObject {
                                    put("device_id", deviceId)
                                    put("event_id", eventId)
                                    put("last_event_id", head)
                                    put("realtime_event_id", head)
                                })
                            })
                        }.toString(),
                    )
                }
                else -> webSocket.close(1003, "unsupported_frame")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String): Unit = synchronized(lock) {
            account.sockets -= this
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?): Unit = synchronized(lock) {
            account.sockets -= this
        }
    }

    private fun affectedChats(account: Account, page: List<RealtimeEvent>) = buildJsonArray {
        page.groupBy { it.chatId }.forEach { (chatId, events) ->
            add(buildJsonObject {
                put("chat_id", chatId)
                put("first_event_id", events.first().id)
                put("last_event_id", events.last().id)
                put("first_chat_idx", events.minOf { it.chatIdx })
                put("last_chat_idx", events.maxOf { it.chatIdx })
                put("server_msg_idx", account.chats.getValue(chatId).lastChatIdx)
                put("event_count", events.size)
            })
        }
    }

    // ---- helpers ----

    private fun envelope(code: Int, msg: String, data: JsonElement?): MockResponse =
        json(200, buildJsonObject {
            put("code", code)
            put("msg", msg)
            if (data != null && data !is JsonNull) put("data", data)
        })

    /** An envelope-level refusal (HTTP 200, non-zero code), raised from inside an endpoint. */
    private fun refusedData(code: Int, msg: String): Nothing = throw Refusal(envelope(code, msg, null))

    private fun refuse(http: Int, msg: String) = Refusal(
        json(http, buildJsonObject {
            put("code", http)
            put("msg", msg)
        }),
    )

    private fun json(code: Int, body: JsonObject): MockResponse = MockResponse.Builder()
        .code(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .body(body.toString())
        .build()

    private fun encodeCursor(prefix: String, vararg parts: Any): String =
        prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(("stand-in.v1|" + parts.joinToString("|")).toByteArray())

    /** Returns the cursor's fields after the version tag ([0] is the kind), or null if it is not ours. */
    private fun decodeCursor(cursor: String, prefix: String): List<String>? = runCatching {
        if (!cursor.startsWith(prefix)) return null
        val text = String(Base64.getUrlDecoder().decode(cursor.removePrefix(prefix)))
        if (!text.startsWith("stand-in.v1|")) return null
        text.removePrefix("stand-in.v1|").split("|", limit = if (prefix == "mhc1_") 5 else 0)
    }.getOrNull()

    private fun JsonObject.field(key: String): JsonPrimitive =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull } ?: throw refuse(400, "bad_request")

    private fun JsonObject.string(key: String): String = field(key).takeIf { it.isString }?.content ?: throw refuse(400, "bad_request")
    private fun JsonObject.long(key: String): Long = field(key).takeIf { !it.isString }?.longOrNull ?: throw refuse(400, "bad_request")
    private fun JsonObject.int(key: String): Int = field(key).takeIf { !it.isString }?.intOrNull ?: throw refuse(400, "bad_request")
    /** Fields equal to their defaults are left out by the app's serializer, so absence means the default. */
    private fun JsonObject.versionIs(version: String): Boolean = (optString("contract_version") ?: version) == version
    private fun JsonObject.optString(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.optLong(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    private fun md5Hex(bytes: ByteArray): String = hex(MessageDigest.getInstance("MD5").digest(bytes))
    private fun sha256Hex(text: String): String = hex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    private fun hexBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000
    private fun nowMicros(): Long = System.currentTimeMillis() * 1000

    private companion object {
        const val AUTH_PORT = 8095
        const val REPLAY_LIMIT = 100
        const val STATUS_CONTRACT = "message-mutation-status-v1"
        val CONSUMING_PATHS = setOf("app/api/auth/verify-device", "app/api/auth/reverify-device", "im/message/send")
        val SIGNED_PATHS = CONSUMING_PATHS + setOf(
            "app/api/auth/check-verify-status",
            "im/message/history",
            "im/message/history/v2",
            "im/message/status/v1",
            "im/group/msg_read_list",
            "im/group/thread/list",
        )
    }
}
