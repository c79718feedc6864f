package dssl.client.restful

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.db.entity.TemplateChannelsModel
import dssl.client.db.entity.TemplateModel
import dssl.client.util.StringUtils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class Template {
    companion object {
        private var ATTRIBUTE_ID = "id"
        private var ATTRIBUTE_TEMPLATE_NAME = "name"
        private var ATTRIBUTE_TEMPLATE_PATTERN = "pattern"
        private var ATTRIBUTE_TEMPLATE_GUIDS = "guids"
        private var ATTRIBUTE_TEMPLATE_CHANNEL_POS = "channel_pos"
        private var ATTRIBUTE_TEMPLATE_CHANNEL_ID = "channel_id"
    }

    var localId = -1
    /**
     * Positions are strings ordered by DigitalComparator from StringUtils, so iteration, copies
     * and saved output follow that order.
     */
    var channels: java.util.SortedMap<String, ChannelId> = java.util.TreeMap(StringUtils.DigitalComparator())
    var name: String
    var pattern: String

    constructor() {
        name = ""
        pattern = MainActivity.context.resources.getString(R.string.default_template_pattern)
    }

    constructor(template: TemplateModel, channels: List<TemplateChannelsModel>) {
        localId = template.id
        name = template.name
        pattern = template.pattern

        // Blank channel ids are dropped, leaving their positions absent from the map.
        val channelsFiltered = channels.filter { !it.channelId.isBlank() }

        for (channel in channelsFiltered) {
            this.channels[channel.position] = ChannelId(channel.channelId)
        }
    }

    constructor(template: JSONObject) {

        localId = template.optInt(ATTRIBUTE_ID, -1)
        name = template.optString(ATTRIBUTE_TEMPLATE_NAME, "")
        // A missing pattern takes the default pattern from string resources, the same as the
        // no-argument constructor.
        pattern = template.optString(ATTRIBUTE_TEMPLATE_PATTERN, MainActivity.context.resources.getString(R.string.default_template_pattern))
        val jsonArray = template.optJSONArray(ATTRIBUTE_TEMPLATE_GUIDS)
        if (jsonArray != null) {
            val count = jsonArray.length()
            for (j in 0 until count) {
                var jsonItem = jsonArray.optJSONObject(j)

                if (jsonItem != null) {
                    val position = jsonItem.optString(ATTRIBUTE_TEMPLATE_CHANNEL_POS, "")
                    var channelGuid = jsonItem.optString(ATTRIBUTE_TEMPLATE_CHANNEL_ID, "")

                    //id вида @SID- заменяется на локальный или облачный
                    //в зависимости от типа сервера; каналы неизвестных серверов пропускаются
                    if (channelGuid.contains("@SID-")) {
                        // Looks up the server by the id inside the channel guid; if it is unknown
                        // or is not a Registrator, the whole entry is skipped and its position
                        // stays empty.
                        val server = MainActivity.settings.getStrongServer(ChannelId.getServerId(channelGuid)) as? Registrator ?: continue
                        val builder = when (server) {
                            is LocalTrassir -> "@LSID-"
                            else -> "@CSID-"
                        }

                        // Only the first marker form changes: "@SID-" becomes "@LSID-" for
                        // LocalTrassir and "@CSID-" for any other registrator.
                        channelGuid = channelGuid.replace("@SID-", builder)
                    }

                    val channel = ChannelId(channelGuid)
                    // A repeated position overwrites the earlier entry; a missing position is
                    // stored under the empty key.
                    channels[position] = channel
                }
            }
        }
    }

    @Synchronized fun addChannelToPosition(position: String, channel: ChannelId) {
        channels[position] = channel
    }

    @Synchronized fun clear() {
        channels.clear()
    }

    /**
     * Returns the ids of the removed channels. Their positions are kept but hold an empty
     * ChannelId, so the layout keeps its slots.
     */
    @Synchronized fun removeServerChannels(serverGuid: String): List<String> {
        val channelsIds = mutableListOf<String>()

        for (item in channels) {
            val position = item.key
            val channel = item.value

            if (channel.server == serverGuid) {
                // Only the value of an existing key is replaced, so the map can be changed while
                // it is being iterated.
                channels[position] = ChannelId()
                channelsIds.add(channel.getId())
            }
        }

        return channelsIds
    }

    @Synchronized fun containsChannel(channelId: ChannelId): Boolean {
        return channels.containsValue(channelId)
    }

    /**
     * This method is not synchronized, so it must not run while another thread changes channels.
     */
    fun copyTo(another: Template) {
        another.localId = localId
        another.pattern = pattern
        another.name = name

        another.channels.clear()
        for (channel in channels) {
            another.channels[channel.key] = channel.value
        }
    }

    fun toModel(): Pair<TemplateModel, List<TemplateChannelsModel>> {
        val templateModel = TemplateModel(localId, name, pattern)
        // Each row carries the template's localId, which is -1 for a template that has never been
        // saved.
        val channelsModels = channels.map { TemplateChannelsModel(localId, it.value.getId(), it.key) }

        return Pair(templateModel, channelsModels)
    }

    fun write(json_templates: JSONArray) {
        try {
            val json_template = JSONObject()

            json_template.put(ATTRIBUTE_ID, localId)
            json_template.put(ATTRIBUTE_TEMPLATE_NAME, name)
            json_template.put(ATTRIBUTE_TEMPLATE_PATTERN, pattern)

            val guids = JSONArray()
            for (channel in channels) {
                // Null values are skipped here, but toModel does not skip them.
                if (channel.value != null) {
                    val json_item = JSONObject()

                    json_item.put(ATTRIBUTE_TEMPLATE_CHANNEL_POS, channel.key)
                    json_item.put(ATTRIBUTE_TEMPLATE_CHANNEL_ID, channel.value?.getId())
                    guids.put(json_item)
                }
            }

            json_template.put(ATTRIBUTE_TEMPLATE_GUIDS, guids)

            json_templates.put(json_template)
        } catch (e: JSONException) {
            Timber.e(e)
        }
    }
}
