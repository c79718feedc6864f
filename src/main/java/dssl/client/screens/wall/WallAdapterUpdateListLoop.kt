/*
 * An actor loop turns each received group-to-channels map into the adapter's flat item list. It
 * drops cloud and p2p groups, applies the name filter, and builds header, channel and "more" rows
 * with collapsing applied. It diffs against the current list off the main thread, then swaps the
 * list on the main thread and emits status events.
 */
package dssl.client.screens.wall

import androidx.recyclerview.widget.DiffUtil
import dssl.client.network.NetworkAvailability
import dssl.client.restful.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ActorScope
import kotlinx.coroutines.withContext

internal suspend fun WallAdapter.updateListLoop(scope: ActorScope<Map<WallAdapter.Group, List<Channel>>>) {
    for (map in scope.channel) {
        // An empty map with no network skips the rebuild and leaves the current items as they are.
        if (!NetworkAvailability.isAvailable(context) && map.isEmpty()) {
            updateEvents.onNext(WallAdapter.Event.NoInternetNoData)
            continue
        }

        // filter out cloudy & p2p group
        val chMap = map.mapNotNull { (g, vs) ->
            if (!g.guid.contains("CLDY-") && !g.guid.contains("p2p", true))
                g to vs
            else
                null
        }.toMap()

        /**
         * Apply name filter if any, but FIRST try to match group name and
         * then filter channels by channel name
         */
        val filteredChannelMap = if (nameFilter.isNotEmpty()) {
            chMap.mapNotNull { (g, vs) ->
                if (g.name.contains(nameFilter, true))
                    // A group whose name matches keeps all its channels. Otherwise only the
                    // matching channels stay, and a group with none is dropped.
                    g to vs
                else vs.filter { ch -> ch.name.contains(nameFilter, true) }.takeIf { it.isNotEmpty() }
                        ?.let { g to it }
            }.toMap()
        } else chMap

        val list = mutableListOf<WallAdapter.Item<*>>()
        filteredChannelMap.forEach { (group, channels) ->
            val state = checkNotNull(headersMap[group.guid])

            if (predefinedGroup == null)
                list.add(WallAdapter.HeaderItem(group, channels.size))

            // Example: with maxItemsInGroup 4 and 10 channels in a collapsed group, 3 channels are
            // shown plus a More row for the fourth channel with count 7.
            val needCollapse = predefinedGroup == null && state.isCollapsed && channels.size > maxItemsInGroup

            val visibleChannels = if (needCollapse)
                channels.take(maxItemsInGroup - 1)
            else channels

            visibleChannels.forEach {
                if (group == WallAdapter.GROUP_PREDEFINED_FAVORITES)
                    list.add(WallAdapter.FavoriteChannelItem(it, group))
                else
                    list.add(WallAdapter.ChannelItem(it, group))
            }

            if (needCollapse)
                list.add(WallAdapter.MoreChannelItem(channels[maxItemsInGroup - 1], group,
                        channels.size - maxItemsInGroup + 1))
        }

        // The diff is computed on the actor's thread, so only the list swap and the dispatch run
        // on the main thread.
        val diff = WallAdapter.ChannelDiffCallback(itemList, list)
        val diffResults = DiffUtil.calculateDiff(diff)

        /**
         * Ensure all UI changes are done from main thread
         */
        withContext(Dispatchers.Main) {
            itemList = list
            this@updateListLoop.filteredChannelMap = filteredChannelMap

            diffResults.dispatchUpdatesTo(this@updateListLoop)
        }

        // Stop monitoring connection completion once real data is known
        if (originalChannelMap.isNotEmpty())
            connectionPipe?.dispose()

        val originalSize = originalChannelMap.values.sumBy { it.size }
        val filteredSize = filteredChannelMap.values.sumBy { it.size }

        // DataUpdate is sent whenever the original map holds any channel, or when it is non-empty
        // and the filtered count differs.
        if (originalChannelMap.isNotEmpty() && originalSize != filteredSize
                || originalSize != 0) {
            updateEvents.onNext(WallAdapter.Event.DataUpdate(filteredSize))
        }
    }
}
