/*
 * Exposes a low-power flag for the parameter and MRAID collaborators.
 */
package app.powersave

interface PowerSaveModeListenerApi {
    val isLowPowerEnabled: Boolean
}
