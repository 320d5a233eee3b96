/*
 * Tracks whether the device is in power save mode. The flag is read from PowerManager at
 * construction. A receiver registered in init re-reads it on each power-save-change broadcast.
 */
package com.draratix.android.sdk.powersavemode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import app.powersave.PowerSaveModeListenerApi
import kotlinx.coroutines.CoroutineScope

/** Follows the device's power save mode through its broadcasts. */
class DefaultPowerSaveModeListener(
    private val context: Context,
    private val powerManager: PowerManager,
    private val scope: CoroutineScope
) : PowerSaveModeListenerApi {

    /**
     * Read at construction, so the value is correct before any broadcast arrives.
     */
    override var isLowPowerEnabled: Boolean = powerManager.isPowerSaveMode
        private set

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Re-reads the mode from PowerManager rather than taking it from the intent.
            isLowPowerEnabled = powerManager.isPowerSaveMode
        }
    }

    init {
        context.registerReceiver(receiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
    }
}
