/*
 * Robolectric tests that drive MainActivity, ManotiActivity and TagSyncService against a local
 * HTTP server started from the AppServer class for each test. setUp clears the static instance
 * fields of DatabaseHelper and VolleySingleton, starts the server on a free port, and points
 * app.server at it so VolleySingleton's URL rewrite sends every request there. tearDown stops the
 * server and clears the property. Replies arrive on Volley's own threads and are posted to the
 * main looper, so await and awaitReply sleep and idle that looper until a condition holds.
 */
package link.elink.shoptag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test has a new application, so the app's singletons are made again.
        for (Class<?> singleton : new Class<?>[] {DatabaseHelper.class, VolleySingleton.class}) {
            // Reflection reaches the private static field. Both classes must name it instance, or
            // getDeclaredField throws NoSuchFieldException.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The stand-in of the app's server, stubs/server/AppServer.java, on a free local port.
        server = (HttpServer) Class.forName("AppServer").getMethod("start", int.class).invoke(null, 0);
        // VolleySingleton's rewriter reads this property on each request, so every request in the
        // test goes to this server.
        System.setProperty("app.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        activity = Robolectric.setupActivity(MainActivity.class);
        // Drops the activities MainActivity started while being set up, so assertStarted sees only
        // those opened by the test's own clicks.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("app.server");
    }

    @Test
    public void startShowsTheMainScreenAndItsMenu() {
        assertFalse(activity.getSupportActionBar().isShowing());
        // Robolectric records started services without running them, so this only checks that
        // MainActivity asks for TagSyncService.
        assertEquals(TagSyncService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertArrayEquals(activity.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        LinearLayout entries = openMenu();
        String[] labels = {"My Boda", "Boda Income", "Boda Expenses", "Unpaid Rides", "Boda Reports", "dandia Key"};
        // Six entries in this exact order. The next test relies on the same order, with entry i
        // opening screens[i].
        assertEquals(labels.length, entries.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) entries.getChildAt(i)).getText().toString());
        }
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(activity.PERMISSIONS);
        // Once every permission is granted, a fresh MainActivity requests none, so the last
        // requested permission is null.
        assertNull(shadowOf(Robolectric.setupActivity(MainActivity.class)).getLastRequestedPermission());
    }

    @Test
    public void menuEntriesHomeAndLoansOpenTheirScreens() {
        Class<?>[] screens = {Register_business_Activity.class, LipalogActivity.class, Expenses_Menu_Activity.class,
                Credit_Menu_Activity.class, RegisterActivity.class, ManotiActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // A new menu dialog is opened on each pass, because choosing an entry closes the
            // dialog; the next line checks that it closed.
            openMenu().getChildAt(i).performClick();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertStarted(screens[i]);
        }
        click(activity, "Home");
        assertStarted(HomeActivity.class);
        click(activity, "Loans");
        assertStarted(NolinkActivity.class);
    }

    @Test
    public void offlineServerJobsOnlyShowAToast() {
        // A null active network makes the app treat itself as offline. Each job then shows a toast
        // instead of opening a dialog or a screen.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(activity, "Invite a Friend");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Check Your Internet Connection", latestLongToast());
        click(activity, "Loans");
        assertEquals("Check Your Internet Connection", latestLongToast());
        // Index 4 is Boda Reports. Its toast text differs from the two above and is read with
        // getTextOfLatestToast.
        openMenu().getChildAt(4).performClick();
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backAsksBeforeClosing() {
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CLOSE DANDIA", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the button's handler and the dialog dismissal before the checks.
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getKeyStoresTheTerminalTheServerGave() throws Exception {
        ManotiActivity manoti = Robolectric.setupActivity(ManotiActivity.class);
        click(manoti, "Get Key");
        assertEquals("Enter Mobile Number!", ShadowToast.getTextOfLatestToast());
        // With the field empty, no request is sent, so no progress dialog was ever created.
        assertNull(ShadowDialog.getLatestDialog());

        // A single space passes the activity's empty check and reaches the server. The server
        // trims it and replies with an error, so nothing is stored.
        getKey(" ");
        assertEquals("Enter your mobile number", ShadowToast.getTextOfLatestToast());
        assertFalse(DatabaseHelper.getInstance(activity).getLiveTerminal().moveToFirst());

        getKey("0711000222");
        Cursor terminal = DatabaseHelper.getInstance(activity).getLiveTerminal();
        assertTrue(terminal.moveToFirst());
        assertEquals("0711000222", terminal.getString(terminal.getColumnIndex("mobile")));
        // The key is random, so it is read back from the database and then matched against the
        // toast text the server built.
        String key = terminal.getString(terminal.getColumnIndex("terminalkey"));
        assertEquals("Your dandia key for 0711000222 is " + key, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteFriendPicksAContactAndPostsTheReferral() throws Exception {
        click(activity, "Invite a Friend");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(dialog).getView();
        EditText number = view.findViewById(R.id.friend_mobile);
        // Tapping the number field starts a contact pick on phone rows. The test answers the pick
        // with a fake cursor registered for the returned URI.
        number.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());
        Uri contact = Uri.withAppendedPath(Phone.CONTENT_URI, "1");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        cursor.setResults(new Object[][] {{"Amina", "0722000111"}});
        shadowOf(activity.getContentResolver()).setCursor(contact, cursor);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("Amina", ((TextView) view.findViewById(R.id.friend_mobile_2)).getText().toString());
        assertEquals("0722000111", number.getText().toString());

        number.setText("");
        // With an empty number, the positive button keeps the dialog open and a toast asks for the
        // number.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Enter Mobile Number!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        number.setText("0722000111");
        // No key is stored yet, so a valid number closes the dialog and opens the key screen
        // instead of posting the invite.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertStarted(ManotiActivity.class);

        // Once a key exists, the same invite is posted with the stored mobile and key, and the
        // server's count for that mobile reaches 1.
        getKey("0711000222");
        click(activity, "Invite a Friend");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView().findViewById(R.id.friend_mobile)).setText("0722000111");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the latest dialog shown after the click has closed.
        awaitReply();
        assertEquals("0722000111 is invited to dandia (1 invited so far)", latestLongToast());
    }

    @Test
    public void syncConfirmsTheStoredTerminal() throws Exception {
        // With no stored terminal, the service stops at once and sends no broadcast.
        TagSyncService idle = Robolectric.buildService(TagSyncService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(idle).isStoppedBySelf());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

        getKey("0733000444");
        // startCommand calls onStartCommand directly. The reply arrives later, so await polls
        // until the service stops itself.
        final TagSyncService sync = Robolectric.buildService(TagSyncService.class).create().startCommand(0, 2).get();
        await(() -> shadowOf(sync).isStoppedBySelf());
        // The idle start above sent nothing, so the first recorded broadcast is this one.
        Intent synced = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(MainActivity.terminal_synced_broadcast, synced.getAction());
    }

    private LinearLayout openMenu() {
        activity.findViewById(R.id.bmb).performClick();
        // The menu button's dialog view is a LinearLayout with one TextView per entry.
        return (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private void assertStarted(Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void click(Activity on, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches text case-insensitively as a substring, and the first match is
        // clicked, so the wanted view must come first among any matches.
        on.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestLongToast() {
        // Idling first lets a toast posted from a reply callback be shown before it is read.
        idle();
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static void getKey(String mobile) throws InterruptedException {
        // Each call uses a fresh ManotiActivity. Its reply stores the terminal in the shared
        // DatabaseHelper that the test reads.
        ManotiActivity manoti = Robolectric.setupActivity(ManotiActivity.class);
        ((EditText) manoti.findViewById(R.id.user_mobile)).setText(mobile);
        click(manoti, "Get Key");
        awaitReply();
    }

    // Waits for the server's reply to close the progress dialog.
    private static void awaitReply() throws InterruptedException {
        final Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms each, about 5 seconds, idling the main looper every round
        // so Volley's posted callbacks run. The final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
