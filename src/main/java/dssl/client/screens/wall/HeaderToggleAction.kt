/*
 * On a header click, asks the adapter to toggle that header's group.
 */
package dssl.client.screens.wall

internal class HeaderToggleAction(private val holder: WallAdapter.HeaderViewHolder) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        holder.adapter.toggleGroup(holder.currentGroup)
    }
}
