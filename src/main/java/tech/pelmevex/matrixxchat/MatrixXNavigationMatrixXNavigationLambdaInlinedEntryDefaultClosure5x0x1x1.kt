/*
 * Function object that returns defaultContentKey for any navigation key it receives.
 */
package tech.pelmevex.matrixxchat

import androidx.navigation3.runtime.defaultContentKey

internal object MatrixXNavigationMatrixXNavigationLambdaInlinedEntryDefaultClosure5x0x1x1 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
