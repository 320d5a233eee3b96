package app.bitmap.cache

import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewTreeObserver

/** Passes clicks on until detached, which happens at the latest when the dialog's window goes. */
class DetachableClickListener(private var delegate: DialogInterface.OnClickListener?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        delegate?.onClick(dialog, which)
    }

    fun detach() {
        delegate = null
    }

    fun attach(dialog: Dialog) {
        dialog.window?.decorView?.viewTreeObserver?.addOnWindowAttachListener(
            object : ViewTreeObserver.OnWindowAttachListener {
                override fun onWindowAttached() {}
                override fun onWindowDetached() = detach()
            })
    }
}
