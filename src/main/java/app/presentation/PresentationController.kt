/*
 * Asks the core script to show a placement's ad, or to recreate its presenter.
 */
package app.presentation

import placement.js.PlacementImpl

internal interface PresentationController {
    fun present(placement: PlacementImpl)
    fun refresh()
}
