/*
 * Wraps the framework edit-text preference so that its dialog's OK button, and the keyboard's done
 * and next actions, validate the text before saving it. Each dialog gets its own SupervisorJob
 * when its view is built, and the job is cancelled when the dialog closes. Validation runs in
 * coroutines scoped to that job. A failure shows the exception message on the field and keeps the
 * dialog open. A success saves and dismisses, and the next action then opens the preference named
 * by the field's privateImeOptions.
 */
package dssl.client.widgets

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.preference.EditTextPreference
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import io.reactivex.Completable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * An [EditTextPreference] whose input is checked by an optional [Validator].
 * On the IME "next" action it opens the preference whose key is given
 * in the edit text's ```privateImeOptions```.
 */
class ConsecutiveEditTextPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditTextPreference(context, attrs), CoroutineScope {

    /**
     * The cast is what makes getButton reachable, which showDialog needs.
     */
    private val notAndroidX: AlertDialog
        get() = dialog as AlertDialog
    private lateinit var job: Job
    var validator: Validator? = null

    private val privateImePreference: ConsecutiveEditTextPreference?
        get() = editText.privateImeOptions?.let {
            preferenceManager.findPreference(it) as? ConsecutiveEditTextPreference
        }

    override fun onCreateDialogView(): View {
        // A new job is needed on each open because onDialogClosed cancels the previous one, and
        // launch on a cancelled job would never run.
        job = SupervisorJob()
        return super.onCreateDialogView()
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        job.cancel()
        super.onDialogClosed(positiveResult)
    }

    override fun showDialog(state: Bundle?) {
        super.showDialog(state)
        editText.error = null
        // This listener replaces the button's default click handling, so the dialog stays open
        // until validation passes.
        notAndroidX.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onPositiveButtonClicked() }
    }

    override fun onAddEditTextToDialogView(dialogView: View, editText: EditText) {
        super.onAddEditTextToDialogView(dialogView, editText)
        editText.setSelection(editText.length())
        editText.setOnEditorActionListener { _, i, _ ->
            val action = EditorInfo.IME_MASK_ACTION and i
            when (action) {
                EditorInfo.IME_ACTION_DONE -> {
                    Timber.d("onEditorActionDone $key")
                    onPositiveButtonClicked()
                }
                EditorInfo.IME_ACTION_NEXT -> {
                    Timber.d("onEditorActionNext $key")
                    onPositiveButtonClicked { privateImePreference?.showDialog(null) }
                }
            }
            // Every action is reported as handled, including ones neither branch matches.
            true
        }
    }

    private fun onPositiveButtonClicked(afterDismissBlock: () -> Unit = {}) = launch {
        validator?.apply {
            try {
                withContext(Dispatchers.IO) {
                    validate(editText.text.toString()).await()
                }
            } catch (e: Exception) {
                // The exception message becomes the field's error, and the early return skips
                // saving and dismissal.
                editText.error = e.message
                return@launch
            }
            editText.error = null
        }
        // This records the positive button as clicked, so the close that follows saves the text.
        onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        dialog.dismiss()
        // This runs only after a successful save and dismissal.
        afterDismissBlock()
    }

    /**
     * The main dispatcher keeps the editText and dialog calls on the UI thread.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + job

    interface Validator { fun validate(text: String): Completable }
}
