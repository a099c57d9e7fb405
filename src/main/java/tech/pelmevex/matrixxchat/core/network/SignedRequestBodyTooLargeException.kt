/*
 * IOException whose fixed message names a 64 KiB limit on signed bodies.
 */
package tech.pelmevex.matrixxchat.core.network

import java.io.IOException

class SignedRequestBodyTooLargeException :
    IOException("Signed request body exceeds 64 KiB")
