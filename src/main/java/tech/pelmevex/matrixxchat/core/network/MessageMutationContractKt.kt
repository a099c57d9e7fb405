/*
 * This version string is checked on both status requests and responses.
 */
@file:JvmName("MessageMutationContractKt")

package tech.pelmevex.matrixxchat.core.network

const val MESSAGE_MUTATION_STATUS_V1 = "message-mutation-status-v1"
