/*
 * Wraps a channel and its optional cloud tariff as a non-group item for a services listing. The
 * companion factory looks up the tariff by the channel's tariffId, and init copies the tariff
 * name, archive depth and price. Missing data falls back to a localized unknown label and zeros.
 * Equality and hashing follow the channel id, while content checks compare the shown fields and
 * ordering sorts names naturally.
 */
package dssl.client.myservices.entity

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.common.AbstractListingItem
import dssl.client.common.interfaces.ListingItem
import dssl.client.models.CloudTariffs
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.util.StringUtils
import java.util.Calendar
import timber.log.Timber

class ServiceEntity(
        channel: Channel,
        tariff: CloudTariffs.Tariff?,
        val isAlive: Boolean
) : AbstractListingItem() {

    val name: String = channel.name
    val channelId: ChannelId = channel.id
    val tariff: String
    val archiveDepth: Long
    private val price: Double

    var currencySymbol: String? = null

    override var itemType: Int = 0

    /**
     * Merged channels are priced from the live settings copy, returning 0.0 if it is absent; for
     * example, main 32 kb and sub 200 kb count as 64 + 200 = 264, times price, but never below
     * 0.30 in a 30-day month.
     */
    val totalPrice: Double
        get() {
            if (!channelId.isMerged) return price

            val mergedChannel = MainActivity.settings.getChannel(channelId) ?: return 0.0
            var bitrate = 0
            if (mergedChannel.isMainStreamAvailable) {
                bitrate += Math.max(MIN_PAID_BITRATE, mergedChannel.main_bitrate_kb)
            }
            if (mergedChannel.isSubStreamAvailable) {
                bitrate += Math.max(MIN_PAID_BITRATE, mergedChannel.sub_bitrate_kb)
            }

            val dayMinimum = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) * MIN_DAY_COST
            return Math.max(price * bitrate, dayMinimum)
        }

    override val groupType: Int
        get() = itemType

    init {

        // The shown tariff name comes from the channel itself, not from the looked-up tariff
        // object.
        this.tariff = if (!channel.tariff.isNullOrEmpty()) {
            channel.tariff!!
        } else {
            Timber.i("Trying to initialize ServiceEntity from channel with empty tariff")
            MainActivity.context.getString(R.string.unknown)
        }

        // With no matching tariff, depth and price become zero, so a non-merged channel totals
        // 0.0.
        archiveDepth = tariff?.archive_depth_days ?: 0
        price = tariff?.price ?: 0.0
    }

    override fun areContentsTheSame(other: ListingItem): Boolean {
        if (other !is ServiceEntity) return false
        return name == other.name && tariff == other.tariff && price == other.price && archiveDepth == other.archiveDepth && isAlive == other.isAlive
    }

    override fun deepCompareTo(other: ListingItem): Int {
        if (other !is ServiceEntity) return 0
        return StringUtils.NaturalOrderComparator().compare(name, other.name)
    }

    override fun hashCode(): Int {
        return channelId.hashCode()
    }

    /**
     * hashCode uses only channelId, which stays consistent because equal items always share it.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ServiceEntity) return false
        return channelId == other.channelId && itemType == other.itemType
    }

    override fun isGroup(): Boolean {
        return false
    }

    companion object {
        const val MIN_PAID_BITRATE = 64
        const val MIN_DAY_COST = 0.01

        @JvmStatic
        fun constructService(channel: Channel, isAlive: Boolean, tariffs: Array<CloudTariffs.Tariff>): ServiceEntity {
            val tariff = CloudTariffs.getTariff(channel.tariffId, tariffs)
            return ServiceEntity(channel, tariff, isAlive)
        }
    }
}
