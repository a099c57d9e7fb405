/*
 * Signals, as an IOException, that no IM access token is available.
 */
package tech.pelmevex.matrixxchat.core.network

import java.io.IOException

internal class MissingImAccessTokenException : IOException("IM access token is unavailable")
