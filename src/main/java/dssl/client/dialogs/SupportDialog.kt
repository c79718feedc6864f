/*
 * Shows a list dialog of chats built from two parallel array resources, one of names and one of
 * icons. A tapped row's name resource is mapped to a Chat value and passed to the listener.
 * onCreateDialog builds the adapter that onClick later reads, so onClick depends on the dialog
 * having been created first. When no listener is set, a tap only closes the list.
 */
package dssl.client.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.ArrayRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import dssl.client.R
import dssl.client.common.ImageTextAdapter

class SupportDialog : DialogFragment(), DialogInterface.OnClickListener {
    private lateinit var adapter: MessengerAdapter

    var onChatSelectedListener: OnChatSelectedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        adapter = MessengerAdapter(
            context,
            R.array.chat_names,
            R.array.chat_icons,
            R.layout.layout_messenger_item
        )
        val builder =
            AlertDialog.Builder(context, R.style.ThemeOverlay_Trassir_Dialog_Alert_FixedSize)
                .setTitle(R.string.title_section_chat)
        return builder.setAdapter(adapter, this).create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        onChatSelectedListener?.let {
            // Only the viber and telegram strings are mapped, so any other name added to
            // chat_names throws here when its row is tapped.
            val chat = when (adapter.getItem(which).stringRes) {
                R.string.viber -> Chat.VIBER
                R.string.telegram -> Chat.TELEGRAM
                else -> throw IllegalStateException("Unknown chat type")
            }
            it.onChatSelected(chat)
        }
    }

    enum class Chat {
        TELEGRAM,
        VIBER,
    }

    interface OnChatSelectedListener {
        fun onChatSelected(chat: Chat)
    }

    private class MessengerAdapter(
        context: Context,
        @ArrayRes nameRes: Int,
        @ArrayRes imageRes: Int,
        layoutRes: Int
    ) : ImageTextAdapter(context, nameRes, imageRes, layoutRes) {
        override fun bindView(view: View, position: Int) {
            // Each item splits into a text resource id and an icon resource id.
            val (textRes, iconRes) = getItem(position)
            // This assumes the root of layout_messenger_item is a TextView; any other root view
            // throws ClassCastException.
            view as TextView
            view.setText(textRes)
            // Places the icon on the left of the text at its own size, with no other drawables.
            view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        }
    }
}
