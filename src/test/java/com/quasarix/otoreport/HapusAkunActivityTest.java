/*
 * Drives HapusAkunActivity under Robolectric against a local AppServer and checks how the screen
 * handles each kind of reply. Covered are the account info, session and version failures, the
 * deletion form and its results, the app-lock prompt, transaction alerts, navigation, the list
 * adapter, and the Encryptor and isNumeric helpers. Each test starts with member RJ0001 signed in
 * and a fresh server. The helpers below idle the main looper after each action, so the resulting
 * dialogs and intents can be asserted.
 */
package com.quasarix.otoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.otoreport.rajawali.R;
import com.quasarix.otoreport.library.DatabaseHandler;
import com.quasarix.otoreport.library.Encryptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class HapusAkunActivityTest {
    private AppServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A new server per test, so its recorded requests start empty.
        server = Fixture.startServerAndSignIn("RJ0001", "k7Qm2xV9");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HapusAkunActivity open() throws Exception {
        // setup() runs create, start and resume, so whatever the screen requests on start is under
        // way before settle waits for the reply.
        HapusAkunActivity activity = Robolectric.buildActivity(HapusAkunActivity.class).setup().get();
        Fixture.settle();
        return activity;
    }

    private static AlertDialog dialog() {
        // The most recently built AlertDialog, which may already be dismissed; tests that expect
        // no new dialog check isShowing on it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void click(AlertDialog dialog, int button) {
        // performClick runs the button's listener, and idling afterwards runs anything it posted,
        // such as a dismissal or an activity start.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(HapusAkunActivity activity) {
        // Each call removes the intent it returns, so the next call gives the following started
        // activity, or null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private HapusAkunActivity openLocked() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("gunakanapplock", true).putString("setpassword", "1234").commit();
        return open();
    }

    private static void submit(HapusAkunActivity activity, String reason) throws Exception {
        // The form is shown first; after submitting, settle waits for the server's reply.
        activity.findViewById(R.id.btnShowFormRequest).performClick();
        ((EditText) activity.findViewById(R.id.setketerangan)).setText(reason);
        activity.findViewById(R.id.btnSubmitForm).performClick();
        Fixture.settle();
    }

    private void sendAlert(String pesan, String idtrx) {
        // The action is the package name plus ".updsts". The screen turns act "alert" with judul,
        // pesan and idtrx into an alert dialog.
        app.sendBroadcast(new Intent(app.getPackageName() + ".updsts").putExtra("act", "alert")
                .putExtra("judul", "Transaksi").putExtra("pesan", pesan).putExtra("idtrx", idtrx));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingLoadsTheAccountInfoAndStoresIt() throws Exception {
        HapusAkunActivity activity = open();
        TextView desc = activity.findViewById(R.id.keterangan);
        assertEquals(View.VISIBLE, desc.getVisibility());
        assertTrue(desc.getText().toString().contains("Setelah akun dihapus"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnShowFormRequest).getVisibility());
        assertEquals("RJ0001", ((TextView) activity.findViewById(R.id.infokodeagen)).getText().toString());
        // saldo, nama and flashnews were null after Fixture's insert, so these values can only
        // have come from the server's reply.
        HashMap<String, String> user = DatabaseHandler.getInstance(app).getUserDetails();
        assertEquals("150000", user.get("saldo"));
        assertEquals("Budi Santoso", user.get("nama"));
        assertEquals("Promo pulsa akhir tahun", user.get("flashnews"));
    }

    @Test
    public void anInvalidSessionLogsOutThroughMainActivity() throws Exception {
        // AppServer decrypts field 1011 under the member's stored kunci and compares it with the
        // id. With the key changed to 'wrong', the screen's request fails that check, and the
        // server gives its session-ended reply.
        DatabaseHandler.getInstance(app).updateTable("user", "kunci='wrong'", "1");
        HapusAkunActivity activity = open();
        assertEquals("Sesi berakhir", title(dialog()));
        // The description stays hidden because no account info arrived.
        assertEquals(View.GONE, activity.findViewById(R.id.keterangan).getVisibility());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = next(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("logout", false));
    }

    @Test
    public void anOutdatedAppIsSentToTheStore() throws Exception {
        // ServerRequest posts the version 6, 15, 2. Arrays.compare finds it below 6, 16, 0 at the
        // second element, so the server asks for an update.
        server.minVersion = new int[]{6, 16, 0};
        HapusAkunActivity activity = open();
        assertEquals("Pembaruan tersedia", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The update button opens the store page for the app's package.
        assertEquals("market://details?id=com.otoreport.rajawali", next(activity).getDataString());
    }

    @Test
    public void noServerShowsTheNoInternetDialog() throws Exception {
        // With nothing listening, PostRequest returns null and the screen shows the no-internet
        // message.
        server.stop();
        HapusAkunActivity activity = open();
        assertEquals(app.getString(R.string.nointernet), shadowOf(dialog()).getMessage().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void theFormIsShownAndHidden() throws Exception {
        HapusAkunActivity activity = open();
        // Showing the form hides the button row, and cancelling swaps them back.
        activity.findViewById(R.id.btnShowFormRequest).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutform).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutbutton).getVisibility());
        activity.findViewById(R.id.btnBatalForm).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutform).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutbutton).getVisibility());
    }

    @Test
    public void aRequestIsRecordedAndTheMemberLoggedOut() throws Exception {
        HapusAkunActivity activity = open();
        submit(activity, "Tidak dipakai lagi");
        // AppServer stores the decrypted fields under the member id; index 0 holds the reason.
        assertEquals("Tidak dipakai lagi", server.requests.get("RJ0001")[0]);
        assertEquals(app.getString(R.string.berhasil), title(dialog()));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Permintaan diterima"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = next(activity);
        assertTrue(intent.getBooleanExtra("logout", false));
        // Starting MainActivity with this intent clears the user table, which is where the logout
        // takes effect.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertTrue(DatabaseHandler.getInstance(app).getUserDetails().isEmpty());
    }

    @Test
    public void anEmptyReasonSendsNothing() throws Exception {
        HapusAkunActivity activity = open();
        submit(activity, "");
        // The empty reason is caught before any request is sent, so only a toast appears.
        assertEquals(app.getString(R.string.semuawajibdiisi), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());
        assertFalse(dialog().isShowing());
        assertFalse(DatabaseHandler.getInstance(app).getUserDetails().isEmpty());
        assertNull(next(activity));
    }

    @Test
    public void aRefusedRequestShowsTheReasonAndResetsJumlah() throws Exception {
        // An entry already recorded for RJ0001 makes the server refuse the new request as already
        // recorded.
        server.requests.put("RJ0001", new String[]{"earlier"});
        HapusAkunActivity activity = open();
        ((EditText) activity.findViewById(R.id.jumlah)).setText("5");
        submit(activity, "Pindah aplikasi");
        assertEquals(app.getString(R.string.gagal), title(dialog()));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("sudah tercatat"));
        // After the refusal the screen sets jumlah back to 0 from the 5 typed above.
        assertEquals("0", ((EditText) activity.findViewById(R.id.jumlah)).getText().toString());
    }

    @Test
    public void aRequestFromAnOutdatedAppAsksForTheUpdate() throws Exception {
        HapusAkunActivity activity = open();
        // Raised after opening, so loading succeeds and only the deletion request meets the check.
        // The server checks the version first, so nothing is recorded.
        server.minVersion = new int[]{7, 0, 0};
        submit(activity, "Pindah aplikasi");
        assertEquals("Pembaruan tersedia", title(dialog()));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aRequestFromAnEndedSessionLogsOut() throws Exception {
        HapusAkunActivity activity = open();
        // The server finds no member for the changed id, so the deletion request gets the
        // session-ended reply.
        DatabaseHandler.getInstance(app).updateTable("user", "idmem='RJ0009'", "1");
        submit(activity, "Pindah aplikasi");
        assertEquals("Sesi berakhir", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(next(activity).getBooleanExtra("logout", false));
    }

    @Test
    public void aWrongPasswordAsksAgainAndTheRightOneLetsIn() throws Exception {
        HapusAkunActivity activity = openLocked();
        // On the prompt the negative button confirms and the positive one cancels, as the next
        // test also shows.
        AlertDialog prompt = dialog();
        ((EditText) prompt.findViewById(R.id.password)).setText("9999");
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Error", title(dialog()));
        assertEquals(app.getString(R.string.passwordsalah), shadowOf(dialog()).getMessage().toString());
        // The error dialog's negative button builds a new prompt rather than reusing the first
        // one.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog again = dialog();
        assertNotEquals(prompt, again);
        ((EditText) again.findViewById(R.id.password)).setText("1234");
        click(again, DialogInterface.BUTTON_NEGATIVE);
        // A correct password closes the prompt and builds no further dialog, leaving the screen
        // running.
        assertEquals(again, dialog());
        assertFalse(again.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelOnThePromptOrOnAnEmptyEntryExits() throws Exception {
        HapusAkunActivity activity = openLocked();
        // Cancelling the prompt finishes the screen and starts MainActivity with keluar, which
        // finishes MainActivity too.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = next(activity);
        assertTrue(intent.getBooleanExtra("keluar", false));
        assertTrue(activity.isFinishing());
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).setup().get().isFinishing());

        // The lock settings are still stored, so the reopened screen prompts again.
        activity = open();
        // Confirming with nothing typed gives the same error dialog, and its positive button exits
        // just as cancelling does.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Error", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(next(activity).getBooleanExtra("keluar", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSuccessAlertOffersTheReceipt() throws Exception {
        HapusAkunActivity activity = open();
        // For this alert the dialog offers the receipt on its negative button, which opens
        // StrukTransaksi with idtrx passed as kodedata.
        sendAlert("Transaksi SUKSES", "123");
        assertEquals("Transaksi", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent intent = next(activity);
        assertEquals(StrukTransaksi.class.getName(), intent.getComponent().getClassName());
        assertEquals("123", intent.getStringExtra("kodedata"));
    }

    @Test
    public void alertsWithoutAReceiptAndGatedAlerts() throws Exception {
        HapusAkunActivity activity = open();
        // A broadcast without act shows nothing.
        app.sendBroadcast(new Intent(app.getPackageName() + ".updsts"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        // An idtrx of 0 and a failed transaction both give an alert without the receipt button.
        sendAlert("Transaksi sukses", "0");
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        sendAlert("Transaksi gagal", "123");
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        submit(activity, "Tidak dipakai lagi");
        AlertDialog success = dialog();
        // After the deletion succeeds, a further alert builds no dialog, so the success dialog
        // stays the latest.
        sendAlert("Transaksi sukses", "124");
        assertEquals(success, dialog());
    }

    @Test
    public void alertsAreOffWhenTheSettingIsOff() throws Exception {
        // pesanalertaktif set to false turns alert dialogs off, even for a success alert with an
        // idtrx.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pesanalertaktif", false).commit();
        open();
        sendAlert("Transaksi sukses", "123");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void homeGoesToMainAndTouchingTheFormHidesTheKeyboard() throws Exception {
        HapusAkunActivity activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's navigation button is found as its ImageButton child; clicking it leads to
        // MainActivity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // An ACTION_DOWN on either form area hides the soft keyboard that was opened on the reason
        // field.
        for (int area : new int[]{R.id.layoutFormRequest, R.id.layoutFormRequest2}) {
            imm.showSoftInput(activity.findViewById(R.id.setketerangan), 0);
            assertTrue(shadowOf(imm).isSoftInputVisible());
            long now = SystemClock.uptimeMillis();
            activity.findViewById(area).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            assertFalse(shadowOf(imm).isSoftInputVisible());
        }
    }

    @Test
    public void theAdapterShowsEachMapAsARow() throws Exception {
        HapusAkunActivity activity = open();
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (String[] row : new String[][]{{"1", "Saldo", "150000"}, {"2", "Poin", "12"}}) {
            // The adapter reads the keys iddata, setkiri and setkanan from each map.
            rows.add(new HashMap<>(Map.of("iddata", row[0], "setkiri", row[1], "setkanan", row[2])));
        }
        InfoAkunAdapter adapter = new InfoAkunAdapter(activity, rows);
        assertEquals(2, adapter.getCount());
        ViewGroup parent = new ListView(activity);
        View second = adapter.getView(1, null, parent);
        assertEquals("2", ((TextView) second.findViewById(R.id.iddata)).getText().toString());
        assertEquals("Poin", ((TextView) second.findViewById(R.id.infokiri)).getText().toString());
        // Passing row 0's view as convertView checks that a reused view is rebound to row 1's
        // values.
        assertEquals("12", ((TextView) adapter.getView(1, adapter.getView(0, null, parent), parent)
                .findViewById(R.id.infokanan)).getText().toString());
    }

    @Test
    public void encryptedTextOpensOnlyUnderItsOwnKey() throws Exception {
        Encryptor encryptor = new Encryptor();
        String sealed = Encryptor.encode(encryptor.encrypt("RJ0001", "k7Qm2xV9"));
        assertEquals("RJ0001", new String(encryptor.decrypt(sealed, "k7Qm2xV9")));
        // GCM's tag check makes the common key fail on text sealed under a member's key.
        assertThrows(Exception.class, () -> encryptor.decrypt(sealed, ""));
    }

    @Test
    public void isNumericTakesOnlyNumbers() {
        assertTrue(DatabaseHandler.isNumeric("123"));
        assertTrue(DatabaseHandler.isNumeric("-4.5"));
        assertFalse(DatabaseHandler.isNumeric("12a"));
        // An empty string fails because at least one digit is required.
        assertFalse(DatabaseHandler.isNumeric(""));
    }
}
