/*
 * On a click of a "more" row, toggles that row's group in the adapter.
 */
package dssl.client.screens.wall

internal class MoreChannelToggleAction(private val holder: WallAdapter.MoreChannelViewHolder) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        holder.adapter.toggleGroup(holder.group)
    }
}
