/*
 * A dialog in which the user types a number, with the result handed to onNumberChosen when the
 * dialog closes. Callers set minValue, maxValue and currentValue before showing it. onCreateDialog
 * inflates the layout and pre-fills currentValue, and onDismiss reads the field through getNumber,
 * clamped to the range.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.evlania.bird.R

class NumberPickerDialog : BaseDialogFragment() {

    lateinit var contentView: View

    /**
     * Invoked once per dismissal rather than on each edit. If it is null, the result is dropped.
     */
    var onNumberChosen: ((Int) -> Unit)? = null
    var minValue = 0
    var currentValue = 0
    var maxValue = 100

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        contentView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_choose_number, null)
        contentView.findViewById<EditText>(R.id.et_dialog_number).setText(currentValue.toString())
        return AlertDialog.Builder(requireActivity())
            .setView(contentView)
            .create()
    }

    // Entered number clamped to [minValue, maxValue]; currentValue if it can't be parsed
    fun getNumber(): Int {
        var number: Int
        return try {
            // With min 0 and max 100, "150" gives 100 and "-3" gives 0. Empty or non-numeric text,
            // a value beyond Int range, or a call made before onCreateDialog has set contentView
            // all throw here and fall back to currentValue.
            number = contentView.findViewById<EditText>(R.id.et_dialog_number).text.toString().toInt()
            if (number < minValue) {
                number = minValue
            }
            if (number > maxValue) {
                number = maxValue
            }
            number
        } catch (e: Exception) {
            currentValue
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The number is delivered on every dismissal, however the dialog was closed.
        onNumberChosen?.invoke(getNumber())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
