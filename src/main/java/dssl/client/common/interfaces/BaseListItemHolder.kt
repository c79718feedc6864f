/*
 * View holder base that binds one ListItem subtype to its row view.
 */
package dssl.client.common.interfaces

import android.view.View

abstract class BaseListItemHolder<T : ListItem>(itemView: View) : ContainerViewHolder(itemView) {
	abstract fun bindTo(item: T)
}
