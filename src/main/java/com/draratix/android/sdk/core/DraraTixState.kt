/*
 * The SDK's initialization stages, from not started to complete or failed.
 */
package com.draratix.android.sdk.core

enum class DraraTixState {
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZATION_FAILED,
    INITIALIZATION_COMPLETE
}
