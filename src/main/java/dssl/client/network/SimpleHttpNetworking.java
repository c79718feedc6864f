/*
 * Keeps a process-wide set of named Volley request queues and posts raw audio to a server, picking
 * the queue from the URL. getInstance lazily builds the singleton, which creates a default queue,
 * a plain voice queue and a voice queue with one dispatcher thread and no cache; any other name
 * gets a standard Volley queue on first use. sendVoice wraps the bytes in a VoiceRequest, sets a
 * 5-second timeout, may cancel the chosen queue's pending work, enqueues the request and logs
 * queue sizes. Queue sizes are read by reflection on RequestQueue's private fields and come back
 * as -1 when a field cannot be read.
 */
package dssl.client.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.Volley;

import dssl.client.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import timber.log.Timber;

public class SimpleHttpNetworking {

    /**
     * Keys into queueMap. VOICE holds the single-threaded queue from newRequestQueue, and
     * VOICE_TUBE the standard queue used for voice URLs without "https".
     */
    private final static String DEFAULT = "default";
    private final static String VOICE    = "voice";
    private final static String VOICE_TUBE = "voice_tube";

    private static SimpleHttpNetworking mInstance;
    private final static String DEFAULT_CACHE_DIR = "volley";

    /**
     * Maps a name to a started queue. Entries are made in the constructor or lazily by
     * getRequestQueue and are never removed.
     */
    private Map<String, RequestQueue> queueMap = new HashMap<String, RequestQueue>();

