/*
 * Whether the composer is aimed at a single message or an album.
 */
package tech.pelmevex.matrixxchat.feature.chat

enum class ComposerTargetKind {
    MESSAGE,
    ALBUM,
}
