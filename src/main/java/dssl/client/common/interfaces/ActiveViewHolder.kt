/*
 * Combines a bindable list-item holder with the ActiveView start and stop calls.
 */
package dssl.client.common.interfaces

import android.view.View

abstract class ActiveViewHolder<T : ListItem>(itemView: View) : BaseListItemHolder<T>(itemView), ActiveView
