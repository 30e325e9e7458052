/*
 * Reads the stored mobile and key from the local database and posts them to the server's sync
 * address through the shared Volley queue. When the reply's error field is false, it broadcasts
 * terminal_synced_broadcast. The service stops itself on every path: at once when nothing is
 * stored, and otherwise from a Volley callback after the reply or network failure.
 */
package link.elink.shoptag.database;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import link.elink.shoptag.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

// Confirms the stored terminal with the server on each start, then stops itself.
public class TagSyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses any bind.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Cursor cursor = DatabaseHelper.getInstance(this).getLiveTerminal();
        // An empty table means no key has been fetched, so there is nothing to confirm. The cursor
        // is closed before the early stop.
        if (!cursor.moveToFirst()) {
            cursor.close();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Both values are copied out before the cursor is closed, because its data can't be read
        // after close.
        final String user_mobile = cursor.getString(cursor.getColumnIndex("mobile"));
        final String terminal_key = cursor.getString(cursor.getColumnIndex("terminalkey"));
        cursor.close();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, MainActivity.sync_terminal,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A reply with error true sends no broadcast but still stops the
                            // service. A body that is not JSON, or that lacks the error field,
                            // ends in the catch.
                            if (!new JSONObject(response).getBoolean("error")) {
                                sendBroadcast(new Intent(MainActivity.terminal_synced_broadcast));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This runs after both success and a parse failure, so the service never
                        // stays started waiting for more.
                        stopSelf();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopSelf();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Both fields go in a form-encoded POST body. ManotiActivity posts to the same
                // address with user_mobile alone.
                params.put("user_mobile", user_mobile);
                params.put("terminal_key", terminal_key);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
        // Not sticky: if the process dies before the reply arrives, the system does not restart
        // this service.
        return START_NOT_STICKY;
    }
}
