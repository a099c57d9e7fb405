/*
 * Holds the endpoint paths as compile-time constants so they can be used inside Retrofit
 * annotations, such as the @POST values in ImApi.
 */
package tech.pelmevex.matrixxchat.core.network

/**
 * Relative endpoint paths (no leading slash) for the IM, auth and account APIs.
 */
internal object ImEndpointPaths {
    /**
     * Without a leading slash, Retrofit resolves each path against the base URL's own path instead
     * of replacing that path.
     */
    const val REALTIME_OPEN = "websock/open"

    const val DEVICE_VERIFY = "app/api/auth/verify-device"
    const val DEVICE_VERIFY_STATUS = "app/api/auth/check-verify-status"
    const val DEVICE_REVERIFY = "app/api/auth/reverify-device"

    const val ACCOUNT_INFO = "app/api/account/info"

    /**
     * ImApi.chatList posts to the v2 path.
     */
    const val CHAT_LIST_V2 = "im/chat/list/v2"
    const val CHAT_LIST_V3 = "im/chat/list/v3"
    const val CHAT_CHANGES_V1 = "im/chat/changes/v1"
    const val CHAT_MUTE = "im/chat/mute"
    const val CHAT_DELETE = "im/chat/delete"
    const val CHAT_SET_SORT = "im/chat/set_sort"

    const val MESSAGE_HISTORY = "im/message/history"
    const val MESSAGE_HISTORY_V2 = "im/message/history/v2"
    const val MESSAGE_STATUS_V1 = "im/message/status/v1"
    const val MESSAGE_SEND = "im/message/send"

    const val GROUP_THREAD_LIST = "im/group/thread/list"
    const val GROUP_MESSAGE_READ_LIST = "im/group/msg_read_list"
}
