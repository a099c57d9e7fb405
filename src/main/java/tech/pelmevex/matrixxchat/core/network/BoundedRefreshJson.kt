/*
 * Validates refresh JSON in one recursive pass, then parses it with kotlinx.serialization. read
 * drives value, which recurses through objects and arrays while string, whitespace and peek move
 * the shared offset cursor. Failures throw through require, except an unterminated string. offset
 * is never reset, so a second read on the same instance fails.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Checks size, nesting depth and duplicate object keys before handing the text to the JSON parser.
internal class BoundedRefreshJson(
    private val text: String,
) {
    private var offset = 0

    fun read(): JsonObject {
        // Caps input at 65536 characters before scanning begins.
        require(text.length <= 65536)
        value(0)
        whitespace()
        // Rejects content after the first complete value, such as {}x.
        require(offset == text.length)
        return Json.parseToJsonElement(text) as JsonObject
    }

    private fun value(depth: Int) {
        // The top level is depth 0, so a scalar may sit inside at most 16 nested containers.
        require(depth <= 16)
        whitespace()
        when (peek()) {
            '{' -> {
                offset += 1
                val keys = mutableSetOf<String>()
                whitespace()
                if (peek() == '}') {
                    offset += 1
                    return
                }
                while (true) {
                    whitespace()
                    // Decoding the quoted key through the parser means escaped and plain spellings
                    // of one key count as duplicates.
                    val key = (Json.parseToJsonElement(string()) as JsonPrimitive).content
                    require(keys.add(key))
                    whitespace()
                    require(peek() == ':')
                    offset += 1
                    value(depth + 1)
                    whitespace()
                    when (peek()) {
                        ',' -> offset += 1
                        '}' -> {
                            offset += 1
                            return
                        }
                        else -> require(false)
                    }
                }
            }
            '[' -> {
                offset += 1
                whitespace()
                if (peek() == ']') {
                    offset += 1
                    return
                }
                while (true) {
                    value(depth + 1)
                    whitespace()
                    when (peek()) {
                        ',' -> offset += 1
                        ']' -> {
                            offset += 1
                            return
                        }
                        else -> require(false)
                    }
                }
            }
            '"' -> string()
            else -> {
                val start = offset
                while (
                    offset < text.length &&
                    text[offset] !in ",]} \t\r\n"
                ) {
                    offset += 1
                }
                // Scalars are only delimited here and are validated by the final parse, while an
                // empty run, as in [1,], fails.
                require(offset > start)
            }
        }
    }

    private fun string(): String {
        require(peek() == '"')
        // start includes the opening quote, so the returned substring is a complete JSON string
        // literal.
        val start = offset
        offset += 1
        while (offset < text.length) {
            // A backslash skips the next character, so an escaped quote never ends the string.
            when (text[offset++]) {
                '\\' -> {
                    require(offset < text.length)
                    offset += 1
                }
                '"' -> return text.substring(start, offset)
            }
        }
        error("Invalid refresh JSON")
    }

    private fun whitespace() {
        while (offset < text.length && text[offset] in " \t\r\n") offset += 1
    }

    private fun peek(): Char {
        require(offset < text.length)
        return text[offset]
    }
}
