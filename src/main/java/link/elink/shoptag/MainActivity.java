/*
 * Serves as the app's main screen: onCreate restarts the tag sync service, asks for storage and
 * phone-state permissions if any are missing, and fills a boom menu whose buttons open other
 * screens, some only when a network is available. Inviting a friend runs as a chain:
 * show_invite_dialog builds a dialog, tapping or focusing its number field launches the contact
 * picker, onActivityResult passes a successful pick to contactPicked, which fills the dialog
 * fields, and Send calls process_invite_friend, which reads the stored terminal row and hands off
 * to push_invite_friend for a Volley POST. The dialog fields are kept as members because the
 * picker result arrives in a separate callback. Results are shown through makeLongToast, whose
 * timer bounds how long the toast stays up. Back presses ask for confirmation before finishing,
 * and the class also holds the server endpoint and broadcast action constants.
 */
package link.elink.shoptag;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;

import java.util.HashMap;
import java.util.Map;

import link.elink.shoptag.database.DatabaseHelper;
import link.elink.shoptag.database.TagSyncService;
import link.elink.shoptag.database.VolleySingleton;
import link.elink.shoptag.share.HomeActivity;
import link.elink.shoptag.share.NolinkActivity;
import link.elink.shoptag.share.RegisterActivity;
import link.elink.shoptag.view.Credit_Menu_Activity;
import link.elink.shoptag.view.Expenses_Menu_Activity;
import link.elink.shoptag.view.LipalogActivity;
import link.elink.shoptag.view.ManotiActivity;
import link.elink.shoptag.view.Register_business_Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    private BroadcastReceiver broadcastReceiver;
    private Context context;

    private BoomMenuButton bmb;
    /**
     * Obtained in onCreate and read by process_invite_friend, which also closes it after each
     * lookup.
     */
    private DatabaseHelper db;
    /**
     * Reassigned each time show_invite_dialog inflates a new dialog, so contactPicked always
     * writes into the most recently built dialog.
     */
    private TextView friend_name;

    //Intent Codes for external application
    private static final int RESULT_PICK_CONTACT =1;
    /**
     * Read by the Send handler and written by contactPicked; like friend_name, it points at the
     * latest dialog's field.
     */
    private EditText inputMobile;



    /**
     * Returns false on the first permission not granted; a null context, a null array or an empty
     * array all give true, because the loop never runs.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Request code sent with the permission request in onCreate; it only tags that request in the
     * permission result callback.
     */
    int PERMISSION_ALL = 1;
    /**
     * Checked as a group, so if any one of the three is missing, all three are passed to the
     * request.
     */
    String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };


    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no active network, and the null check comes
        // first so isConnectedOrConnecting is only called on a real network.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Opens the same ManotiActivity screen as get_key and the key menu button.
     */
    public void notverified() {
        Intent sendtoterminal = new Intent(this, ManotiActivity.class);
        startActivity(sendtoterminal);
    }

    //String Vals



    private String user_mobile, terminal_key;
    private String ref_mobile;

    //SERVER ADDRESS
    private String home_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        //Connecting to the database
        db = DatabaseHelper.getInstance(this);
        // Stopping before starting means each creation of this activity restarts the sync service
        // instead of only sending another start command to an instance that is already running.
        stopService(new Intent(this, TagSyncService.class));
        this.startService(new Intent(this, TagSyncService.class));
        getSupportActionBar().hide();
        //Action bar management

        bmb = findViewById(R.id.bmb);
        // The layout must contain a view with id bmb; without it, creation stops here instead of
        // failing later on a null menu.
        if (bmb == null) throw new AssertionError();

        // Set before any builder is added, and every builder added below is a HamButton.
        bmb.setButtonEnum(ButtonEnum.Ham);

        if (!hasPermissions(this, PERMISSIONS)) {
            // The request is asynchronous, so the menu below is built whether or not the user
            // grants anything.
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        // Menu order follows the order of addBuilder calls: My Boda, Boda Income, Boda Expenses,
        // Unpaid Rides, Boda Reports, then dandia Key.
        HamButton.Builder register_shopper = new HamButton.Builder()
                .normalText("My Boda")
                .normalImageRes(R.drawable.bike)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {
                        Intent tagIntent = new Intent(MainActivity.this, Register_business_Activity.class);
                        MainActivity.this.startActivity(tagIntent);
                    }
                });
        bmb.addBuilder(register_shopper);


        HamButton.Builder post_income = new HamButton.Builder()
                .normalText("Boda Income")
                .normalImageRes(R.drawable.income)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {
                        Intent tagIntent = new Intent(MainActivity.this, LipalogActivity.class);
                        MainActivity.this.startActivity(tagIntent);
                    }
                });
        bmb.addBuilder(post_income);


        HamButton.Builder post_expense = new HamButton.Builder()
                .normalText("Boda Expenses")
                .normalImageRes(R.drawable.edit)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {
                        Intent tagIntent = new Intent(MainActivity.this, Expenses_Menu_Activity.class);
                        MainActivity.this.startActivity(tagIntent);
                    }
                });
        bmb.addBuilder(post_expense);


        HamButton.Builder credit_sales = new HamButton.Builder()
                .normalText("Unpaid Rides")
                .normalImageRes(R.drawable.coins2)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {
                        Intent tagIntent = new Intent(MainActivity.this, Credit_Menu_Activity.class);
                        MainActivity.this.startActivity(tagIntent);

                    }
                });
        bmb.addBuilder(credit_sales);


        HamButton.Builder business_reports = new HamButton.Builder()
                .normalText("Boda Reports")
                .normalImageRes(R.drawable.reports)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {

                        // Only the reports entry is gated on connectivity; the other entries open
                        // their screens offline.
                        if (!isOnline()) {
                            Toast.makeText(MainActivity.this, "Check Internet Connection", Toast.LENGTH_LONG).show();
                        } else {
                            Intent tagIntent = new Intent(MainActivity.this, RegisterActivity.class);
                            MainActivity.this.startActivity(tagIntent);
                        }

                    }
                });
        bmb.addBuilder(business_reports);

        // Built but not added to the menu
        HamButton.Builder my_messages = new HamButton.Builder()
                .normalText("My Messages")
                .normalImageRes(R.drawable.sms)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {
                        Intent tagIntent = new Intent(MainActivity.this, LipalogActivity.class);
                        MainActivity.this.startActivity(tagIntent);
                    }
                });


        HamButton.Builder terminal = new HamButton.Builder()
                .normalText("dandia Key")
                .normalImageRes(R.drawable.key)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {
                        Intent tagIntent = new Intent(MainActivity.this, ManotiActivity.class);
                        MainActivity.this.startActivity(tagIntent);
                    }
                });
        // The key entry is the last button added, so it appears at the bottom of the menu.
        bmb.addBuilder(terminal);


    }


    public void go_home(View v) {
        Intent go_home = new Intent(this, HomeActivity.class);
        startActivity(go_home);
    }

    //NoLinks Loans
    public void go_to_loan(View v) {

        // Offline, the user sees a one-second toast and NolinkActivity is not opened.
        if (!isOnline()) {
            makeLongToast(this, "Check Your Internet Connection", 1000);
        } else {
            Intent go_to_loan = new Intent(this, NolinkActivity.class);
            startActivity(go_to_loan);
        }

    }


    /**
     * Used by process_invite_friend when no stored terminal row exists, sending the user to the
     * key screen instead of sending an invite.
     */
    public void get_key() {

        Intent go_to_key = new Intent(this, ManotiActivity.class);
        startActivity(go_to_key);

    }
    //App exit dialog

    @Override
    public void onBackPressed() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("CLOSE DANDIA");

        // Not cancelable, so the dialog can be closed only through Yes, which finishes the
        // activity, or No, which only dismisses the dialog.
        alertDialogBuilder
                .setMessage("Do You Really Want To Close dandia?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        MainActivity.this.finish();
                    }

                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }


    //Posting A friend reference
    public void process_invite_friend(final String ref_mobile) {

        // The cursor's first row supplies the sender's identity; an empty cursor means no terminal
        // is stored, so the invite is dropped and the key screen opens.
        Cursor cursor = db.getLiveTerminal();
        if (!cursor.moveToFirst()) {

            get_key();

        } else {

            //Get Local Shopper Details
            user_mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            // getColumnIndex gives -1 for a column the cursor lacks, and getString then throws, so
            // getLiveTerminal must return columns named mobile and terminalkey.
            terminal_key = cursor.getString(cursor.getColumnIndex("terminalkey"));

            push_invite_friend(user_mobile, terminal_key, ref_mobile);

        }

        // Both the cursor and the database helper are closed whichever branch ran.
        cursor.close();
        db.close();

    }


    /**
     * A progress dialog covers the whole request and is dismissed in both the success and error
     * listeners, so exactly one of them closes it.
     */
    private void push_invite_friend(final String user_mobile, final String terminal_key, final String ref_mobile) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Confirming Details...");
        progressDialog.show();

        // A form-encoded POST to refer_client, with the body built by getParams below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, refer_client,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();
                        JSONObject obj;
                        try {
                            obj = new JSONObject(response);
                            // A toast appears only when error is false; when the server reports
                            // error true, the dialog is dismissed and nothing else is shown.
                            if (!obj.getBoolean("error")) {
                                String ok_mess = obj.getString("ok_mess");
                                makeLongToast(MainActivity.this, ok_mess, 1000);
                            }

                        } catch (JSONException e) {
                            // A body that is not JSON, or that lacks error or ok_mess, lands here
                            // and is only logged.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress dialog is dismissed on failure too, so a network error
                        // never leaves it stuck on screen, and the user is told it was not sent.
                        progressDialog.dismiss();
                        makeLongToast(MainActivity.this, "Invite Not Sent! Try Again", 1000);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("user_mobile", user_mobile);
                params.put("terminal_key", terminal_key);
                params.put("ref_mobile", ref_mobile);
                return params;
            }
        };
        // The 0 ms initial timeout is handed to the HTTP stack as its socket timeout; for
        // HttpURLConnection, zero means waiting without limit.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void LongToast() {

    }

    /**
     * Builds a toast from a plain TextView in light text on the my_toaster drawable, then lets a
     * CountDownTimer decide how long it stays up.
     */
    static void makeLongToast(Context context, String text, final long durationInMillis) {
        final Toast toastMessage = new Toast(context);

        TextView textView = new TextView(context);
        textView.setTextColor(Color.parseColor("#fafafa"));
        textView.setTextSize(17.0f);
        textView.setText(text);
        textView.setPadding(20, 20, 20, 23);
        textView.setGravity(Gravity.CENTER);

        toastMessage.setView(textView);
        // The background is set on the view returned by getView, which is the TextView passed to
        // setView just above.
        toastMessage.getView().setBackgroundResource(R.drawable.my_toaster);

        // Each tick shows the toast again and onFinish cancels it, so the message ends when
        // durationInMillis runs out; callers here pass 1000 with a 1000 ms interval.
        new CountDownTimer(durationInMillis, 1000) {
            @Override
            public void onTick(long l) {
                toastMessage.show();
            }

            @Override
            public void onFinish() {
                toastMessage.cancel();
            }
        }.start();
    }

    /**
     * Offline, no dialog is built and only the connectivity toast appears.
     */
    public void show_invite_dialog(final View v) {
        if (!isOnline()) {
            makeLongToast(this, "Check Your Internet Connection", 1000);
        } else {

            LayoutInflater li = LayoutInflater.from(getApplicationContext());
            final View view = li.inflate(R.layout.invite_friend_dialog, null);

            AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
            alertDialogBuilderUserInput.setView(view);

            // Both fields are kept as members so contactPicked can fill them once the contact
            // picker returns.
            inputMobile = view.findViewById(R.id.friend_mobile);
            friend_name = view.findViewById(R.id.friend_mobile_2);

            TextView view1 = view.findViewById(R.id.invite_dialog_title);


            alertDialogBuilderUserInput
                    .setCancelable(false)
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        // Left empty so the builder still creates a Send button; its real click
                        // handler is attached after show().
                        public void onClick(DialogInterface dialogBox, int id) {
                        }
                    })

                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogBox, int id) {
                            dialogBox.cancel();
                        }
                    });
            final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
            // Asks for the soft keyboard to be visible when the dialog opens, so the number can be
            // typed without a tap.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.show();


            // Both a tap and a focus change on the number field open the contact picker; the
            // result arrives later in onActivityResult.
            inputMobile.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {
                    pickContact(view);



                }
            });

            inputMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    pickContact(view);
                }
            });


            // Positive button is wired after show() so an empty number keeps the dialog open
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // TextUtils.isEmpty checks only for zero length, so a value of a single space
                    // passes and is sent.
                    if (TextUtils.isEmpty(inputMobile.getText().toString())) {

                        Toast.makeText(MainActivity.this, "Enter Mobile Number!", Toast.LENGTH_SHORT).show();
                        return;
                    } else {

                        alertDialog.dismiss();
                        // The raw field text is sent without trimming or format checks, for
                        // example "0712 345 678" exactly as the contact picker supplied it.
                        process_invite_friend(inputMobile.getText().toString());


                    }

                }
            });

        }
    }




    //External Client requests





    public void pickContact(View v)
    {
        // Picking from the phone-number content URI returns a URI for one number row, not for a
        // whole contact with several numbers.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, RESULT_PICK_CONTACT);
    }
    /**
     * Only a successful result for RESULT_PICK_CONTACT fills the dialog; cancelled or failed
     * picks are logged and the fields keep their text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // check whether the result is ok
        if (resultCode == RESULT_OK) {
            // Check for the request code
            switch (requestCode) {
                // Only this request code is handled; successful results for any other code are
                // ignored by the default branch.
                case RESULT_PICK_CONTACT :
                    contactPicked(data);
                    break;
                default:
                    break;
            }
        } else {
            // gracefully handle failure
            Log.e("SetupActivity", "Failed to pick contact");
        }
    }
    /**
     * Reads the name and number from the picked row and writes them into the open invite dialog's
     * two fields.
     */
    private void contactPicked(Intent data) {
        Cursor cursor = null;
        try
        {
            Uri uri = data.getData();
            // A null intent, a null cursor or an empty row all throw somewhere in this block, and
            // the catch below logs the exception, leaving the fields unchanged.
            cursor = getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();

            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            String name = cursor.getString(nameIndex);
            String phoneNo = cursor.getString(phoneIndex);


            friend_name.setText(name);
            inputMobile.setText(phoneNo);
        }
        catch (Exception e)
        {
            // This also catches a null field when a pick result arrives before show_invite_dialog
            // has set friend_name and inputMobile.
            e.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the cursor even when reading it threw.
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Public constants reachable from other classes as MainActivity fields; within this class only
     * refer_client is read.
     */
    public static final String confirm_payment = "https://app-server.example/android/karani_confirm_payment.php";
    public static final String sync_tags = "https://app-server.example/android/karani_tag_sync.php";
    public static final String sync_message = "https://app-server.example/android/get_shopper_messages.php";

    public static final String sync_terminal = "https://app-server.example/android/business_terminal_sync_boda.php";

    //Business Registration
    public static final String sync_biz_entity = "https://app-server.example/android/business_entity_sync_details_boda.php";
    public static final String sync_biz_credit = "https://app-server.example/android/business_entity_sync_credit.php";

    //Send Biz Report
    public static final String share_biz_report = "https://app-server.example/android/share_boda_report_process.php";


    //Refer process
    public static final String refer_client = "https://app-server.example/android/client_refer_process.php";


    //Broadcasts
    public static final String terminal_synced_broadcast = "shoptag.terminal_synced";
    /**
     * Plain action strings rather than URLs; a broadcast sender and its receiver must use the same
     * value to match.
     */
    public static final String tag_synced_broadcast = "shoptag.tag_synced";


    //Local Host
    public static final String this_host = "app-server.example";
    /**
     * Every endpoint above starts with this base, and this_host is the same host without the
     * scheme or trailing slash.
     */
    public static final String this_server = "https://app-server.example/";

}
