/*
 * View holder base that binds an item of any type T to its row view.
 */
package dssl.client.common.interfaces

import android.view.View

abstract class BaseViewHolder<T>(itemView: View) : ContainerViewHolder(itemView) {
	abstract fun bindTo(item: T)
}
