package dssl.client.events

import android.net.NetworkInfo

/**
 * Событие изменения подключения к сети.
 *
 * @param info информация о текущем подключении к сети
 * @see NetworkInfo
 */
class ConnectivityEvent(var info: NetworkInfo?)
