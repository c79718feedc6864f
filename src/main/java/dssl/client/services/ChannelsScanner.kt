/*
 * Keeps channel lists of connected servers refreshed through a repeating request group that holds
 * one request per server, keyed by its id. Servers enter the id set on session-complete events and
 * leave it when their connection is disabled or they disappear from settings. start must run
 * before pause, stop or resume, because all of them use the lateinit group. pause cancels the
 * group, and resume rebuilds it from the remembered ids. Group lifecycle callbacks are forwarded
 * to the channels-scanner subscription as events.
 */
package dssl.client.services

import dssl.client.MainActivity
import dssl.client.eventbus.Subscribe
import dssl.client.events.ScanningChannelsEvent
import dssl.client.events.SessionAvailableEvent
import dssl.client.events.SubscriptionWindow
import dssl.client.network.Connection
import dssl.client.network.Response
import dssl.client.network.handlers.BaseResponseHandler
import dssl.client.network.request.Request
import dssl.client.network.request.RequestGroup
import dssl.client.restful.Server
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Класс, сканирующий список каналов на всех серверах
 */
internal class ChannelsScanner(private val timeout: Long) {

    /**
     * Assigned by start and replaced by resume after a cancel, and reading it before start throws.
     */
    private lateinit var channelsRequestGroup: RequestGroup
    /**
     * Makes repeated pause or resume calls subscribe and unsubscribe only once.
     */
    private val isSubscribed = AtomicBoolean(false)

    // серверы, для которых запрашиваются каналы
    private val serverGuids = mutableSetOf<String>()

    fun pause() {
        unsubscribeFromNotifications()
        channelsRequestGroup.cancel()
    }

    /**
     * Unlike pause, this also forgets the servers, so a later resume builds an empty group.
     */
    fun stop() {
        pause()
        serverGuids.clear()
    }

    fun resume() {
        // Only a cancelled group is rebuilt, and a running one keeps its requests.
        if (channelsRequestGroup.isCancelled) {
            val newRequestGroup = makeChannelsRequestGroup()

            serverGuids.forEach { guid ->
                val server = MainActivity.settings.getStrongServer(guid)
                // Servers missing from settings or with a disabled connection are skipped here but
                // stay in serverGuids.
                if (server != null && !server.isDisabledConnection) {
                    newRequestGroup.updateChannels(server)
                }
            }

            newRequestGroup.execute()
            channelsRequestGroup = newRequestGroup
        }

        subscribeToNotifications()
    }

    private fun makeChannelsRequestGroup(): RequestGroup {
        return Connection.makeRequestGroup("ChannelsScanner").apply {
            // timeout is passed to the group as its repeat delay.
            repeatWithDelay(this@ChannelsScanner.timeout)
            addHandler(ScanningChannelsHandler())
        }
    }

    fun start() {
        val newRequestGroup = makeChannelsRequestGroup()
        newRequestGroup.execute()

        channelsRequestGroup = newRequestGroup

        subscribeToNotifications()
    }

    private fun subscribeToNotifications() {
        if (isSubscribed.compareAndSet(false, true)) {
            SubscriptionWindow.getCloudCameraSubscription().subscribe(this)
            SubscriptionWindow.getRegistratorSubscription().subscribe(this)
        }
    }

    private fun unsubscribeFromNotifications() {
        if (isSubscribed.compareAndSet(true, false)) {
            SubscriptionWindow.getCloudCameraSubscription().unsubscribe(this)
            SubscriptionWindow.getRegistratorSubscription().unsubscribe(this)
        }
    }

    /**
     * On a session-complete event, remembers the server and re-creates its channel request in the
     * current group.
     */
    @Subscribe(tagged = arrayOf(Subscribe.Tags.Complete))
    fun onConnected(event: SessionAvailableEvent) {
        val server = event.server
        serverGuids.add(server.id)

        channelsRequestGroup.updateChannels(server)
    }

    /**
     * A disable event for a server that is not being scanned is ignored.
     */
    @Subscribe(tagged = arrayOf(Subscribe.Tags.Disable))
    fun onDisabled(event: SessionAvailableEvent) {
        stopServerUpdates(event.server.id)
    }

    private fun stopServerUpdates(guid: String) {
        if (guid !in serverGuids) {
            return
        }

        val server = MainActivity.settings.getStrongServer(guid)
        // A server gone from settings or with a disabled connection is dropped from both the id
        // set and the group.
        if (server == null || server.isDisabledConnection) {
            serverGuids.remove(guid)
            channelsRequestGroup.removeRequest(guid)
        } else if (server.isOnline) {
            channelsRequestGroup.updateChannels(server)
        }
    }

    companion object {

        /**
         * Cancels any request under the same server id before adding the new one, so a repeated
         * connect event re-creates the request instead of leaving the old one in place.
         */
        private fun RequestGroup.updateChannels(server: Server) {
            val serverId = server.id

            // переинициализируем запрос, если он существует
            cancelRequest(serverId)
            val request = server.makeRequest()
            addRequest(serverId, request)

            server.updateChannels(request)
        }
    }

    /**
     * Translates the group's running, restart and reset callbacks into ScanningChannelsEvent sends
     * tagged Running, Restarting and Finish.
     */
    private class ScanningChannelsHandler : BaseResponseHandler() {

        override fun running(request: Request) {
            sendEvent(Subscribe.Tags.Running)
        }

        override fun restart(response: Response) {
            sendEvent(Subscribe.Tags.Restarting)
        }

        override fun reset(response: Response) {
            sendEvent(Subscribe.Tags.Finish)
        }

        private fun sendEvent(tag: Subscribe.Tags) {
            SubscriptionWindow.getChannelsScannerSubscription()
                    .send(ScanningChannelsEvent(), tag)
        }
    }
}
