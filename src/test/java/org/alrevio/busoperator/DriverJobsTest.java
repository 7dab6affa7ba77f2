/*
 * Robolectric tests that drive the app's screens from login onwards, with one in-process
 * DriverServer started for the whole class and Global.BASE_URL pointed at it. Helpers save a
 * profile, collect each started activity from the application's queue in order, fill fields, and
 * poll until background work has reported back through the main looper. Shared state runs through
 * the Global statics, the static SQLiteHelper.theDB handle and the server's H2 connection, which
 * the sync test queries directly.
 */
package org.alrevio.busoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import driverserver.DriverServer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, from LoginActivity on, against the driver server stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DriverJobsTest {
    /**
     * Created once for the class; its db field lets tests read rows the app has synced.
     */
    static DriverServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new DriverServer(0);
        Global.BASE_URL = "http://localhost:" + server.http.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.http.stop(0);
    }

    // DB_Connect keeps its open handle, but each test's app has its own files.
    @Before
    public void forgetPhoneDatabase() {
        // phoneTickets reads this handle directly, so it is only usable once a screen in the
        // current test has opened the database again.
        SQLiteHelper.theDB = null;
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper each time
     * so work posted to the main thread runs. The final assert turns a timeout into a failure
     * instead of a hang, and a condition that is already true returns at once.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call takes the following
     * start. A missing intent throws at getComponent and fails the test; setup() then runs the
     * activity's lifecycle up to resumed.
     */
    static <T extends Activity> T next(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * The array holds key and value pairs walked two at a time, using the seven keys that
     * Global.loadSavedSettings reads. An empty upi saves a profile with no UPI for the refusal
     * test; the started MainActivity is left queued for next().
     */
    static LoginActivity loggedIn(String upi) {
        Context app = RuntimeEnvironment.getApplication();
        String[] profile = {"taxi_regno", "AB12CD3456", "taxi_name", "Swift", "taxi_drivername", "Ravi Kumar",
                "taxi_stand", "ST01", "taxi_standname", "Central Station", "taxi_type", "Sedan", "taxi_upi", upi};
        for (int i = 0; i < profile.length; i += 2) {
            Global.SaveSettings(app, profile[i], profile[i + 1]);
        }
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Clearing the active network must happen before the screens are built, so that
     * Global.isConnected sees no network. Each call builds a fresh login, main and ticketing
     * chain.
     */
    static TicketingActivity ticketing(String upi, boolean connected) {
        if (!connected) {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        loggedIn(upi);
        next(MainActivity.class).findViewById(R.id.btnTicketing).performClick();
        return next(TicketingActivity.class);
    }

    static void fill(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The values are valid: "50" passes Global.isNumber, and the remark field is left unchanged.
     */
    static void saveTicket(TicketingActivity ticketing) {
        fill(ticketing, R.id.txtAmount, "50");
        fill(ticketing, R.id.txtSource, "Market");
        fill(ticketing, R.id.txtDestination, "Airport");
        ticketing.findViewById(R.id.btnSave).performClick();
    }

    static Bitmap qrCode(TicketingActivity ticketing) {
        return ((BitmapDrawable) ((ImageView) ticketing.findViewById(R.id.imgQR)).getDrawable()).getBitmap();
    }

    /**
     * Returns every row of the phone's ticket table; callers close the cursor with
     * try-with-resources.
     */
    static Cursor phoneTickets() {
        return SQLiteHelper.theDB.rawQuery("SELECT * FROM taxi_payment", null);
    }

    @Test
    public void loginWithGoodCredentialsStoresProfileAndOpensMain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.txtPassword, "pass1234");
        login.findViewById(R.id.btnLogin).performClick();
        // All three must hold together. peekNextStartedActivity leaves the intent queued so next()
        // can still take it.
        waitFor(() -> "Login successful".equals(ShadowToast.getTextOfLatestToast())
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null && login.isFinishing());
        // The login must have shown a dialog, and it has to be dismissed once the answer is in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        next(MainActivity.class);
        assertEquals("AB12CD3456", Global.TAXI_REGNO);
        assertEquals("ravi@upi", Global.TAXI_UPI);
        assertEquals("Central Station", Global.TAXI_STANDNAME);
    }

    @Test
    public void loginRefusesShortFieldsWrongPasswordAndNonJsonAnswer() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The length checks run before any request, so their toasts appear at once without
        // waitFor.
        fill(login, R.id.txtUserId, "AB1");
        fill(login, R.id.txtPassword, "pass1234");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("User ID field too short", ShadowToast.getTextOfLatestToast());

        fill(login, R.id.txtUserId, "AB12CD3456");
        fill(login, R.id.txtPassword, "pas");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Password field too short", ShadowToast.getTextOfLatestToast());

        // Lengths are now valid, so the request reaches the server, which answers {"success":0}
        // for an unknown pair.
        fill(login, R.id.txtPassword, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));

        String baseUrl = Global.BASE_URL;
        Global.BASE_URL = baseUrl + "missing/";
        try {
            login.findViewById(R.id.btnLogin).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Error while Login "));
        } finally {
            Global.BASE_URL = baseUrl;
        }
        // None of the three refusals may start a screen or fill the profile.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("", Global.TAXI_REGNO);
    }

    @Test
    public void savedRegistrationSkipsLogin() {
        // With a saved profile, login finishes during setup and queues MainActivity.
        assertTrue(loggedIn("ravi@upi").isFinishing());
        next(MainActivity.class);
    }

    @Test
    public void mainScreenOpensTicketingAndProfile() {
        loggedIn("ravi@upi");
        MainActivity main = next(MainActivity.class);
        main.findViewById(R.id.btnTicketing).performClick();
        next(TicketingActivity.class);
        main.findViewById(R.id.btnProfile).performClick();
        next(ProfileActivity.class);
    }

    @Test
    public void profileShowsSavedProfile() {
        loggedIn("ravi@upi");
        next(MainActivity.class).findViewById(R.id.btnProfile).performClick();
        ProfileActivity profile = next(ProfileActivity.class);
        // Each label is a prefix plus fields: "TAXI:" + "AB12CD3456" + "-" + "Swift" gives
        // "TAXI:AB12CD3456-Swift", with no space after the colon, unlike the other three labels.
        assertEquals("TAXI:AB12CD3456-Swift", ((TextView) profile.findViewById(R.id.txtRegistrationNum)).getText().toString());
        assertEquals("DRIVER: Ravi Kumar", ((TextView) profile.findViewById(R.id.txtDriverName)).getText().toString());
        assertEquals("STAND: Central Station-ST01", ((TextView) profile.findViewById(R.id.txtTaxiStand)).getText().toString());
        assertEquals("TYPE: Sedan", ((TextView) profile.findViewById(R.id.txtTaxiType)).getText().toString());
    }

    @Test
    public void generateQrEncodesUpiLinkAndEditingAmountClearsIt() throws Exception {
        // Offline, so only QR generation is under test.
        TicketingActivity ticketing = ticketing("ravi@upi", false);
        fill(ticketing, R.id.txtAmount, "12.5");
        ticketing.findViewById(R.id.btnGenerateQR).performClick();
        Bitmap qr = qrCode(ticketing);
        // Pixels are copied row by row with a stride equal to the width; HybridBinarizer
        // thresholds them to black and white before QRCodeReader decodes the link.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // Only the prefix is checked because the orgid value follows it; the space in the driver
        // name is encoded as %20, and the link itself is the failure message.
        assertTrue(link, link.startsWith("upi://pay?pa=ravi@upi&am=12.5&pn=Ravi%20Kumar&cu=INR&mode=02&orgid="));

        // Changing the amount from 12.5 to 13 must remove the code.
        fill(ticketing, R.id.txtAmount, "13");
        assertNull(qrCode(ticketing));
    }

    @Test
    public void badAmountsAndMissingUpiAreRefused() {
        TicketingActivity ticketing = ticketing("ravi@upi", false);
        // "", "abc", "1.2.3" and "NaN" fail Global.isNumber's pattern, while "0.5" and "1000000"
        // fit it, so their refusal comes from a further limit on the value.
        for (String amount : new String[]{"", "abc", "1.2.3", "NaN", "0.5", "1000000"}) {
            fill(ticketing, R.id.txtAmount, amount);
            ticketing.findViewById(R.id.btnGenerateQR).performClick();
            // The amount is the assert message, so a failure names the value that got through.
            assertEquals(amount, "Invalid amount!", ShadowToast.getTextOfLatestToast());
            ticketing.findViewById(R.id.btnSave).performClick();
            assertEquals(amount, "Invalid amount!", ShadowToast.getTextOfLatestToast());
        }
        assertNull(qrCode(ticketing));
        // A refused save leaves the form editable.
        assertTrue(ticketing.findViewById(R.id.btnSave).isEnabled());

        // A second ticketing chain with an empty UPI; the amount is valid, so only the UPI check
        // can refuse it.
        ticketing = ticketing("", false);
        fill(ticketing, R.id.txtAmount, "50");
        ticketing.findViewById(R.id.btnGenerateQR).performClick();
        assertEquals("UPI Invalid!. Please register your UPI", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveStoresTicketLocksFormAndConfirms() {
        TicketingActivity ticketing = ticketing("ravi@upi", false);
        saveTicket(ticketing);
        // Offline, saving shows exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Ticket Saved", ShadowToast.getTextOfLatestToast());
        // After a save, all five controls are disabled.
        for (int id : new int[]{R.id.btnSave, R.id.btnGenerateQR, R.id.txtAmount, R.id.txtSource, R.id.txtDestination}) {
            assertFalse(ticketing.findViewById(id).isEnabled());
        }
        try (Cursor tickets = phoneTickets()) {
            assertTrue(tickets.moveToFirst());
            assertEquals("AB12CD3456", tickets.getString(tickets.getColumnIndex("taxi_regno")));
            assertEquals("Market", tickets.getString(tickets.getColumnIndex("source")));
            assertEquals(50.0, tickets.getDouble(tickets.getColumnIndex("amount")), 0);
            // 0 marks the ticket as not yet uploaded, as nothing is sent while offline.
            assertEquals(0, tickets.getInt(tickets.getColumnIndex("uploadsuccess")));
            assertEquals(1, tickets.getCount());
        }
    }

    @Test
    public void savedTicketSyncsToServerAndIsMarkedUploaded() throws Exception {
        TicketingActivity ticketing = ticketing("ravi@upi", true);
        fill(ticketing, R.id.txtRemark, "Paid at driver's stand");
        saveTicket(ticketing);
        waitFor(() -> "Sync successful".equals(ShadowToast.getTextOfLatestToast()));
        // The reference number shown on screen is the key used to find the synced row.
        String reference = ((TextView) ticketing.findViewById(R.id.txtReferanceNum)).getText().toString();
        PreparedStatement query = server.db.prepareStatement("SELECT * FROM taxi_payment WHERE referancenumber = ?");
        query.setString(1, reference);
        ResultSet row = query.executeQuery();
        assertTrue(row.next());
        assertEquals("AB12CD3456", row.getString("taxi_regno"));
        assertEquals("Airport", row.getString("destination"));
        // The value 1 matches the first ticket in this test's fresh phone database.
        assertEquals("1", row.getString("localid"));
        // The remark, apostrophe included, must arrive unchanged.
        assertEquals("Paid at driver's stand", row.getString("remark"));
        try (Cursor tickets = phoneTickets()) {
            assertTrue(tickets.moveToFirst());
            // After a successful sync the phone row is marked as uploaded with 1.
            assertEquals(1, tickets.getInt(tickets.getColumnIndex("uploadsuccess")));
        }
    }

    @Test
    public void reportListsTicketsAndCloseClosesTicketing() {
        TicketingActivity ticketing = ticketing("ravi@upi", false);
        saveTicket(ticketing);
        // RoboMenu lets the test build the options menu and pick items by title without a toolbar.
        RoboMenu menu = new RoboMenu(ticketing);
        ticketing.onCreateOptionsMenu(menu);
        ticketing.onOptionsItemSelected(menu.findMenuItem("REPORT"));
        ListView list = next(TicketingLogActivity.class).findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // Each row reads id, amount and route, as "1 | 50 | Market->Airport".
        assertEquals("1 | 50 | Market->Airport", list.getAdapter().getItem(0));

        assertFalse(ticketing.isFinishing());
        ticketing.onOptionsItemSelected(menu.findMenuItem("CLOSE"));
        assertTrue(ticketing.isFinishing());
    }
}
