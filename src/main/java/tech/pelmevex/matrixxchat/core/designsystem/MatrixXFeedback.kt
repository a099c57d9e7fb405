/*
 * Supplies the feedback dispatcher through Compose composition; without a provider, every dispatch
 * reports UNAVAILABLE rather than failing.
 */
package tech.pelmevex.matrixxchat.core.designsystem

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

public val LocalMatrixXFeedbackDispatcher: ProvidableCompositionLocal<MatrixXFeedbackDispatcher> =
    staticCompositionLocalOf {
        MatrixXFeedbackDispatcher {
            MatrixXFeedbackDispatchResult.UNAVAILABLE
        }
    }
