/*
 * Supplies an OkHttp client whose requests are rewritten to use the node and session returned by
 * authorizing with the cloud credentials. Each credentials emission is sent through authorize, and
 * the resulting node and sid are cached in authorizeInfo. The request interceptor reads that
 * cache, blocking on the shared authorization stream while it is empty, and puts the token either
 * into the URL path or the sid into the JSON body. The response interceptor wraps it, so on a 401
 * it clears the cache and re-runs the chain, which authorizes again; signOut clears the cache the
 * same way.
 */
package dssl.client.cloud

import dagger.Lazy
import dssl.client.extensions.asConverterFactory
import dssl.client.extensions.convertToString
import dssl.client.models.AuthorizeRequestOauth
import dssl.client.models.AuthorizeRequestPassword
import dssl.client.models.AuthorizeResponse
import dssl.client.network.TimeoutsInterceptor
import dssl.client.network.handlers.CompletableHandler
import dssl.client.network.trustTrassir
import dssl.client.restful.Cloud
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.serialization.ImplicitReflectionSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.parse
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import timber.log.Timber
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AuthorizedSession @Inject constructor(
    private val cloud: Lazy<Cloud>
) : ISession {

    /**
     * Each read builds a new builder on the shared client; the host and first path segment of this
     * base URL are always rewritten by requestInterceptor before a call is sent.
     */
    override val retrofitBuilder: Retrofit.Builder get() {
        return Retrofit.Builder().client(defaultClient).baseUrl("https://NODE_PLACEHOLDER/TOKEN_PLACEHOLDER/")
    }

    /**
     * Cached node and token; null makes the next request block until authorizeSubscription emits,
     * and it is reset by signOut and after any 401.
     */
    private var authorizeInfo: AuthorizeInfo? = null

    fun signOut() {
        authorizeInfo = null
    }

    /**
     * Created on first use; each credentials emission triggers a login against that credentials'
     * node on the io scheduler, and share() lets concurrent waiters use one upstream subscription
     * rather than authorizing once each.
     */
    private val authorizeSubscription by lazy {
        cloud.get().credentials
            .flatMapSingle { credentials ->
                authorize(createAuthorizeApi(credentials.node), credentials)
                    .map { AuthorizeInfo(credentials.node, it.sid) }
                    .doOnSuccess { authorizeInfo = it }
                    .subscribeOn(Schedulers.io())
            }
            .share()
    }

    private val requestInterceptor = Interceptor { chain ->
        modifyRequestAndProceed(chain, chain.request().isApiGateRequest)
    }

    private val responseInterceptor = Interceptor { chain ->
        val request = chain.request()
        var response = chain.proceed(request)

        // On a 401 the request is retried once: non-gate requests first wait for the cloud session
        // renewal, then the cache is cleared so the retry through requestInterceptor authorizes
        // again; if anything throws, it is logged and the 401 response is returned.
        if (response.code() == 401) {
            try {
                val gateRequest = request.isApiGateRequest
                if (!gateRequest) {
                    Completable.create { emitter ->
                        cloud.get().renewSessionInternal(CompletableHandler(emitter))
                    }.blockingAwait()
                }

                authorizeInfo = null
                response = chain.proceed(request)
            } catch (e: Exception) {
                Timber.i(e, "Failed to renew session")
            }
        }

        response
    }

    /**
     * Interceptors run in insertion order, so responseInterceptor wraps requestInterceptor and its
     * retry passes through the rewriting again.
     */
    private val defaultClient = okHttpClientBuilder
        .addInterceptor(TimeoutsInterceptor())
        .addInterceptor(responseInterceptor)
        .addInterceptor(requestInterceptor)
        .build()

    /**
     * Builds a 500 response so that a failure to get a token reaches the caller as an HTTP error,
     * not as an exception thrown from the interceptor.
     */
    private fun getNoTokenResponse(original: Request, message: String): Response {
        return Response.Builder()
            .code(500)
            .request(original)
            .body(
                ResponseBody.create(
                    MediaType.parse("plain/text"),
                    "Error: $message"
                )
            )
            .protocol(Protocol.HTTP_1_1)
            .message(message)
            .build()
    }

    /**
     * Returns the cached info, or blocks the calling thread until the shared authorization stream
     * emits; an error from that stream is rethrown here.
     */
    private val authorizeInfoFirst get() = authorizeInfo ?: authorizeSubscription.blockingFirst()

    private fun modifyRequestAndProceed(chain: Interceptor.Chain, isApiGateRequest: Boolean): Response {
        val request = chain.request()

        try {
            val req = if (isApiGateRequest) {
                insertSidAsPath(request)
            } else {
                insertSidToPayload(request)
            }

            return chain.proceed(req)
        } catch (e: Exception) {
            // An HTTP error from authorization is handed back as its raw response; any other
            // failure becomes the 500 from getNoTokenResponse.
            return if (e is HttpException) {
                e.response()!!.raw()
            } else {
                getNoTokenResponse(request, e.message ?: "No token")
            }
        }
    }

    private fun insertSidToPayload(request: Request): Request {
        val node = authorizeInfoFirst.node

        val json = JSONObject(request.body()?.convertToString())
        val sid = json.optString("sid").takeUnless { it.isNullOrEmpty() }
            ?: cloud.get().sidUpdates.filter { session -> session.isNotEmpty() }.blockingFirst()

        val url = request.url().newBuilder()
            .host(node)
            .removePathSegment(TOKEN_URL_SEGMENT)
            .build()

        val body = RequestBody.create(MediaType.parse("application/json"), json.put("sid", sid).toString())
        val newRequest = request.newBuilder()
            .url(url)
            .post(body)
            .build()

        return newRequest
    }

    private fun insertSidAsPath(request: Request): Request {
        val authorizeInfo = authorizeInfoFirst
        val url = request.url().newBuilder()
            .host(authorizeInfo.node)
            .setPathSegment(TOKEN_URL_SEGMENT, authorizeInfo.token)
            .build()

        val newRequest = request.newBuilder().url(url).build()

        return newRequest
    }

    /**
     * A getter, so each use gets a fresh builder; the authorization client built from it therefore
     * has none of the interceptors above.
     */
    private val okHttpClientBuilder: OkHttpClient.Builder get() = OkHttpClient.Builder().trustTrassir()

    internal fun createAuthorizeApi(node: String): AuthorizeApi {
        val adapter = Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(Json.nonstrict.asConverterFactory())
            .client(okHttpClientBuilder.build())
            .baseUrl("https://$node/")
            .build()

        return adapter.create(AuthorizeApi::class.java)
    }

    /**
     * A non-blank password takes precedence; otherwise the oauthKey string is parsed as JSON into
     * the OAuth request. If both are null or blank, it throws immediately instead of returning a
     * failing Single.
     */
    @UseExperimental(ImplicitReflectionSerializer::class)
    internal fun authorize(api: AuthorizeApi, credentials: Credentials): Single<AuthorizeResponse> {
        return when {
            !credentials.password.isNullOrBlank() -> {
                api.authorize(AuthorizeRequestPassword(credentials.login, credentials.password))
            }
            !credentials.oauthKey.isNullOrBlank() -> {
                api.authorize(
                    AuthorizeRequestOauth(
                        credentials.login,
                        Json.parse(credentials.oauthKey)
                    )
                )
            }
            else -> throw IllegalArgumentException("password and oauthKey can't be blank at the same time")
        }
    }

    private data class AuthorizeInfo(val node: String, val token: String)

    companion object {
        // "https://NODE_PLACEHOLDER/TOKEN_PLACEHOLDER/"
        private const val TOKEN_URL_SEGMENT = 0
    }

    /**
     * True unless the second path segment is update-recipient; relative to the base URL, that is
     * the segment right after the token.
     */
    internal val Request.isApiGateRequest get() = url().pathSegments().getOrNull(1) != "update-recipient"
}
