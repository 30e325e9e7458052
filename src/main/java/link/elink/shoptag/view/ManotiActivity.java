/*
 * Requests a terminal key from the server for the mobile number typed in, then stores the returned
 * pair locally so TagSyncService can confirm it later. get_key checks the field and calls
 * push_terminal. push_terminal shows a progress dialog, posts user_mobile to the sync address on
 * the shared Volley queue, and handles the reply on the main thread. The dialog is dismissed on
 * every reply or network error, and the server's own message is shown as a toast.
 */
package link.elink.shoptag.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import link.elink.shoptag.MainActivity;
import link.elink.shoptag.R;
import link.elink.shoptag.database.DatabaseHelper;
import link.elink.shoptag.database.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

// dandia Key: registers the rider's mobile with the server and stores the key it gives.
public class ManotiActivity extends AppCompatActivity {

    private EditText inputMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manoti);
        inputMobile = findViewById(R.id.user_mobile);
    }

    public void get_key(View v) {
        String user_mobile = inputMobile.getText().toString();
        // TextUtils.isEmpty is false for a single space, so a field holding only spaces passes
        // this check and is posted as typed. Only a completely blank field is stopped here.
        if (TextUtils.isEmpty(user_mobile)) {
            Toast.makeText(this, "Enter Mobile Number!", Toast.LENGTH_SHORT).show();
        } else {
            push_terminal(user_mobile);
        }
    }

    private void push_terminal(final String user_mobile) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Getting Key...");
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, MainActivity.sync_terminal,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed first, so it closes even when parsing below
                        // throws JSONException.
                        progressDialog.dismiss();
                        try {
                            JSONObject obj = new JSONObject(response);
                            String message;
                            // On success the reply must carry terminalkey and ok_mess; on error it
                            // must carry message. If any of these is missing, getString throws,
                            // the catch runs, and no toast is shown.
                            if (!obj.getBoolean("error")) {
                                // getString("terminalkey") is evaluated before saveTerminal runs,
                                // so a reply without a key stores nothing. A successful call
                                // replaces any terminal already stored, including one for a
                                // different mobile.
                                DatabaseHelper.getInstance(ManotiActivity.this).saveTerminal(user_mobile, obj.getString("terminalkey"));
                                message = obj.getString("ok_mess");
                            } else {
                                message = obj.getString("message");
                            }
                            Toast.makeText(ManotiActivity.this, message, Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Volley reports timeouts, lost connections and non-2xx replies here.
                        // Nothing is stored in any of these cases.
                        Toast.makeText(ManotiActivity.this, "Key Not Received! Try Again", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the mobile is sent, without terminal_key.
                params.put("user_mobile", user_mobile);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }
}
