package dssl.client.extensions

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Headers
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Allows the enqueue() method for a Call<ResponseBody> object to be awaited.
 * If the result of the call is successful, block is called and the lambda has access
 * to the response headers and body content.
 * @param T - The type to return
 * @param block - Function that takes headers and response body as arguments, and returns T
 * @return Value of type T from the block lambda
 */
@ExperimentalCoroutinesApi
suspend fun <T> Call<ResponseBody>.await(
    block: (Headers, ResponseBody) -> T
): T = suspendCancellableCoroutine<T> { cont ->
    cont.invokeOnCancellation { cancel() }
    // Cancelling the coroutine cancels the underlying call, which then reaches onFailure; resuming
    // a cancelled continuation is ignored.
    enqueue(object : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            cont.resumeWithException(t)
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            when {
                // A non-2xx status becomes an HttpException carrying the response, so callers can
                // inspect the status code.
                !response.isSuccessful -> cont.resumeWithException(HttpException(response))
                else -> {
                    val body = response.body()
                    if (body != null) {
                        try {
                            // use closes the body once block returns or throws, so block must read
                            // everything it needs before returning.
                            val result = body.use {
                                val headers: Headers = response.headers()
                                block(headers, it) // Perform supplied action
                            }
                            cont.resume(result)
                        } catch (e: Throwable) {
                            cont.resumeWithException(e)
                        }
                    } else {
                        // A successful response with no body is reported as an exception, never as
                        // a value.
                        cont.resumeWithException(KotlinNullPointerException("response.body() == null"))
                    }
                }
            }
        }
    })
}
