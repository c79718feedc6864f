/*
 * Holds a server's last view timestamp and usage frequency, both defaulting to zero.
 */
package dssl.client.db.data

data class ServerStatistics(
    val lastViewTimeStamp: Long = 0,
    val frequencyUse: Double = .0
)
