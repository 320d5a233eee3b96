/*
 * Runs SDK initialisation through the core script, with a fallback that reports an upgrade error
 * and waits for a fresh result.
 */
package app.rollback

import app.upgrade.PresentationDelegator
import app.upgrade.UpgradeResult
import com.draratix.android.sdk.model.ParameterCollectorIf

internal interface InitializationController {
    suspend fun performUpgrade(delegator: PresentationDelegator, parameters: ParameterCollectorIf): UpgradeResult
    suspend fun fallbackUpgrade(error: String): UpgradeResult
}
