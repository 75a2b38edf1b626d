/*
 * Closes the dialog it is attached to whenever a button is clicked.
 */
package id.quavelor.erkammadrasah

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
