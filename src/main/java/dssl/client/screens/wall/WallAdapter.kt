/*
 * Turns the saved channels into wall rows and keeps them current. Once startUpdates is called,
 * every server's channels and the cloud cameras are read every second on an io thread and grouped.
 * When the groups, channel ids or names change, or internet availability flips, the map is stored
 * in originalChannelMap and offered to a conflated actor that runs updateListLoop. Toggling a
 * group, changing the name filter or changing maxItemsInGroup re-offers the last map. Clicks from
 * the view holders go to clickEvents, and stopUpdates must be called to end the periodic reading.
 */
package dssl.client.screens.wall

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.RxView

import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.network.NetworkAvailability
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.restful.Cloud
import dssl.client.restful.Server
import dssl.client.restful.Settings
import dssl.client.ui.ThumbnailView2
import dssl.client.util.StringUtils

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.Dispatchers

import timber.log.Timber

/**
 * The wall: the saved channels grouped by server, with the favourite channels first and the cloud
 * cameras next. Without a predefined group each group gets a header and, when collapsed, shows at
 * most [maxItemsInGroup] cells; with one, only that group's channels are listed.
 */
class WallAdapter(
    val context: Context,
    val predefinedGroup: Group?,
    maxItemsInGroup: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Used as a map key, so two groups are equal only when both guid and name match.
     */
    @Parcelize
    data class Group(val guid: String, val name: String) : Parcelable

    /**
     * One per group guid in headersMap; a group starts collapsed the first time it is seen.
     */
    class HeaderState {
        /**
         * Volatile so that a toggle made on the main thread is seen by other threads.
         */
        @Volatile
        var isCollapsed = true
    }

    /**
     * Every row belongs to a group; a header's value is its own group.
     */
    abstract class Item<T>(val value: T, val group: Group)

    class HeaderItem(group: Group, val count: Int) : Item<Group>(group, group)

    open class ChannelItem(val channel: Channel, group: Group) : Item<Channel>(channel, group)

    /**
     * Still a ChannelItem for view types and positions, but DiffUtil treats it as a different row
     * from a plain ChannelItem because the class differs.
     */
    class FavoriteChannelItem(channel: Channel, group: Group) : ChannelItem(channel, group)

    /**
     * Not a ChannelItem, so getItemViewType gives it TYPE_MORE; count is passed to the "remaining"
     * counter text.
     */
    class MoreChannelItem(val channel: Channel, group: Group, val count: Int) : Item<Channel>(channel, group)

    /**
     * Sent on updateEvents; onChannelsCollected sends InternetAvailabilityChanged when
     * availability flips between two readings.
     */
    sealed class Event {
        data class DataUpdate(val count: Int) : Event()
        data class AllConnectionsComplete(val totalChannels: Int, val withError: Boolean) : Event()
        object InternetAvailabilityChanged : Event()
        object NoInternetNoData : Event()
    }

    sealed class ClickEvent {
        data class ChannelSelected(val channel: Channel, val group: Group) : ClickEvent()
        data class GroupSelected(val group: Group) : ClickEvent()
    }

    /**
     * The two predefined groups have fixed guids and empty names.
     */
    companion object {
        @JvmField
        val GROUP_PREDEFINED_FAVORITES = Group("predefined_favorites", "")

        @JvmField
        val GROUP_PREDEFINED_CLOUD = Group("predefined_cloud", "")

        /**
         * Each type has its own view holder; the "more" cell inflates the same layout as a channel
         * cell.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_CHANNEL = 1
        private const val TYPE_MORE = 2

        private const val UPDATE_PERIOD_MS = 1000L

        /**
         * Name of the shared preferences that Channel.isFavourite is checked against.
         */
        private const val FAVOURITES_PREFERENCES = "FavPrefs"
    }

    val settings: Settings = TrassirApp.getInstance().appComponent.getSettings()

    /**
     * Volatile, and a change re-offers the last map so the collapsed groups are rebuilt with the
     * new limit; setting the same value does nothing.
     */
    @Volatile
    var maxItemsInGroup: Int = maxItemsInGroup
        set(value) {
            if (field == value) return
            field = value
            sendUpdate()
        }

    /**
     * Serialized so onNext may be called from several threads without overlapping.
     */
    val updateEvents: Subject<Event> = PublishSubject.create<Event>().toSerialized()

    private val clickEvents: Subject<ClickEvent> = PublishSubject.create<ClickEvent>().toSerialized()

    /**
     * Exposed only as an Observable, so code outside the adapter can listen but cannot emit.
     */
    val channelClickEvents: Observable<ClickEvent>
        get() = clickEvents

    /**
     * Watches the first connection of every server until real data arrives.
     */
    @Volatile
    var connectionPipe: Disposable? = null

    /**
     * Changed only through setNameFilter, which also re-offers the map.
     */
    @Volatile
    internal var nameFilter: String = ""
        private set

    /**
     * Keyed by group guid; the collapse state is kept across updates because groupChannels only
     * adds missing entries.
     */
    internal val headersMap = ConcurrentHashMap<String, HeaderState>()

    /**
     * The groups and their channels as collected, before the name filter.
     */
    @Volatile
    internal var originalChannelMap: Map<Group, List<Channel>> = emptyMap()
        private set

    /**
     * The groups and their channels as shown, in order; written together with [itemList].
     */
    @Volatile
    internal var filteredChannelMap: Map<Group, List<Channel>> = emptyMap()

    /**
     * One entry per adapter row; the count, view types and bindings all read it.
     */
    @Volatile
    internal var itemList: List<Item<*>> = emptyList()

    /**
     * Every shown channel in wall order, the channels of collapsed groups included.
     */
    val channelList: List<Channel>
        get() = filteredChannelMap.values.flatten()

    /**
     * The periodic collection; null while stopped.
     */
    private var updates: Disposable? = null
    /**
     * Cleared by startUpdates, so the first reading after a start is always offered.
     */
    private var lastSignature: List<Any>? = null
    /**
     * Null until the first reading, so that reading is not reported as a change.
     */
    private var internetAvailable: Boolean? = null

    /**
     * CONFLATED keeps only the newest unreceived map, so several quick offers lead to one rebuild
     * with the latest data.
     */
    private val updateActor: SendChannel<Map<Group, List<Channel>>> =
        GlobalScope.actor<Map<Group, List<Channel>>>(Dispatchers.Default, kotlinx.coroutines.channels.Channel.CONFLATED) {
            updateListLoop(this)
        }

    fun setNameFilter(filter: String) {
        if (nameFilter == filter) return
        nameFilter = filter
        sendUpdate()
    }

    /**
     * Reads the saved channels now and then every second, until [stopUpdates].
     */
    fun startUpdates() {
        // Stops a running collection first, so calling this twice leaves one subscription.
        stopUpdates()
        lastSignature = null
        // interval with an initial delay of 0 reads at once; onBackpressureDrop skips ticks while
        // an earlier reading is still being handled.
        updates = Flowable.interval(0, UPDATE_PERIOD_MS, TimeUnit.MILLISECONDS, Schedulers.io())
            .onBackpressureDrop()
            .map { collectChannels() }
            .compose(StartUpdatesTransformer(this))
            .subscribeBy(onError = { Timber.e(it) }, onNext = ::onChannelsCollected)
    }

    fun stopUpdates() {
        updates?.dispose()
        updates = null
        connectionPipe?.dispose()
        connectionPipe = null
    }

    /**
     * A null group, or one with no header state yet, is ignored.
     */
    internal fun toggleGroup(group: Group?) {
        val state = group?.let { headersMap[it.guid] } ?: return
        state.isCollapsed = !state.isCollapsed
        sendUpdate()
    }

    /**
     * Index of the channel of the group in [channelList], or -1.
     */
    fun getFlattenedPosition(channelId: ChannelId, group: Group): Int {
        // Sum of the sizes of the groups before the wanted one. With Favourites [a, b], Cloud [c,
        // d, e]: channel e of Cloud gives 2 + 2 = 4.
        var index = 0
        for ((g, channels) in filteredChannelMap) {
            if (g == group) {
                val position = channels.indexOfFirst { it.id == channelId }
                return if (position < 0) -1 else index + position
            }
            // Groups are walked in map order, which is the wall order.
            index += channels.size
        }
        return -1
    }

    /**
     * The adapter position that shows the channel at the given index of [channelList]: its cell,
     * or the "more" cell of its collapsed group; NO_POSITION when it is not on the wall.
     */
    fun getChannelIdPosition(channelId: ChannelId, flattenedPosition: Int): Int {
        // Finds the group whose range holds flattenedPosition and keeps it only if the channel
        // there has this id; otherwise group stays null.
        var index = 0
        var group: Group? = null
        for ((g, channels) in filteredChannelMap) {
            if (flattenedPosition in index until index + channels.size) {
                if (channels[flattenedPosition - index].id == channelId) group = g
                break
            }
            index += channels.size
        }

        val items = itemList
        // A favourite channel also appears under its server, so the group picks the right cell;
        // without a group the first cell with that id wins.
        val position = items.indexOfFirst { it is ChannelItem && it.channel.id == channelId && (group == null || it.group == group) }
        if (position >= 0) return position
        if (group != null) {
            // The channel is hidden in a collapsed group, so its group's "more" cell stands for
            // it.
            val more = items.indexOfFirst { it is MoreChannelItem && it.group == group }
            if (more >= 0) return more
        }
        return RecyclerView.NO_POSITION
    }

    override fun getItemCount(): Int = itemList.size

    override fun getItemViewType(position: Int): Int = when (itemList[position]) {
        is HeaderItem -> TYPE_HEADER
        is MoreChannelItem -> TYPE_MORE
        else -> TYPE_CHANNEL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.item_wall_header, parent, false), this)
            TYPE_MORE -> MoreChannelViewHolder(inflater.inflate(R.layout.item_wall_channel, parent, false), this)
            else -> ChannelViewHolder(inflater.inflate(R.layout.item_wall_channel, parent, false), this)
        }
    }

    /**
     * The casts rely on itemList being the same list that getItemViewType read for this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = itemList[position]
        when (holder) {
            is HeaderViewHolder -> holder.bind(item as HeaderItem)
            is MoreChannelViewHolder -> holder.bind(item as MoreChannelItem)
            is ChannelViewHolder -> holder.bind(item as ChannelItem)
        }
    }

    /**
     * Uses the last collected map, so a toggle or filter change does not wait for the next
     * reading.
     */
    private fun sendUpdate() {
        updateActor.offer(originalChannelMap)
    }

    private fun collectChannels(): List<Channel> {
        val channels = mutableListOf<Channel>()
        val visitor = object : Settings.Visitor() {
            override fun look(server: Server) {
                server.enumerateChannels(this)
                // Zombie channels are added only when the app setting to show lost channels is on.
                if (settings.app.show_lost_channels) server.enumerateZombies(this)
            }

            override fun look(channel: Channel) {
                channels.add(channel)
            }
        }
        // Server channels come first and the cloud channels are appended after them.
        settings.enumerateServers(visitor, settings.app.show_disabled_channels)
        Cloud.getInstance().enumerateChannels(visitor)
        return channels
    }

    private fun onChannelsCollected(channels: List<Channel>) {
        val available = NetworkAvailability.isAvailable(context)
        // False on the first reading, because there is nothing yet to compare with.
        val availabilityChanged = internetAvailable != null && internetAvailable != available
        internetAvailable = available
        if (availabilityChanged) updateEvents.onNext(Event.InternetAvailabilityChanged)

        val map = groupChannels(channels)
        // Compares groups and each channel's id and name in order. A renamed channel or a moved
        // one changes it; other changes to a channel do not.
        val signature = map.map { (group, list) -> listOf(group, list.map { it.id.getId() to it.name }) }
        // Nothing changed and availability is steady, so no rebuild is offered.
        if (!availabilityChanged && signature == lastSignature) return
        lastSignature = signature

        originalChannelMap = map
        sendUpdate()
    }

    /**
     * Favourites first, the cloud cameras next, then each server's channels, servers and channels
     * in natural name order.
     */
    private fun groupChannels(channels: List<Channel>): Map<Group, List<Channel>> {
        val naturalOrder = StringUtils.NaturalOrderComparator()
        val byName = Comparator<Channel> { a, b -> naturalOrder.compare(a.name, b.name) }
        val favourites = context.getSharedPreferences(FAVOURITES_PREFERENCES, Context.MODE_PRIVATE)

        // Cloud cameras form one group, regardless of their server id.
        val cloud = channels.filter { it.id.fromCloudCamera }.sortedWith(byName)
        val servers = channels.filter { !it.id.fromCloudCamera }
            .groupBy { it.id.server }
            .map { (guid, list) -> Group(guid, settings.getStrongServer(guid)?.getName() ?: guid) to list.sortedWith(byName) }
            .sortedWith(Comparator { a, b -> naturalOrder.compare(a.first.name, b.first.name) })
        // Taken from the sorted server lists and then the cloud list, so favourites follow server
        // order first, then cloud order.
        val favourite = (servers.flatMap { it.second } + cloud).filter { Channel.isFavourite(it.id, favourites) }

        val map = LinkedHashMap<Group, List<Channel>>()
        if (favourite.isNotEmpty()) map[GROUP_PREDEFINED_FAVORITES] = favourite
        if (cloud.isNotEmpty()) map[GROUP_PREDEFINED_CLOUD] = cloud
        servers.forEach { (group, list) -> map[group] = list }

        // With a predefined group, only its guid is matched, so a renamed server keeps its list.
        val result = if (predefinedGroup == null) map else map.filterKeys { it.guid == predefinedGroup.guid }
        // New groups get a collapsed state; existing ones keep theirs.
        result.keys.forEach { headersMap.getOrPut(it.guid) { HeaderState() } }
        return result
    }

    /**
     * Compares two itemList snapshots so that only the changed rows are redrawn.
     */
    class ChannelDiffCallback(
        private val oldList: List<Item<*>>,
        private val newList: List<Item<*>>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList[oldItemPosition]
            val new = newList[newItemPosition]
            // Rows of another class or group are different rows, so a channel moved between groups
            // is removed and inserted.
            if (old.javaClass != new.javaClass || old.group != new.group) return false
            // A header or "more" row is identified by its class and group alone.
            return when (old) {
                is ChannelItem -> old.channel.id == (new as ChannelItem).channel.id
                else -> true
            }
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList[oldItemPosition]
            val new = newList[newItemPosition]
            // A channel cell is redrawn only on a rename; a "more" cell when its shown channel or
            // count changes.
            return when (old) {
                is HeaderItem -> old.group.name == new.group.name && old.count == (new as HeaderItem).count
                is ChannelItem -> old.channel.name == (new as ChannelItem).channel.name
                is MoreChannelItem -> (new as MoreChannelItem).let { old.channel.id == it.channel.id && old.count == it.count }
                else -> false
            }
        }
    }

    class HeaderViewHolder(view: View, val adapter: WallAdapter) : RecyclerView.ViewHolder(view) {
        /**
         * Set on bind, so a click maps to the group shown at that moment.
         */
        var currentGroup: Group? = null
            private set

        private val title = view.findViewById<TextView>(R.id.title)
        private val toggle = view.findViewById<TextView>(R.id.header_toggle)

        /**
         * The click streams are made once per holder and outlive rebinding; they read the current
         * group, not the one of the first bind.
         */
        init {
            RxView.clicks(title)
                .map { Unit }
                .map(HeaderGroupSelectMapper(this))
                .subscribeBy(onError = { Timber.w(it) }, onNext = { adapter.clickEvents.onNext(it) })
            RxView.clicks(toggle)
                .map { Unit }
                .subscribeBy(onError = { Timber.w(it) }, onNext = HeaderToggleAction(this))
        }

        fun bind(item: HeaderItem) {
            currentGroup = item.group
            title.text = item.group.toLocalizedString(itemView.resources)
            toggle.text = item.count.toString()
            // The toggle appears only when the group has more channels than a collapsed group
            // shows, e.g. 7 channels with a limit of 6.
            toggle.isVisible = item.count > adapter.maxItemsInGroup
        }
    }

    class ChannelViewHolder(view: View, val adapter: WallAdapter) : RecyclerView.ViewHolder(view) {
        private val thumbnail = view.findViewById<ThumbnailView2>(R.id.channel_thumbnail)
        private val name = view.findViewById<TextView>(R.id.text_channel_name)
        private val serverName = view.findViewById<TextView>(R.id.text_server_name)

        init {
            RxView.clicks(itemView)
                .map { Unit }
                .map(ChannelSelectMapper(this))
                .subscribeBy(onError = { Timber.w(it) }, onNext = { adapter.clickEvents.onNext(it) })
        }

        fun bind(item: ChannelItem) {
            // Setting the channel id is what the thumbnail draws from.
            thumbnail.channelId = item.channel.id
            name.text = item.channel.name
            // Favourites come from several servers, so their cells name the server too
            val server = if (item is FavoriteChannelItem) adapter.settings.getStrongServer(item.channel.id) else null
            serverName.text = server?.getName()
            // Hidden for plain channel cells and when the server is not found.
            serverName.isVisible = server != null
        }
    }

    class MoreChannelViewHolder(view: View, val adapter: WallAdapter) : RecyclerView.ViewHolder(view) {
        /**
         * Set on bind, so the toggle action acts on the group shown at that moment.
         */
        var group: Group? = null
            private set

        private val thumbnail = view.findViewById<ThumbnailView2>(R.id.channel_thumbnail)
        private val counter = view.findViewById<TextView>(R.id.more_counter)
        private val name = view.findViewById<TextView>(R.id.text_channel_name)

        init {
            RxView.clicks(itemView)
                .map { Unit }
                .subscribeBy(onError = { Timber.w(it) }, onNext = MoreChannelToggleAction(this))
        }

        fun bind(item: MoreChannelItem) {
            group = item.group
            thumbnail.channelId = item.channel.id
            // Faded, so it reads as a stack of hidden channels rather than a single channel.
            thumbnail.isFaded = true
            // The layout is shared with channel cells, so the counter is turned on explicitly
            // here.
            counter.isVisible = true
            counter.text = itemView.resources.getString(R.string.grouped_thumbnail_view_remaining_count_prefix, item.count)
            name.text = item.channel.name
        }
    }
}
