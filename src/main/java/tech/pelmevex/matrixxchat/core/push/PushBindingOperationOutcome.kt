/*
 * Lists three outcomes of a push binding operation: confirmed, definitely not applied, or unknown.
 */
package tech.pelmevex.matrixxchat.core.push

enum class PushBindingOperationOutcome {
    CONFIRMED,
    DEFINITELY_NOT_APPLIED,
    RESULT_UNKNOWN,
}
