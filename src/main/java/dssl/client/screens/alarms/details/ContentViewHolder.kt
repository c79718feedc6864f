package dssl.client.screens.alarms.details

import android.view.View

import dssl.client.common.interfaces.BaseListItemHolder
import dssl.client.common.interfaces.ListItem

import kotlinx.android.extensions.LayoutContainer

/**
 * Contravariant in T, so a holder for one item type can be cast to ContentViewHolder<ListItem>.
 */
abstract class ContentViewHolder<in T : ListItem>(
    override val containerView: View
) : BaseListItemHolder<T>(containerView), LayoutContainer
