package tech.pelmevex.matrixxchat

import androidx.navigation3.runtime.NavEntry

// Fallback for keys that have no registered entry.
internal object MatrixXNavigationMatrixXNavigationLambdaInlinedEntryProviderDefaultClosure5x0x1 : (Any) -> NavEntry<Any> {
    /**
     * Throws IllegalStateException naming the key instead of returning an entry.
     */
    override fun invoke(key: Any): NavEntry<Any> = error("Unknown screen $key")
}
