/*
 * Shows a non-cancelable native alert dialog built from a title, message and button labels, and
 * keeps it in a field while it is on screen. Each of the first three labels gets a detachable
 * click listener, which is attached only after the dialog is shown. The model is told when the
 * dialog is shown and when it is dismissed.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import app.bitmap.cache.DetachableClickListener

/**
 * A native alert dialog with up to three buttons, reporting shown and dismissed events to the presenter's model.
 */
class AlertDialogView : BaseView<DialogPresenter> {
    override lateinit var presenter: DialogPresenter

    /**
     * Non-null only between a call to show and the dialog's dismissal.
     */
    var dialog: AlertDialog? = null

    fun show(
        context: Context,
        title: String?,
        message: String,
        buttonTexts: List<String>
    ) {
        // Collected so that every listener can be attached once the dialog is showing.
        val buttonListeners: MutableList<DetachableClickListener> = mutableListOf()
        val newDialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .create()
        dialog = newDialog
        // Labels past the third are dropped, and an empty list gives a dialog with no buttons.
        buttonTexts.forEachIndexed { buttonIndex, buttonName ->
            if (buttonIndex < 3) { // max 3 buttons
                // For each button, create a click listener
                val clickListener =
                    DetachableClickListener(
                        DialogButtonListener(
                            buttonName,
                            this,
                            buttonListeners
                        )
                    )
                // BUTTON_POSITIVE is -1, so indices 0, 1 and 2 give slots -1, -2 and -3: positive,
                // negative and neutral.
                buttonListeners.add(clickListener)
                // The first button is DialogInterface.BUTTON_POSITIVE, then _NEGATIVE, then _NEUTRAL
                newDialog.setButton(
                    DialogInterface.BUTTON_POSITIVE - buttonIndex,
                    buttonName,
                    clickListener
                )
            }
        }
        newDialog.setOnDismissListener {
            dialog = null
            presenter.model.onDismissed()
        }
        // Listeners are attached only after this call, so they bind to a dialog that is already on
        // screen.
        newDialog.show()
        buttonListeners.forEach { detachableClickListener ->
            detachableClickListener.attach(
                newDialog
            )
        }
        // Reported only after the dialog is showing and all of its listeners are attached.
        presenter.model.onShown()
    }
}
