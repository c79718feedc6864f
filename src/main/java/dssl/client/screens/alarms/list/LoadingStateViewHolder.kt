/*
 * Holds a RecyclerView row inflated from item_loading_state; create uses the parent's context and
 * attachToRoot false, since RecyclerView attaches rows itself.
 */
package dssl.client.screens.alarms.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dssl.client.R

class LoadingStateViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(parent: ViewGroup): LoadingStateViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_loading_state, parent, false)
            return LoadingStateViewHolder(view)
        }
    }
}
