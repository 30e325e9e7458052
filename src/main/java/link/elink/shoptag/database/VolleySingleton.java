/*
 * Holds one process-wide Volley request queue with no cache, whose HTTP stack rewrites each
 * request URL before sending it. TagSyncService and ManotiActivity both add their POSTs here. The
 * queue is started once in the constructor, so requests are dispatched as soon as they are added.
 */
package link.elink.shoptag.database;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import link.elink.shoptag.MainActivity;

public class VolleySingleton {

    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton() {
        // The system property app.server, when set, stands in for MainActivity.this_server.
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                String server = System.getProperty("app.server");
                return server == null ? url : url.replace(MainActivity.this_server, server);
            }
        })));
        // A queue built by hand, unlike one from Volley.newRequestQueue, is not started
        // automatically. Without this call, added requests would never be dispatched.
        requestQueue.start();
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        // The first call builds and starts the queue, and later calls share it.
        if (instance == null) {
            instance = new VolleySingleton();
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
