/*
 * Shows the account-deletion screen: on creation it fetches account info from the server, writes
 * the returned balances into the local user table and reveals the request button when a
 * description comes back. Submitting a non-empty reason sends a deletion request carrying the
 * member id, registration id, the reason and, when permitted, GSM cell data. Both network calls
 * run as Callables through TaskRunner behind a non-cancelable progress dialog, and their replies
 * are moved onto the UI thread with runOnUiThread before becoming dialogs that may log out, open
 * the store listing or return to MainActivity. On resume it may show an app-lock password prompt,
 * gated by a lock-checked flag in GlobalVariables, and it registers a receiver for in-app alert
 * broadcasts that is unregistered on pause or stop.
 */
package com.quasarix.otoreport;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.quasarix.otoreport.library.DatabaseHandler;
import com.quasarix.otoreport.library.Encryptor;
import com.quasarix.otoreport.library.GlobalVariables;
import com.quasarix.otoreport.library.PostRequest;
import com.quasarix.otoreport.library.ServerRequest;
import com.quasarix.otoreport.library.TaskRunner;
import com.quasarix.otoreport.library.setting;
import com.otoreport.rajawali.R;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class HapusAkunActivity extends AppCompatActivity {
    /**
     * Holds the latest server reply from either task; it is static, so every instance shares it,
     * and it is written on the worker thread.
     */
    static JSONObject lastResponse;
    DatabaseHandler session;
    /**
     * The reason text is read from R.id.setketerangan by submitRequest and read again inside
     * DeleteRequestTask.
     */
    String idMember, key, keterangan;
    /**
     * alertAllowed gates broadcast alert dialogs: a successful deletion reply clears it and a
     * failure reply sets it again. alertActive mirrors the "pesanalertaktif" preference, which
     * defaults to true.
     */
    boolean alertAllowed = true, alertActive;
    GlobalVariables globals;
    HashMap<String, String> userData = new HashMap<>();
    public InfoAkunAdapter infoAdapter = null;
    /**
     * Created in onResume and set back to null after each unregister, so that onPause followed by
     * onStop does not unregister it twice.
     */
    private BroadcastReceiver statusReceiver;
    setting settings;

    /**
     * Hides the soft keyboard using the root window's token. Returning false leaves the touch
     * unconsumed, so the view still handles it.
     */
    private boolean hideKeyboardOnTouchFirst(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        return false;
    }

    /**
     * Same keyboard hiding for the second form layout, again without consuming the touch.
     */
    private boolean hideKeyboardOnTouchSecond(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        return false;
    }

    /**
     * Clears the lock flag so that the next onResume prompts again. It then restarts MainActivity
     * as a fresh task with the "keluar" extra and finishes this screen.
     */
    private void exitToMainOnWrongPassword(DialogInterface d, int w) {
        d.dismiss();
        globals.setLockChecked(false);
        Intent intent = Intent.makeRestartActivityTask(new Intent
                (getApplicationContext(), MainActivity.class).getComponent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("keluar", true);
        startActivity(intent);
        finish();
    }

    /**
     * Reopens the password prompt; the error dialog closes when any of its buttons is pressed.
     */
    private void retryPassword(DialogInterface d, int w) {
        showPasswordDialog();
    }

    /**
     * Compares the typed text with "setpassword" from the default preferences. A missing or empty
     * stored password counts as wrong. A match adds nothing further, because the prompt has
     * already closed on the button press. Example: stored "1234" and typed "1234" gives no dialog;
     * typed "123" shows the error dialog.
     */
    private void checkPassword(EditText editTextPassword, DialogInterface d, int w) {
        String passwordInput = editTextPassword.getText().toString();
        SharedPreferences sett = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String pw = sett.getString("setpassword", null);
        if (pw == null || pw.equals("") || !passwordInput.equals(pw)) {
            String pesan = getApplicationContext().getString(R.string.passwordsalah);
            // The dialog is built on GlobalVariables.getCurrentActivity(), which onCreate and
            // onResume set to this screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(GlobalVariables.getCurrentActivity());
            builder.setTitle("Error");
            builder.setMessage(pesan);
            builder.setPositiveButton("Cancel", (dialog, which) -> exitToMainOnWrongPassword(dialog, which));
            builder.setNegativeButton(getApplicationContext().getString(R.string.ulangi), (dialog, which) -> retryPassword(dialog, which));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Reached from Cancel on the password prompt; it takes the same restart-to-MainActivity path
     * as a wrong password.
     */
    private void exitToMainOnCancel(DialogInterface d, int w) {
        d.dismiss();
        globals.setLockChecked(false);
        Intent intent = Intent.makeRestartActivityTask(new Intent
                (getApplicationContext(), MainActivity.class).getComponent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("keluar", true);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the progress dialog and runs DeleteRequestTask off the UI thread. The callback hands
     * the progress dialog to showRequestResult, which dismisses it.
     */
    private void requestDeleteAccount() {
        ProgressDialog loading = new ProgressDialog(this);
        loading.setTitle("Contacting Servers");
        loading.setMessage("Loading..");
        loading.setIndeterminate(false);
        // Not cancelable, so the user cannot leave the dialog while a request is in flight; only
        // the result handler dismisses it.
        loading.setCancelable(false);
        loading.show();
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(new DeleteRequestTask(), data -> showRequestResultOnUi(loading, data));
    }

    /**
     * Same flow as requestDeleteAccount, but it runs AccountInfoTask and routes the reply to
     * showAccountInfoResult.
     */
    private void loadAccountInfo() {
        ProgressDialog loading = new ProgressDialog(this);
        loading.setTitle("Contacting Servers");
        loading.setMessage("Loading..");
        loading.setIndeterminate(false);
        loading.setCancelable(false);
        loading.show();
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(new AccountInfoTask(), data -> showAccountInfoResultOnUi(loading, data));
    }

    /**
     * Parses server HTML into styled text, using legacy mode on API 24 and above and the
     * deprecated one-argument form below that.
     */
    public static Spanned toSpanned(String str) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(str);
        }
    }

    /**
     * Opens MainActivity with the "logout" extra; this screen is not finished here.
     */
    private void logoutAfterSuccess (DialogInterface dialog, int which) {
        dialog.cancel();
        Intent logoutIntent = new Intent(getApplicationContext() , MainActivity.class);
        logoutIntent.putExtra("logout", true);
        startActivity(logoutIntent);
    }

    /**
     * Tries the market: scheme for this app's own package first, then falls back to the web
     * listing when no activity can handle it.
     */
    private void openPlayStore (DialogInterface dialog, int which) {
        dialog.cancel();
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Same logout hand-off as after success, used for the "04" reply.
     */
    private void logoutAfterError (DialogInterface dialog, int which) {
        dialog.cancel();
        Intent logoutIntent = new Intent(getApplicationContext() , MainActivity.class);
        logoutIntent.putExtra("logout", true);
        startActivity(logoutIntent);
    }

    /**
     * Branches on the response shape. If "0001" is present, "00" means success and "01" means
     * failure. If "0101", "0102" and "0103" are all present, the user gets a dialog whose button
     * opens the store. "0001" = "04" with "0101" and "0102" shows them and logs out. Any other
     * shape shows nothing. A JSON or decryption error in any branch is only logged.
     */
    private void showRequestResult(ProgressDialog loading, JSONObject jso) {
        // Dismissed first, so the progress dialog goes away even if parsing throws below.
        loading.dismiss();
        String text;
        Encryptor ed = new Encryptor();
        try {
            // "04" is excluded here so that it falls through to the later branches.
            if (jso!=null && !jso.isNull("0001") && !jso.getString("0001").equals("04")) {
                String errnumber = jso.getString("0001");
                if (errnumber.equals("00")) {
                    alertAllowed = false;
                    text = null;
                    try {
                        text = jso.getString("0101");
                        // Decrypted with an empty key. If decryption throws, text keeps the raw
                        // string from "0101"; if "0101" is missing, text stays null.
                        text = new String (ed.decrypt(text, ""));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getApplicationContext().getString(R.string.berhasil))
                            .setMessage(toSpanned(text))
                            .setPositiveButton("OK", (dialog, which) -> logoutAfterSuccess(dialog, which)).show();
                } else if (errnumber.equals("01")) {
                    // A failure re-enables the broadcast alert dialogs.
                    alertAllowed = true;
                    text = null;
                    try {
                        text = jso.getString("0101");
                        text = new String (ed.decrypt(text, ""));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getApplicationContext().getString(R.string.gagal))
                            .setMessage(text)
                            .setPositiveButton("OK", (dialog, which) -> dialog.cancel()).show();
                    // Resets the R.id.jumlah field to "0" after a failure.
                    EditText editText = findViewById(R.id.jumlah);
                    editText.setText("0");
                }
            } else if (jso!=null && !jso.isNull("0101") && !jso.isNull("0102") && !jso.isNull("0103")) {
                text = jso.getString("0101");
                text = new String (ed.decrypt(text, ""));
                String text2 = jso.getString("0102");
                text2 = new String (ed.decrypt(text2, ""));
                String text3 = jso.getString("0103");
                text3 = new String (ed.decrypt(text3, ""));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(text)
                        .setMessage(text2)
                        .setPositiveButton(text3, (dialog, which) -> openPlayStore(dialog, which)).show();
            } else if (jso!=null && !jso.isNull("0001")) {
                if (!jso.isNull("0101") && !jso.isNull("0102")) {
                    String errnumber = jso.getString("0001");
                    if (errnumber.equals("04")) {
                        text = jso.getString("0101");
                        text = new String (ed.decrypt(text, ""));
                        String text2 = jso.getString("0102");
                        text2 = new String (ed.decrypt(text2, ""));
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(text)
                                .setMessage(text2)
                                .setPositiveButton(R.string.ok, (dialog, which) -> logoutAfterError(dialog, which)).show();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the reply onto the UI thread before any dialog or view is touched.
     */
    private void showRequestResultOnUi(final ProgressDialog loading, final JSONObject jso) {
        runOnUiThread(() -> showRequestResult(loading, jso));
    }

    /**
     * Same UI-thread hop for the account-info reply.
     */
    private void showAccountInfoResultOnUi(final ProgressDialog loading, final JSONObject jso) {
        runOnUiThread(() -> showAccountInfoResult(loading, jso));
    }

    /**
     * Store link used by the account-info reply; it has the same market-then-web fallback.
     */
    private void openPlayStoreOnError (DialogInterface dialog, int which) {
        dialog.cancel();
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Logout hand-off for an account-info reply with code "04".
     */
    private void logoutOnError (DialogInterface dialog, int which) {
        dialog.cancel();
        Intent logoutIntent = new Intent(getApplicationContext() , MainActivity.class);
        logoutIntent.putExtra("logout", true);
        startActivity(logoutIntent);
    }

    /**
     * Returns to MainActivity without any extra.
     */
    private void goToMain (DialogInterface dialog, int which) {
        dialog.cancel();
        Intent mainIntent = new Intent(getApplicationContext() , MainActivity.class);
        startActivity(mainIntent);
    }

    /**
     * A reply containing "desc" counts as success. In that case it writes saldo, komisi, poin,
     * nama and flashnews into the user table with condition "1". A missing key among them throws
     * JSONException, which is logged, and the views are then left unchanged.
     */
    private void showAccountInfoResult(ProgressDialog loading, JSONObject jso) {
        loading.dismiss();
        String text;
        Encryptor ed = new Encryptor();
        try {
            if (jso!=null && !jso.isNull("desc")) {
                session = DatabaseHandler.getInstance(getApplicationContext());
                // Each value goes through sqlEscapeString, which wraps it in single quotes and
                // doubles any inside. Example: saldo "1'000" becomes '1''000'.
                session.updateTable("user", "saldo=" + DatabaseUtils.sqlEscapeString(jso.getString("saldo")) + ", komisi=" + DatabaseUtils.sqlEscapeString(jso.getString("komisi")) + ", " +
                        "poin=" + DatabaseUtils.sqlEscapeString(jso.getString("poin")) + ", nama=" + DatabaseUtils.sqlEscapeString(jso.getString("nama")) + ", " +
                        "flashnews=" + DatabaseUtils.sqlEscapeString(jso.getString("flashnews")), "1");
                String desc = jso.getString("desc");
                // An empty description leaves the text and the request button hidden.
                if (!desc.equals("")) {
                    TextView txtDesc = findViewById(R.id.keterangan);
                    txtDesc.setText(toSpanned(desc));
                    txtDesc.setVisibility(View.VISIBLE);
                    View btnShowFormRequest = findViewById(R.id.btnShowFormRequest);
                    btnShowFormRequest.setVisibility(View.VISIBLE);
                }
                userData = session.getUserDetails();
                TextView kodeagen = findViewById(R.id.infokodeagen);
                String idmem = userData.get("idmem");
                // Throws NullPointerException when no member id is stored; the catch below only
                // logs it.
                Objects.requireNonNull(idmem);
                kodeagen.setText(idmem);
            } else if (jso!=null && !jso.isNull("0101") && !jso.isNull("0102") && !jso.isNull("0103")) {
                text = jso.getString("0101");
                text = new String (ed.decrypt(text, ""));
                String text2 = jso.getString("0102");
                text2 = new String (ed.decrypt(text2, ""));
                String text3 = jso.getString("0103");
                text3 = new String (ed.decrypt(text3, ""));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(text)
                        .setMessage(text2)
                        .setPositiveButton(text3, (dialog, which) -> openPlayStoreOnError(dialog, which)).show();
            } else if (jso!=null && !jso.isNull("0001") && !jso.isNull("0101") && !jso.isNull("0102")) {
                String errnumber = jso.getString("0001");
                if (errnumber.equals("04")) {
                    text = jso.getString("0101");
                    text = new String (ed.decrypt(text, ""));
                    String text2 = jso.getString("0102");
                    text2 = new String (ed.decrypt(text2, ""));
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(text)
                            .setMessage(text2)
                            .setPositiveButton(R.string.ok, (dialog, which) -> logoutOnError(dialog, which)).show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.error)
                        .setMessage(R.string.nointernet)
                        .setPositiveButton(R.string.kembali, (dialog, which) -> goToMain(dialog, which)).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread. It gathers the member id, the reason, "regID" from the androidx
     * default preferences and cell data, sends them with sendHapusAkun, and stores the reply in
     * lastResponse.
     */
    class DeleteRequestTask implements Callable<JSONObject> {
        @Override
        public JSONObject call() {
            JSONObject Json_Data;
            userData = session.getUserDetails(); String id_member = userData.get("idmem");
            // Throws NullPointerException when no member id is stored.
            Objects.requireNonNull(id_member);
            keterangan = ((EditText) findViewById(R.id.setketerangan)).getText().toString();
            SharedPreferences mysettings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String regid = mysettings.getString("regID", null);
            ServerRequest httpRequest = new ServerRequest();
            String network = "";
            String carrier = "";
            int cid = 0;
            int lac = 0;
            // Cell tower data is only read on GSM phones with both permissions granted
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                int type = tm.getPhoneType();
                if (type == TelephonyManager.PHONE_TYPE_GSM) {
                    String operator = tm.getNetworkOperator();
                    if (operator!=null && !operator.equals("")) {
                        GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
                        if (location!=null) {
                            cid = location.getCid();
                            // Keeps the low 16 bits of the LAC; for example, -1 becomes 65535.
                            lac = location.getLac() & 0xffff;
                            // The operator string is the MCC followed by the MNC; for example,
                            // "51010" gives carrier "510" and network "10".
                            if (operator.length() >= 3) {
                                carrier = operator.substring(0, 3);
                                network = operator.substring(3);
                            }
                        }
                    }
                }
            }
            // Without permissions or cell data, cid and lac are sent as "0", and carrier and
            // network are sent as empty strings.
            String scid = Integer.toString(cid);
            String slac = Integer.toString(lac);
            Json_Data = httpRequest.sendHapusAkun(id_member, regid, keterangan, scid, slac, carrier, network);
            lastResponse = Json_Data;
            return Json_Data;
        }
    }

    /**
     * Builds an encrypted POST form from the stored member id and "kunci", "regID" and cell data,
     * sends it to setting.serverUrl and stores the reply in lastResponse.
     */
    class AccountInfoTask implements Callable<JSONObject> {
        @Override
        public JSONObject call() {
            JSONObject Json_Data;
            PostRequest httpRequest = new PostRequest();
            session = DatabaseHandler.getInstance(getApplicationContext());
            HashMap<String, String> userData = session.getUserDetails();
            String id_member = userData.get("idmem");
            String key = userData.get("kunci");
            HashMap<String, String> postDataParams = new HashMap<>();
            Encryptor edec = new Encryptor();
            SharedPreferences mysettings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String regid = mysettings.getString("regID", null);
            String network = "";
            String carrier = "";
            int cid = 0;
            int lac = 0;
            int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // Cell data is read only on GSM phones when both permissions are granted.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                int type = tm.getPhoneType();
                if (type == TelephonyManager.PHONE_TYPE_GSM) {
                    String operator = tm.getNetworkOperator();
                    if ( operator != null && !operator.equals("") ) {
                        GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
                        if (location != null) {
                            cid = location.getCid();
                            lac = location.getLac() & 0xffff;
                            if (operator.length() >= 3) {
                                carrier = operator.substring(0, 3);
                                network = operator.substring(3);
                            }
                        }
                    }
                }
            }
            String scid = Integer.toString(cid);
            String slac = Integer.toString(lac);
            String encIdMember = "";
            String encKey = "";
            String encRegid = "";
            try {
                // Each value is encrypted and then encoded. If any step throws, the fields after
                // it keep their previous values, so earlier fields are sent encrypted and later
                // ones as plain text or empty strings.
                encIdMember = Encryptor.encode(edec.encrypt(id_member, ""));
                // The member id is encrypted again, this time with the stored "kunci" as the key.
                encKey = Encryptor.encode(edec.encrypt(id_member, key));
                encRegid = Encryptor.encode(edec.encrypt(regid, ""));
                // scid and slac come from Integer.toString and are never empty, so they are
                // encrypted whenever this block runs to this point. An empty carrier or network
                // stays empty.
                if (!scid.equals(""))
                    scid = Encryptor.encode(edec.encrypt(scid, ""));
                if (!slac.equals(""))
                    slac = Encryptor.encode(edec.encrypt(slac, ""));
                if (!carrier.equals(""))
                    carrier = Encryptor.encode(edec.encrypt(carrier, ""));
                if (!network.equals(""))
                    network = Encryptor.encode(edec.encrypt(network, ""));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            postDataParams.put("G0001", "G1001");
            postDataParams.put("act", "txthpsakn");
            postDataParams.put("1001", encIdMember);
            postDataParams.put("1011", encKey);
            postDataParams.put("1111", encRegid);
            postDataParams.put("2020", scid);
            postDataParams.put("2121", slac);
            postDataParams.put("2222", carrier);
            postDataParams.put("1212", network);
            // Client identity fields are copied from static setting values; the V fields are fixed
            // literals.
            postDataParams.put("K0101", setting.clientKey);
            postDataParams.put("N0101", setting.clientName);
            postDataParams.put("N0111", setting.clientCode);
            postDataParams.put("V1001", "6");
            postDataParams.put("V1002", "15");
            postDataParams.put("V1003", "2");
            // A null reply ends in the no-internet branch of showAccountInfoResult.
            Json_Data = httpRequest.send(setting.serverUrl, postDataParams);
            lastResponse = Json_Data;
            return Json_Data;
        }
    }

    /**
     * The home icon opens MainActivity without finishing this screen.
     */
    private void goBack(View view) {
        Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(mIntent);
    }

    /**
     * Hides the button row and shows the request form; hideRequestForm reverses this.
     */
    private void showRequestForm(View view) {
        LinearLayout layoutButton = findViewById(R.id.layoutbutton);
        layoutButton.setVisibility(View.GONE);
        LinearLayout layoutFormRequest = findViewById(R.id.layoutform);
        layoutFormRequest.setVisibility(View.VISIBLE);
    }

    private void hideRequestForm(View view) {
        LinearLayout layoutButton = findViewById(R.id.layoutbutton);
        layoutButton.setVisibility(View.VISIBLE);
        LinearLayout layoutFormRequest = findViewById(R.id.layoutform);
        layoutFormRequest.setVisibility(View.GONE);
    }

    /**
     * An empty reason shows a toast and sends nothing.
     */
    private void submitRequest(View view) {
        keterangan = ((EditText) findViewById(R.id.setketerangan)).getText().toString();
        if (!keterangan.equals("")) {
            requestDeleteAccount();
        } else {
            Toast.makeText(getApplicationContext(), R.string.semuawajibdiisi, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The prompt is inflated on the current activity from GlobalVariables and is not cancelable,
     * so only its buttons close it. The negative button checks the password, and the positive
     * "Cancel" exits to MainActivity.
     */
    public void showPasswordDialog() {
        LayoutInflater li = LayoutInflater.from(GlobalVariables.getCurrentActivity());
        View promptsView = li.inflate(R.layout.applockpassword, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GlobalVariables.getCurrentActivity());
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = promptsView.findViewById(R.id.password);
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton(getApplicationContext().getString(R.string.masuk),
                        (dialog, id) -> checkPassword(userInput, dialog, id))
                .setPositiveButton("Cancel",
                        (dialog, id) -> exitToMainOnCancel(dialog, id));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @SuppressLint({"IntentReset", "ClickableViewAccessibility"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the toolbar and the form buttons, records this screen in GlobalVariables, loads
        // the user row from the local database and then starts the account-info request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_hapus_akun);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_home_white);
        toolbar.setNavigationOnClickListener(this::goBack);
        // The application object is cast to GlobalVariables; the lock flag and current-activity
        // slot live there.
        globals = (GlobalVariables) getApplicationContext();
        globals.setCurrentActivity(this);
        settings = new setting(this);
        session = DatabaseHandler.getInstance(getApplicationContext());
        userData = session.getUserDetails(); idMember = userData.get("idmem"); key = userData.get("kunci");
        // Read once at creation, so a preference change while this screen is open takes effect
        // only when the screen is recreated.
        alertActive = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pesanalertaktif", true);

        Button btnShowForm = findViewById(R.id.btnShowFormRequest);
        btnShowForm.setOnClickListener(this::showRequestForm);

        Button btnHideForm = findViewById(R.id.btnBatalForm);
        btnHideForm.setOnClickListener(this::hideRequestForm);

        Button btnSubmitForm = findViewById(R.id.btnSubmitForm);
        btnSubmitForm.setOnClickListener(this::submitRequest);

        View layoutRequest = findViewById(R.id.layoutFormRequest);
        layoutRequest.setOnTouchListener(this::hideKeyboardOnTouchFirst);

        View layoutRequest2 = findViewById(R.id.layoutFormRequest2);
        layoutRequest2.setOnTouchListener(this::hideKeyboardOnTouchSecond);

        // Runs last, after all views are wired, because the result handler looks them up.
        loadAccountInfo();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters here; clearing the field makes the check in onStop skip a second unregister.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set before the prompt is shown, so later resumes do not prompt again until
        // Cancel or a wrong password clears it.
        if (!globals.isLockChecked()) {
            globals.setLockChecked(true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean setaktivasi = prefs.getBoolean("gunakanapplock", false);
            String prevPassword = prefs.getString("setpassword", null);
            // Example: with "gunakanapplock" true but "setpassword" empty, no prompt appears.
            if (setaktivasi && prevPassword != null && !prevPassword.equals("")) {
                showPasswordDialog();
            }
        }
        // Set again on resume so that dialogs built from getCurrentActivity() attach to this
        // screen.
        globals.setCurrentActivity(this);

        // Acts only on the package's ".updsts" action with act "alert", a non-null title and
        // message, and both alert flags set.
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(getPackageName() + ".updsts")) {
                    String act = intent.getStringExtra("act");
                    if ("alert".equals(act)) {
                        String judul = intent.getStringExtra("judul");
                        String pesan = intent.getStringExtra("pesan");
                        if (judul != null && pesan != null && alertActive && alertAllowed) {
                            String idTrx = intent.getStringExtra("idtrx");
                            AlertDialog.Builder builder;
                            // The receipt button appears only for a numeric idtrx other than "0"
                            // whose message contains sukses, berhasil or success in any case.
                            // Example: idtrx "125" with "Transaksi SUKSES" gets the button; idtrx
                            // "0" gets only OK.
                            if (idTrx != null && DatabaseHandler.isNumeric(idTrx) && !idTrx.equals("0") &&
                                    (pesan.toLowerCase().contains("sukses") || pesan.toLowerCase().contains("berhasil") || pesan.toLowerCase().contains("success"))) {
                                builder = new AlertDialog.Builder(HapusAkunActivity.this)
                                        .setTitle(judul)
                                        .setMessage(pesan)
                                        .setPositiveButton("OK", (dialog, which) -> dialog.cancel())
                                        .setNegativeButton(HapusAkunActivity.this.getApplicationContext().getString(R.string.cetakstruk), (dialog, which) -> {
                                            Intent strukIntent = new Intent(HapusAkunActivity.this.getApplicationContext(), StrukTransaksi.class);
                                            strukIntent.putExtra("kodedata", idTrx);
                                            startActivity(strukIntent);
                                            dialog.cancel();
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                builder = new AlertDialog.Builder(HapusAkunActivity.this)
                                        .setTitle(judul)
                                        .setMessage(pesan)
                                        .setPositiveButton("OK", (dialog, which) -> dialog.cancel());
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                }
            }
        };

        try {
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. If registration throws, the
            // error is logged and the screen runs without alerts.
            registerReceiver(statusReceiver, new IntentFilter(getPackageName() + ".updsts"), Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Covers a stop not preceded by the unregister in onPause; the null check prevents a
        // double unregister.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }
}
