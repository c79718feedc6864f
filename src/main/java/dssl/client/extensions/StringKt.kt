package dssl.client.extensions

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View

/**
 * Turn a string into a SpannableString with a clickable span bounded by the
 * first pair of square braces, which are removed.
 *
 * @param action Closure to perform when the user click the span of text bounded by square braces
 * @return A new [SpannableString]
 */
fun String.toSpannableString(action: () -> Unit): SpannableString {
    val startSpanIndex = indexOf('[')
    // Subtracting 1 offsets the removed opening brace; e.g. "a [bc] d" gives span 2..4 over "bc"
    // in "a bc d".
    val endSpanIndex = indexOf(']') - 1
    // Every brace is removed, not only the first pair, so later braces shift the text.
    val stripped = replace("[", "")
        .replace("]", "")
    val ss = SpannableString(stripped)
    val clickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            action()
        }
    }
    // With no braces both indices are negative and setSpan throws.
    ss.setSpan(clickableSpan, startSpanIndex, endSpanIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return ss
}
