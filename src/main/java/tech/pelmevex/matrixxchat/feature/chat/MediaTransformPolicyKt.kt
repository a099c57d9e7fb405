/*
 * Decides whether a message renderer can open the media viewer by checking it against a fixed set
 * of six renderer kinds; any other renderer returns false.
 */
@file:JvmName("MediaTransformPolicyKt")

package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.model.MessageRenderer

private val mediaViewerRenderers = setOf(
    MessageRenderer.IMAGE,
    MessageRenderer.GIF,
    MessageRenderer.VIDEO,
    MessageRenderer.STICKER,
    MessageRenderer.ALBUM,
    MessageRenderer.IMAGE_WITH_TEXT,
)

fun MessageRenderer.supportsMediaViewer(): Boolean = this in mediaViewerRenderers
