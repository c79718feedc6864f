/*
 * Maps a header click to a GroupSelected event for the header's group.
 */
package dssl.client.screens.wall

import io.reactivex.functions.Function

internal class HeaderGroupSelectMapper(private val holder: WallAdapter.HeaderViewHolder) :
    Function<Unit, WallAdapter.ClickEvent.GroupSelected> {
    override fun apply(it: Unit): WallAdapter.ClickEvent.GroupSelected {
        // Throws IllegalStateException if the header has no current group.
        return WallAdapter.ClickEvent.GroupSelected(checkNotNull(holder.currentGroup))
    }
}
