package dssl.client.extensions

import dssl.client.cloud.CloudApi
import dssl.client.network.TrassirApi
import dssl.client.restful.Cloud
import kotlinx.coroutines.rx2.awaitFirst

/**
 * Приостанавливает сопрограмму и возобновляет её при получении непустого SID облака.
 * После возвращает интерфейс, связанный с главной базовой станцией облака.
 *
 * @return интерфейс, связанный с главной базовой станцией облака
 */
suspend fun Cloud.getHomeApi(): CloudApi = sidUpdates.filter { it.isNotEmpty() }.awaitFirst().let {
    // The first non-empty SID only gates the call; its value is ignored.
    TrassirApi.getCloudApi(primaryHome)
}
