/*
 * Parses JSON into reified T; the anonymous TypeToken keeps generic arguments such as List<Foo>.
 */
package dssl.client.extensions

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

inline fun <reified T> Gson.fromJson(json: String): T =
    fromJson(json, object : TypeToken<T>() {}.type)
