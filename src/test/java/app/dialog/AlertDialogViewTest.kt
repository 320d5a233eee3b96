/*
 * Shows AlertDialogView with four button labels. It checks that only the first three are placed on
 * the positive, negative and neutral buttons. It then checks that the presenter's model hears
 * shown, the tapped label and dismissed, in that order, and that the view then drops its dialog.
 */
package app.dialog

import android.content.DialogInterface
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertDialogViewTest {
    @Test
    fun showsUpToThreeButtonsAndReportsShownTappedDismissed() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val view = AlertDialogView().apply {
            presenter = DialogPresenter(object : DialogPresenter.Model {
                override fun onShown() { events += "shown" }
                override fun onDismissed() { events += "dismissed" }
                override fun onButtonTapped(buttonName: String) { events += buttonName }
            })
        }
        // The fourth label has no button slot, and the test expects it to be dropped.
        view.show(activity, "Title", "Message", listOf("One", "Two", "Three", "Four"))
        val dialog = view.dialog!!
        val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(listOf("One", "Two", "Three"), buttons.map { dialog.getButton(it).text.toString() })
        assertEquals("Message", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Runs the pending main-looper work, so the dismissed event and the cleared dialog can be
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("shown", "Three", "dismissed"), events)
        assertNull(view.dialog)
    }
}
