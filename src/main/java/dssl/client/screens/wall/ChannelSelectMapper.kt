/*
 * Turns a click on a channel row into a ChannelSelected event for that row's channel and group.
 */
package dssl.client.screens.wall

import io.reactivex.functions.Function

internal class ChannelSelectMapper(private val holder: WallAdapter.ChannelViewHolder) :
    Function<Unit, WallAdapter.ClickEvent.ChannelSelected> {
    override fun apply(it: Unit): WallAdapter.ClickEvent.ChannelSelected {
        // The holder's current position must hold a ChannelItem, or the cast throws.
        val item = holder.adapter.itemList[holder.adapterPosition] as WallAdapter.ChannelItem
        return WallAdapter.ClickEvent.ChannelSelected(item.channel,
                item.group)
    }
}
