/*
 * Asks for one line of text in an AlertDialog and passes the result to a listener.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * An edit box prefilled with the default text; OK hands the trimmed text to the listener.
 */
class CommonInputDialog : BaseDialogFragment() {
    /**
     * Both fields are read only in onCreateDialog, so set them before the dialog is shown.
     */
    private var defaultText = ""
    /**
     * While this is null, OK just closes the dialog and reports nothing.
     */
    private var onInputListener: ((String) -> Unit)? = null

    fun setDefaultText(text: String) {
        defaultText = text
    }

    fun setOnInputListener(listener: (String) -> Unit) {
        onInputListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val editText = EditText(requireActivity())
        editText.setText(defaultText)
        // Cancel has no handler, so it and a back press close the dialog without calling the
        // listener; OK on blank input passes an empty string.
        return AlertDialog.Builder(requireActivity())
            .setView(editText)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                onInputListener?.invoke(editText.text.toString().trim())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
