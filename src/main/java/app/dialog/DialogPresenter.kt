package app.dialog

import android.content.DialogInterface
import app.bitmap.cache.DetachableClickListener

interface BaseView<T> {
    var presenter: T
}

/** Hands a dialog's events to its [model]. */
class DialogPresenter(val model: Model) {
    interface Model {
        fun onShown()
        fun onDismissed()
        fun onButtonTapped(buttonName: String)
    }
}

/** Reports the tapped button once; the dialog's other buttons stop answering. */
class DialogButtonListener(
    private val buttonName: String,
    private val view: AlertDialogView,
    private val buttonListeners: List<DetachableClickListener>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        buttonListeners.forEach { it.detach() }
        view.presenter.model.onButtonTapped(buttonName)
    }
}