    private SimpleHttpNetworking() {
        // Volley.newRequestQueue builds and starts a queue with the library's default cache and
        // dispatcher threads from MainActivity.context, so that context must be set before
        // getInstance is first called.
        queueMap.put(DEFAULT, Volley.newRequestQueue(MainActivity.context));
        queueMap.put(VOICE_TUBE, Volley.newRequestQueue(MainActivity.context));

        // The cast needs an HTTPS URL; sendVoice sends only URLs containing "https" to the queue
        // built on this stack.
        HurlStack hurlStack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);
                return connection;
            }
        };
        // With one dispatcher thread, at most one request of this queue is on the network at a
        // time, and with NoCache no response is stored.
        queueMap.put(VOICE, newRequestQueue(MainActivity.context, hurlStack, 1, false));
    }

    /**
     * Synchronized, so concurrent first calls build only one instance and one set of queues.
     */
    public static synchronized SimpleHttpNetworking getInstance() {

        if (mInstance == null) {
            mInstance = new SimpleHttpNetworking();
        }

        return mInstance;
    }

    /**
     * Null callbacks are replaced with no-op listeners, so the request always has both. Either
     * clearAllRequests or more than 50 unfinished requests in the chosen queue cancels everything
     * there before this request is added. For example, 51 triggers the cancel, 50 does not, and a
     * reflection failure returns -1, which never triggers it.
     */
    public void sendVoice(byte[] audioData, String url, com.android.volley.Response.Listener<JSONObject> complete, com.android.volley.Response.ErrorListener fail,
                          boolean clearAllRequests) {

        if (complete == null) {
            complete = getDummySuccessJSONRequestListener();
        }

        if (fail == null) {
            fail = getDummyErrorListener();
        }

        VoiceRequest req = new VoiceRequest(audioData, url, null, complete, fail);

        // 5000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        String queue;
        // Any URL containing "https" goes to the single-threaded VOICE queue; all others go to
        // VOICE_TUBE.
        if (url.contains("https")) {
            queue = VOICE;
        } else {
            queue = VOICE_TUBE;
        }

        if (clearAllRequests || getCurrentRequestsQueueSize(queue) > 50) {
            cancelAllInRequestQueue(queue);
        }

        addToRequestQueue(queue, req);

        // Only logs; it reads the same private fields as the size getters.
        debugInspectQueue(queue);

    }

    private RequestQueue getDefaultRequestQueue() {
        return queueMap.get(DEFAULT);
    }

    /**
     * Unknown names get a new standard Volley queue, so this never returns null, and size queries
     * on unused names create queues too.
     */
    private RequestQueue getRequestQueue(String queueName) {
        if (!queueMap.containsKey(queueName)) {
            queueMap.put(queueName, Volley.newRequestQueue(MainActivity.context));
        }
        return queueMap.get(queueName);
    }

    @SuppressWarnings("unused")
    public void cancelDefaultRequestQueue(RequestQueue.RequestFilter filter) {
        getDefaultRequestQueue().cancelAll(filter);
    }

    /**
     * Unlike getRequestQueue, this creates no queue for an unknown name and simply does nothing.
     */
    public void cancelRequestQueue(String queueName, RequestQueue.RequestFilter filter) {
        if (queueMap.containsKey(queueName)) {
            RequestQueue queue = queueMap.get(queueName);
            queue.cancelAll(filter);
        }
    }

    public void cancelAllInRequestQueue(String queueName) {
        if (queueMap.containsKey(queueName)) {
            RequestQueue queue = queueMap.get(queueName);
            // A filter that accepts every request cancels all requests still queued or running in
            // that queue, and Volley delivers no response to cancelled requests.
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    public <T> void addToDefaultRequestQueue(Request<T> req) {
        Timber.d("HTTP", "Added request "+req.toString());
        getDefaultRequestQueue().add(req);
    }

    /**
     * Every queue was started when created, so adding is enough for dispatch.
     */
    public <T> void addToRequestQueue(String queueName, Request<T> req) {
        getRequestQueue(queueName).add(req);
    }

    /**
     * Reads the private mCurrentRequests set, which holds each request that was added and has not
     * finished. Returns -1 when the field cannot be found or read.
     */
    public int getCurrentRequestsQueueSize(String queueName) {
        RequestQueue queue = getRequestQueue(queueName);
        // perform reflection to access private field
        try {
            Field field = queue.getClass().getDeclaredField("mCurrentRequests");
            field.setAccessible(true);

            Set<Request> result = (Set) field.get(queue);
            return result.size();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Size of the private mNetworkQueue, the requests waiting for a network dispatcher thread; -1
     * when the field cannot be found or read.
     */
    public int getWaitingNetworkQueueSize(String queueName) {
        RequestQueue queue = getRequestQueue(queueName);
        // perform reflection to access private field
        try {
            Field field = queue.getClass().getDeclaredField("mNetworkQueue");
            field.setAccessible(true);

            @SuppressWarnings("TryWithIdenticalCatches")
            PriorityBlockingQueue<Request<?>> result = (PriorityBlockingQueue<Request<?>>) field.get(queue);
            return result.size();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Logs the sizes of mWaitingRequests (a map, so it counts keys), mCurrentRequests and
     * mNetworkQueue. A field that cannot be found or read ends the logging there and prints the
     * stack trace.
     */
    private void debugInspectQueue(String queueName) {

        RequestQueue queue = getRequestQueue(queueName);
        // perform reflection to access private fields
        try {
            Field field = queue.getClass().getDeclaredField("mWaitingRequests");
            field.setAccessible(true);

            Map<String, Queue<Request<?>>> result = (Map<String, Queue<Request<?>>>) field.get(queue);
            int sizeMap = result.size();

            Timber.d(getClass().getSimpleName(), "mWaitingRequests size " + Integer.toString(sizeMap));


            Field field2 = queue.getClass().getDeclaredField("mCurrentRequests");
            field2.setAccessible(true);

            Set<Request<?>> result2 = (Set<Request<?>>) field2.get(queue);
            int sizeSet = result2.size();
            Timber.d(getClass().getSimpleName(), "mCurrentRequests size " + Integer.toString(sizeSet));


            Field field3 = queue.getClass().getDeclaredField("mNetworkQueue");
            field3.setAccessible(true);

            @SuppressWarnings("TryWithIdenticalCatches")
            PriorityBlockingQueue<Request<?>> result3 = (PriorityBlockingQueue<Request<?>>) field3.get(queue);
            int sizeNet = result3.size();
            Timber.d(getClass().getSimpleName(), "mNetworkQueue size " + Integer.toString(sizeNet));

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    @SuppressWarnings("unused")
    private HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify("localhost", session);
            }
        };
    }

    private TrustManager[] getWrappedTrustManagers(TrustManager[] trustManagers) {
        final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];
        return new TrustManager[]{
                new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return originalTrustManager.getAcceptedIssuers();
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        try {
                            if (certs != null && certs.length > 0){
                                certs[0].checkValidity();
                            } else {
                                originalTrustManager.checkClientTrusted(certs, authType);
                            }
                        } catch (CertificateException e) {
                            Log.w("checkClientTrusted", e.toString());
                        }
                    }
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                        try {
                            if (certs != null && certs.length > 0){
                                certs[0].checkValidity();
                            } else {
                                originalTrustManager.checkServerTrusted(certs, authType);
                            }
                        } catch (CertificateException e) {
                            Log.w("checkServerTrusted", e.toString());
                        }
                    }
                }
        };
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack A {@link HttpStack} to use for the network, or null for default.
     * @param threadPoolSize Number of network dispatcher threads.
     * @param diskCache If this parameter is set to true, then use {@link DiskBasedCache}, if set to false, then use {@link NoCache}.
     * @return A started {@link RequestQueue} instance.
     */
    private static RequestQueue newRequestQueue(Context context, HttpStack stack, int threadPoolSize, boolean diskCache) {

        Cache cache;
        if (diskCache) {
            // The disk cache lives in the "volley" subdirectory of the app's cache directory.
            File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
            cache = new DiskBasedCache(cacheDir);
        } else {
            cache = new NoCache();
        }

        // Fallback user agent if the package lookup fails. It is used only when stack is null and
        // the HttpClientStack branch is taken, so the VOICE queue never uses it.
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (stack == null) {
            // Picks HurlStack on Gingerbread and newer; older releases get an AndroidHttpClient
            // stack with the user agent above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                stack = new HurlStack();
            } else {
                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }

        BasicNetwork network = new BasicNetwork(stack);

        RequestQueue queue = new RequestQueue(cache, network, threadPoolSize);

        // start launches the cache and network dispatcher threads; without it, added requests
        // would wait and never be dispatched.
        queue.start();

        return queue;
    }

    @SuppressWarnings("WeakerAccess")
    public static com.android.volley.Response.Listener<JSONObject> getDummySuccessJSONRequestListener() {
        return new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        };
    }

    @SuppressWarnings("WeakerAccess")
    public static com.android.volley.Response.ErrorListener getDummyErrorListener() {
        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }


    /**
     * Sends the raw bytes as a POST body, yet JsonObjectRequest still parses the response as a
     * JSONObject. The null jsonRequest never reaches the wire, because getBody is overridden.
     */
    private class VoiceRequest extends JsonObjectRequest {

        byte[] data;

        VoiceRequest(byte[] data, String url, JSONObject jsonRequest, com.android.volley.Response.Listener<JSONObject> listener, com.android.volley.Response.ErrorListener errorListener) {
            super(Method.POST, url, jsonRequest, listener, errorListener);
            // Keeps the caller's array reference rather than a copy, so changes to that array
            // before dispatch change the body that is sent.
            this.data = data;

        }

        @Override
        public byte[] getBody() {
            return data;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/octet-stream");
                headers.put("Connection", "Keep-Alive");
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/octet-stream";
        }
    }

}
