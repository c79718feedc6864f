package dssl.client.screens.alarms.details

import android.view.View

import dssl.client.common.interfaces.BaseListItemHolder
import dssl.client.common.interfaces.ListItem

import kotlinx.android.extensions.LayoutContainer

/**
 * Holder for one item type; the factory casts it to ContentViewHolder<ListItem> unchecked.
 */
abstract class ContentViewHolder<T : ListItem>(
    override val containerView: View
) : BaseListItemHolder<T>(containerView), LayoutContainer
