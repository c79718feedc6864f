/*
 * Parses and rebuilds channel keys made of a channel, a prefix and a server, with an optional
 * @NCID- remote part, where the prefix marks a local server, a cloud server or a cloud camera. The
 * string constructor splits a key into fields and asks settings for the owning server when the key
 * names none. getId joins the fields back together, and equality, hashing and toString all go
 * through it. Fields travel through a Parcel in a fixed order.
 */
package dssl.client.restful

import android.os.Parcel
import dssl.client.MainActivity
import dssl.client.util.Parcelable

class ChannelId() : Parcelable {

    @JvmField var channel = ""
    @JvmField var server = ""
    @JvmField var remote = ""
    @JvmField var mergedServerGuid = ""

    @JvmField var fromCloudCamera = false
    @JvmField var fromCloudTrassir = false

    @JvmField var isMerged: Boolean = false

    constructor(channelKey: String) : this() {
        //Camera-00000001@LSID-00000000-0000-0000-0000-000000000000@NCID-00000000-0000-0000-0000-000000000000
        if (channelKey == Companion.PREFIX_LOCAL_TRASSIR) return
        val isCloudTrassir = channelKey.contains(Companion.PREFIX_CLOUD_TRASSIR)
        var isLocal = channelKey.contains(Companion.PREFIX_LOCAL_TRASSIR)
        val isCamera = channelKey.contains(Companion.PREFIX_CLOUD_CAMERA)

        val validKey: String = when {
            isLocal || isCloudTrassir || isCamera -> channelKey
            // A key with no known prefix but with an underscore gets every underscore turned into
            // @LSID-. For example, cam1_srv becomes cam1@LSID-srv, giving channel cam1 and server
            // srv.
            channelKey.contains("_") -> channelKey.replace("_", PREFIX_LOCAL_TRASSIR)
            else -> channelKey
        }

        isLocal = validKey.contains(Companion.PREFIX_LOCAL_TRASSIR)
        channel = validKey

        if (isLocal || isCloudTrassir) {
            fromCloudTrassir = isCloudTrassir
            val delimiter = if (isLocal) PREFIX_LOCAL_TRASSIR else PREFIX_CLOUD_TRASSIR
            val delimited = validKey.split(delimiter)
            if (delimited.isNotEmpty()) channel = delimited[0]

            // Example: Camera-1@LSID-S1@NCID-N1 splits into Camera-1 and S1@NCID-N1, then into
            // server S1 and remote N1. With more than two parts, as a_b_c gives after the rewrite,
            // only the first part is kept as channel and the server is looked up.
            if (delimited.size == 2) {
                server = delimited[1]
                val channelGuid = delimited[1].split(PREFIX_NETWORK_CHANNEL)
                if (channelGuid.size == 2) {
                    server = channelGuid[0]
                    remote = channelGuid[1]
                }
            } else {
                server = MainActivity.settings.whoseChannel(channel)
            }

        } else if (isCamera) {
            fromCloudCamera = true
            val delimiter = PREFIX_CLOUD_CAMERA
            val delimited = validKey.split(delimiter)
            if (delimited.isNotEmpty()) {
                // The -m marker on the channel part flags a merged camera; it is stripped from
                // channel and added back by getChannelId.
                isMerged = delimited[0].contains("-m")
                channel = delimited[0].replace("-m", "")
            }

            if (delimited.size == 2) {
                // Example: X-m@CCID-G-m gives channel X, mergedServerGuid G and server X-m. getId
                // then yields X-m@CCID-G, which parses back to the same fields.
                if (isMerged) {
                    //if merged camera - replace merged server guid by real one
                    mergedServerGuid = delimited[1].replace("-m", "")
                    //a merged camera stores its own guid as the server
                    server = "$channel-m"
                } else {
                    server = delimited[1]
                }
            } else {
                server = MainActivity.settings.whoseChannel(getChannelId())
            }

        } else {
            // A key with no prefix keeps the whole key as channel; an empty key skips the settings
            // lookup.
            if (validKey.isNotEmpty()) {
                server = MainActivity.settings.whoseChannel(getChannelId())
            }
        }
    }

    constructor(channelId: String, serverId: String): this() {
        channel = channelId
        server = serverId
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the non-null assertions
     * throw if a string slot holds null.
     */
    private constructor(source: Parcel) : this() {
        channel = source.readString()!!
        server = source.readString()!!
        remote = source.readString()!!
        mergedServerGuid = source.readString()!!
        fromCloudCamera = source.readInt() != 0
        fromCloudTrassir = source.readInt() != 0
        isMerged = source.readInt() != 0
    }

    fun isRemote ():Boolean {
        return remote != ""
    }

    fun isValid(): Boolean {
        return channel != ""
    }

    fun getId(): String {
        val sb = StringBuilder()
        sb.append(getChannelId())
        if (fromCloudCamera) {
            sb.append(PREFIX_CLOUD_CAMERA)
        } else if (fromCloudTrassir) {
            sb.append(PREFIX_CLOUD_TRASSIR)
        } else {
            sb.append(PREFIX_LOCAL_TRASSIR)
        }
        sb.append(getServerId())
        if (isRemote()) {
            sb.append(PREFIX_NETWORK_CHANNEL)
            sb.append(remote)
        }
        return sb.toString()
    }

    fun getChannelId(): String {
        return if (isMerged) {
            "$channel-m"
        } else {
            channel
        }
    }

    fun getServerId() : String {
        return if (isMerged) {
            mergedServerGuid
        } else {
            server
        }
    }

    /**
     * For a merged camera the device guid is the channel with its -m suffix; otherwise it is the
     * server.
     */
    fun getDeviceGuidInternal(): String {
        return if (isMerged) {
            getChannelId()
        } else {
            server
        }
    }

    fun getOriginalServerGuid(): String {
        return if (isRemote()) remote else server
    }

    override fun toString(): String {
        return getId()
    }

    override fun hashCode(): Int {
        return getId().hashCode()
    }

    /**
     * Two instances are equal when their formatted ids match, even if they were built differently,
     * which keeps equals consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return other === this || other is ChannelId && this.getId() == other.getId()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(channel)
        dest.writeString(server)
        dest.writeString(remote)
        dest.writeString(mergedServerGuid)
        dest.writeInt(if (fromCloudCamera) 1 else 0)
        dest.writeInt(if (fromCloudTrassir) 1 else 0)
        dest.writeInt(if (isMerged) 1 else 0)
    }


    companion object {

        const val CHANNEL_ID_DELIMITER = '@'
        const val PREFIX_OLD_SERVER = "@SID-"
        const val PREFIX_LOCAL_TRASSIR = "@LSID-"
        const val PREFIX_CLOUD_TRASSIR = "@CSID-"
        const val PREFIX_NETWORK_CHANNEL = "@NCID-"
        const val PREFIX_CLOUD_CAMERA = "@CCID-"

        fun getServerId(channelId: String): String {
            return channelId.substringAfter(PREFIX_OLD_SERVER).substringBefore(CHANNEL_ID_DELIMITER)
        }

        @JvmField val CREATOR = object : android.os.Parcelable.Creator<ChannelId> {
            override fun createFromParcel(source: Parcel): ChannelId {
                return ChannelId(source)
            }
            override fun newArray(size: Int): Array<ChannelId?> {
                return arrayOfNulls(size)
            }
        }

    }
}
