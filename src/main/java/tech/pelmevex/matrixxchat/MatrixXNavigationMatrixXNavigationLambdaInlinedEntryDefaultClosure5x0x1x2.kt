/*
 * Ignores its key and returns the same metadata map it was constructed with.
 */
package tech.pelmevex.matrixxchat

internal class MatrixXNavigationMatrixXNavigationLambdaInlinedEntryDefaultClosure5x0x1x2(
    private val metadata: Map<String, Any>,
) : (Any) -> Map<String, Any> {
    override fun invoke(key: Any): Map<String, Any> = metadata
}
