/*
 * Declares no properties, so kotlinx.serialization's Json format encodes it as an empty {} object.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.Serializable

@Serializable
class EmptyJsonRequest
