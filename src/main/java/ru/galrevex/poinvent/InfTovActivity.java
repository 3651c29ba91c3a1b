/*
 * Runs an inventory screen for one document, named by the id_dtt extra. On start it fetches the
 * document's rows by GET and parses each one into fourteen counts in aTovN and six strings in
 * aTovS, then shows one row at a time, the one at index iTek. A row is reached in one of four
 * ways: scanning or typing an ISBN, typing a wildcard pattern on the name or code, stepping
 * forward and back, or picking it in TtnActivity, which returns an id that findId looks up. For
 * the shown row the user enters a fact count in packs and singles. onSave posts the running
 * accepted totals and, once the server answers success, folds them into the row and clears the
 * fact. onBrak posts a defect count the same way, and the options menu filters and sorts the rows
 * into a cached list for TtnActivity.
 */
package ru.galrevex.poinvent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows live in three forms that share one index: aTov, the raw JSON kept for searching, and aTovN
 * and aTovS, the parsed copies that the screen, the saves and the menu read and write.
 */
public class InfTovActivity extends AppCompatActivity {
    public static final String TAG = "InfTovTag";

    /**
     * Menu item ids added in onCreateOptionsMenu; each selects one filter in
     * onOptionsItemSelected, and any other id makes that method return false at once.
     */
    private static final int IDM_O = 101;
    private static final int IDM_P = 102;
    private static final int IDM_N = 103;
    private static final int IDM_F = 104;

    /**
     * Row list for one document, requested by GET with ?id_dtt= appended in onCreate; the answer
     * must hold an array named adttk.
     */
    private static String url_all_tov = "https://inventory.example/dttk_select_k.php";
    /**
     * onSave posts the running accepted totals of one row here as a JSON body, and the answer must
     * carry success equal to 1.
     */
    private static String url_tov_save = "https://inventory.example/dttk_update_k.php";
    /**
     * onBrak posts a row's defect count here, with the same success check.
     */
    private static String url_brak_save = "https://inventory.example/dttk_update_b.php";

    final String LOG_TAG = "myLogs";

    /**
     * Intent action of the ZXing barcode scanner app; scanBar starts it and the result comes back
     * under request code 0.
     */
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    /**
     * Index of the row on the screen, -1 until one is shown; fSayTov, frKolN, fSetColor, onSave,
     * onBrak and fIniKolF all work on the row at this index, and the save answer points it at the
     * saved row for a moment.
     */
    int iTek = -1;
    /**
     * onSave sets these before sending, and its answer handler reads them again when it builds the
     * toast; the plus and minus handlers and frKolF use locals of the same names and leave these
     * alone.
     */
    int nKolup = 0, kolf = 0, kpachf = 0, krossf = 0;

    /**
     * One map serves as the request body for both onSave and onBrak, so each body also carries
     * whatever keys the other put in earlier; only the keys written just before sending are
     * refreshed.
     */
    Map<String, String> map = new HashMap<String, String>();

    /**
     * Built in onCreate from url_all_tov and the id_dtt extra; it stays null when the activity
     * gets no extras.
     */
    String url;
    /**
     * Passed on to TtnActivity as the ttn extra and not read otherwise here.
     */
    String sInfPost;
    /**
     * Last row id returned by TtnActivity under request code 1.
     */
    String sIdTek;
    /**
     * Document id from the launching intent, used in the load URL, the cache key and the extras
     * for TtnActivity and LttnActivity.
     */
    String sIdDtt;
    /**
     * Id of the row last drawn by fSayTov; onSave sends it as id and sends nothing while it is
     * null or empty.
     */
    String sIdDttk;

    /**
     * Raw JSON rows as loaded, searched by findTov on the untrimmed isbn, code and inf fields; it
     * is set even when the array is empty, while aTovN and aTovS are not built then.
     */
    JSONArray aTov;
    /**
     * Scratch object shared by the load loop and the search loops; after a parse failure it still
     * holds the row that failed, which the log message prints.
     */
    JSONObject tJson;

    //0-KPach, 1-KRoss, 2-Kol, 3-KPachP, 4-KRossP, 5-KolP, 6-KPachN, 7-KRossN, 8-KolN, 9-KPachF, 10-KRossF, 11-KolF, 12-PKol, 13-KBrakP
    int[][] aTovN;
    //0-id, 1-inf, 2-nn, 3-code, 4-rem, 5-isbn
    String[][] aTovS;

    TextView tvInf, tvNn, tvCode;
    TextView tvKPach, tvKRoss, tvKol;
    TextView tvKPachP, tvKRossP, tvKolP;
    TextView tvKPachN, tvKRossN, tvKolN;
    /**
     * Fact entry for the shown row: packs in etKPachF, singles in etKRossF; tvKolF shows the total
     * that frKolF derives from them.
     */
    EditText etKPachF, etKRossF;
    TextView tvKolF;
    /**
     * etKolup holds the pack size that turns packs into singles; etIsbn is the search field,
     * fetched again with findViewById by each method that reads it.
     */
    EditText etKolup, etIsbn;
    TextView tvKBrakP;

    // Цвета 16-ых системе
    String colorN = "#FFFFF0";
    /**
     * fSetColor picks among these: colorP when nothing remains, colorE when more was accepted than
     * planned, colorC for a row with defects or one partly accepted, colorN when nothing is
     * accepted, and colorB for a nonzero defect label.
     */
    String colorP = "#03FAD5";
    String colorC = "#FFDE03";
    String colorE = "#FA8790";
    String colorB = "#FFC8C8";
    StringRequest stringRequest;
    /**
     * requestQueueTov carries only the row load so onDestroy can cancel it; queueSave carries the
     * saves.
     */
    RequestQueue requestQueueTov;
    RequestQueue queueSave;

    /**
     * Latest save and defect requests; each send builds a new one, so these only point at the most
     * recent.
     */
    JsonObjectRequest requestJson;
    JsonObjectRequest requestJsonB;

    /**
     * Set to this by onBrak and onOptionsItemSelected; onBrak builds its dialog with it.
     */
    Context context;

    /**
     * Reused for each menu choice: cleared, refilled with the rows that pass the filter, sorted
     * and handed to the cache.
     */
    ArrayList<DataTov> tovs = new ArrayList<>();  // Список для сортировки

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The id_dtt extra is read with toString, so the caller may put it as any type, a number
        // for example.
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            sIdDtt = arguments.get("id_dtt").toString();
            // For example id_dtt 42 gives url_all_tov followed by ?id_dtt=42.
            url = url_all_tov + "?id_dtt=" + sIdDtt;
            sInfPost = arguments.getString("inf_post");
        }

        setContentView(R.layout.activity_inf_tov);

        // This local lookup only serves the key listener; the etIsbn field is filled later by
        // findTov and the other methods that read the search text.
        EditText etIsbn = findViewById(R.id.etIsbn);
        etIsbn.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of Enter runs a search, so one press searches once;
                // findTov(1) continues after the current row, or shows row 0 when the field is
                // empty. Returning true consumes Enter so the default key handling does not run.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    findTov(1);
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    return true;
                }
                return false;
            }
        });

        // The request is only queued here; Volley delivers its answer later on the main thread,
        // after the views below are found, and only then do the rows exist.
        loadTovJSONFromURL(url);

        tvInf = findViewById(R.id.tvInf);
        tvInf.setText("");

        tvCode = findViewById(R.id.tvCode);
        tvCode.setText("");

        tvNn = findViewById(R.id.tvNn);
        tvNn.setText("");

        etKolup = findViewById(R.id.etKolup);
        etKolup.setText("0");
        // A null transformation method shows the text exactly as stored, with no masking.
        etKolup.setTransformationMethod(null);

        tvKol = findViewById(R.id.tvKol);
        tvKol.setText("0");

        tvKPach = findViewById(R.id.tvKPach);
        tvKPach.setText("0");

        tvKRoss = findViewById(R.id.tvKRoss);
        tvKRoss.setText("0");

        tvKolP = findViewById(R.id.tvKolP);
        tvKolP.setText("0");

        tvKPachP = findViewById(R.id.tvKPachP);
        tvKPachP.setText("0");

        tvKRossP = findViewById(R.id.tvKRossP);
        tvKRossP.setText("0");

        tvKolN = findViewById(R.id.tvKolN);
        tvKolN.setText("0");

        tvKPachN = findViewById(R.id.tvKPachN);
        tvKPachN.setText("0");

        tvKRossN = findViewById(R.id.tvKRossN);
        tvKRossN.setText("0");

        // The defect label is blank rather than 0 when there is nothing to show, as fSayTov also
        // keeps it.
        tvKBrakP = findViewById(R.id.tvBrak);
        tvKBrakP.setText("");

        tvKolF = findViewById(R.id.tvKolF);
        tvKolF.setText("0");

        etKPachF = findViewById(R.id.etKPachF);
        etKPachF.setText("0");
        etKPachF.setTransformationMethod(null);

        etKRossF = findViewById(R.id.etKRossF);
        etKRossF.setText("0");
        etKRossF.setTransformationMethod(null);

        // Shared by onSave and onBrak. It is never cancelled, so pending saves still go out.
        queueSave = Volley.newRequestQueue(this);

    } // onCreate

    //Процедура общения с сервером
    private void loadTovJSONFromURL(String url) {

        final ProgressBar progressBar = findViewById(R.id.pbInfTov);
        progressBar.setVisibility(View.VISIBLE);

        stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {

                progressBar.setVisibility(View.INVISIBLE);

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    aTov = jsonObject.getJSONArray("adttk");

                    // An empty array leaves aTovN and aTovS unbuilt, so menu lists stay empty and
                    // the next-row button does nothing.
                    if (aTov.length() > 0) {

                        try {
                            // Fourteen count columns and six string columns per row, indexed as in
                            // the field comments; the whole table is rebuilt on each load.
                            aTovN = new int[aTov.length()][14];
                            aTovS = new String[aTov.length()][6];

                            for (int i = 0; i < aTovN.length; i++) {
                                tJson = aTov.getJSONObject(i);

                                // The server sends numbers as strings, so each is parsed; a value
                                // that is not an integer throws NumberFormatException, which ends
                                // the loop, and the rows from that one on keep 0 in every count
                                // and null in every string.
                                aTovN[i][0] = Integer.parseInt(tJson.getString("kpach"));
                                aTovN[i][1] = Integer.parseInt(tJson.getString("kross"));
                                aTovN[i][2] = Integer.parseInt(tJson.getString("kol"));
                                aTovN[i][3] = Integer.parseInt(tJson.getString("kpachp"));
                                aTovN[i][4] = Integer.parseInt(tJson.getString("krossp"));
                                aTovN[i][5] = Integer.parseInt(tJson.getString("kolp"));
                                // Columns 6 to 8 are what remains to accept, planned minus
                                // accepted; for example kpach 10 and kpachp 4 give 6. frKolN
                                // recomputes them the same way after each save.
                                aTovN[i][6] = aTovN[i][0] - aTovN[i][3];
                                aTovN[i][7] = aTovN[i][1] - aTovN[i][4];
                                aTovN[i][8] = aTovN[i][2] - aTovN[i][5];
                                // Fact columns start at 0 on every load; only fIniKolF fills them.
                                aTovN[i][9] = 0;
                                aTovN[i][10] = 0;
                                aTovN[i][11] = 0;
                                aTovN[i][12] = Integer.parseInt(tJson.getString("kolup"));
                                aTovN[i][13] = Integer.parseInt(tJson.getString("kbrakp"));

                                // Strings are trimmed here, but findTov searches the raw aTov
                                // fields, not these.
                                aTovS[i][0] = tJson.getString("id").trim();
                                aTovS[i][1] = tJson.getString("inf").trim();
                                aTovS[i][2] = tJson.getString("nn").trim();
                                aTovS[i][3] = tJson.getString("code").trim();
                                aTovS[i][4] = tJson.getString("rem").trim();
                                aTovS[i][5] = tJson.getString("isbn").trim();

                            }
                        } catch (NumberFormatException eNum) {
                            Log.d(LOG_TAG, "Ошибка обработки " + tJson.toString());
                        }
                    } //e-if
                } catch (JSONException e) {
                    // A missing adttk array leaves the previous arrays as they were; a missing
                    // field inside a row ends the loop here too, with the rows from that one on
                    // left at their defaults.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d(LOG_TAG, "ErrorListenr");

            }
        });

        // The tag lets onDestroy cancel this load with cancelAll(TAG).
        stringRequest.setTag(TAG);

        // Инициализация и добавление очереди
        requestQueueTov = Volley.newRequestQueue(this);
        // Each load creates its own queue; onDestroy cancels requests tagged TAG in the latest
        // one.
        requestQueueTov.add(stringRequest);

    } // loadTovJSONFromURL

    /**
     * Copies the array's objects in order into a new list; a null array gives an empty list, and a
     * JSONException returns the objects copied before it.
     */
    private ArrayList<JSONObject> getArrayListFromJSONArray(JSONArray jsonArray) {
        ArrayList<JSONObject> aList = new ArrayList<JSONObject>();
        try {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    aList.add(jsonArray.getJSONObject(i));
                }
            }
        } catch (JSONException js) {
            js.printStackTrace();
        }

        return aList;
    }

    //------------------------------------------------------------------
    public String EncodingTovToUTF8(String s) {
        // Reinterprets text whose UTF-8 bytes were read as ISO-8859-1: each char becomes one byte
        // and the bytes are decoded again as UTF-8. For example the two chars U+00D0 and U+00B0
        // become bytes D0 B0, which decode to the Cyrillic letter U+0430. Chars above U+00FF have
        // no byte and turn into '?'. Java requires every platform to support both charsets, so the
        // catch does not fire in practice.
        String strUTF8 = null;
        try {
            byte[] utf8Bytes = s.getBytes("ISO-8859-1");
            strUTF8 = new String(utf8Bytes, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strUTF8;
    } // EncodingTovToUTF8

    //------------------------------------------------------------------
    public void scanBar(View v) {
        try {
            // PRODUCT_MODE asks the scanner for product barcodes such as EAN-13; the result
            // returns to onActivityResult under request code 0.
            Intent intent = new Intent(ACTION_SCAN);
            intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException anfe) {
            // Without a scanner app the user is offered a market search for it.
            showDialog(this, "Сканнер не найден", "Установить сканер с Play Market?", "Да", "Нет").show();
        }
    } // scanBar

    //------------------------------------------------------------------
    private static AlertDialog showDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
        // Builds a yes/no dialog bound to act and shows it before returning it. Yes opens a market
        // search for the ZXing scanner package, ignoring a missing market app; no only closes the
        // dialog.
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://search?q=pname:" + "com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    act.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {

                }
            }
        });
        downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return downloadDialog.show();
    } // showDialog

    //------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 0 is the scanner, 1 is the list opened from the options menu; other codes
        // and cancelled results are ignored.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The scanned code goes into the search field and findTov(0) searches from row 0,
                // so a scan always starts a new search.
                String sIsbn = intent.getStringExtra("SCAN_RESULT").trim();

                etIsbn = findViewById(R.id.etIsbn);
                etIsbn.setText(sIsbn);

                findTov(0);

            }
        } else {
            if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    // The list returns the chosen row id under idtov; findId selects and shows
                    // that row, and an unknown id leaves the screen as it was.
                    sIdTek = intent.getStringExtra("idtov");
                    findId(sIdTek);

                } // resultCode
            } // requestCode
        }
    } // onActivityResult

    // 0 - Сброс и первое число, 1 - следующее, 2 - предыдущее
    private void findTov(int kVid) {

        // iShown keeps the row on the screen so a search that finds nothing can restore it; lIsbn
        // chooses between an exact ISBN compare and a pattern match, and lCode picks the code
        // column over the name.
        boolean lFound = false, lIsbn = true, lCode = false;
        char cFirst;
        int iFrom, iShown = iTek;
        String sIsbn;
        String sFind;

        etIsbn = findViewById(R.id.etIsbn);
        sIsbn = etIsbn.getText().toString().trim();

        // An empty field resets to row 0 and shows it, so iTek stays the row on the screen.
        if (sIsbn.equals("") && aTovN != null) {
            iTek = 0;
            fSayTov();
        } // Если sIsbn == "", то сброс в начало

        // With text typed, aTov must be loaded; the branches below then search it, forward for
        // kVid 0 and 1, backward for kVid 2.
        if ((aTov != null) && (!sIsbn.equals(""))) {

            // Text of only digits and whitespace, at least 13 chars long, counts as a full ISBN
            // and is compared exactly with the trimmed isbn field, inner spaces included; for
            // example 9785000000000 matches only a row whose isbn is that string. Anything else,
            // such as 12 digits or text with a letter, becomes a pattern.
            if ((sIsbn.replaceAll("[\\s\\d]", "").length() <= 0) && (sIsbn.length() >= 13)) {
                // Скорее всего полный ISBN
                sFind = sIsbn;
                lIsbn = true;
            } else {
                // Шаблон (... (.*))
                sIsbn = sIsbn.replace("  ", " ");
                // Lowercased like the columns and quoted, so other characters match as typed;
                // '*' and spaces become wildcards. For example, "x*y" becomes
                // "(.*)\Qx\E(.*)\Qy\E(.*)". The outer (.*) is needed because matches() must
                // cover the whole string.
                sFind = Pattern.quote(sIsbn.toLowerCase()).replace("*", "\\E(.*)\\Q");
                sFind = sFind.replace(" ", "\\E(.*)\\Q");
                sFind = "(.*)" + sFind + "(.*)";
                lIsbn = false;
                // A pattern whose first char is a digit is matched against the code column, any
                // other against inf; for example 12*5 searches codes and book* searches names.
                cFirst = sIsbn.charAt(0);
                lCode = Character.isDigit(cFirst);
            }

            if (lIsbn) {
                // kVid 0 restarts at row 0 with iTek cleared; kVid 1 continues after the current
                // row, which from iTek -1 is row 0.
                if (kVid == 0 || kVid == 1) {

                    if (kVid == 0) {
                        iFrom = 0;
                        iTek = -1;
                    } else {
                        iFrom = iTek + 1;
                    }

                    try {

                        for (int i = iFrom; i < aTov.length(); i++) {
                            tJson = aTov.getJSONObject(i);

                            String s = tJson.getString("isbn");

                            // Each row's isbn is trimmed before it is compared with the trimmed
                            // search text.
                            lFound = s.trim().equals(sIsbn);

                            if (lFound) {
                                iTek = i;
                                break;
                            }
                        }

                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "Ошибка при обработке выражения поиска isbn" + sIsbn);
                        e.printStackTrace();
                    }
                } else {
                    if (kVid == 2) {
                        // Searching backward needs a row before the current one; at row 0 or
                        // before any row nothing is searched and lFound stays false.
                        if (iTek > 0) {
                            try {
                                for (int i = iTek - 1; i >= 0; i--) {
                                    tJson = aTov.getJSONObject(i);

                                    String s = tJson.getString("isbn");
                                    lFound = s.trim().equals(sIsbn);
                                    if (lFound) {
                                        iTek = i;
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                Log.d(LOG_TAG, "Ошибка при обработке выражения поиска isbn" + sIsbn);
                                e.printStackTrace();
                            }
                        } // iTek
                    } // kVid = 2
                }
            } else { // Not isbn
                if (kVid == 0 || kVid == 1) {
                    if (kVid == 0) {
                        iFrom = 0;
                        iTek = -1;
                    } else {
                        iFrom = iTek + 1;
                        if (iFrom < 0) iFrom = 0;
                    }

                    try {
                        for (int i = iFrom; i < aTov.length(); i++) {
                            tJson = aTov.getJSONObject(i);

                            String s;
                            if (lCode) {
                                // Columns are lowercased to meet the lowercased pattern, and the
                                // pattern's leading and trailing (.*) also absorb untrimmed
                                // spaces.
                                s = tJson.getString("code").toLowerCase();
                            } else {
                                s = tJson.getString("inf").toLowerCase();
                            }
                            if (s.matches(sFind)) {
                                lFound = true;
                                iTek = i;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "Ошибка при обработке выражения поиска " + sFind);
                        e.printStackTrace();
                    }
                } else {
                    if ((kVid == 2) && (iTek > 0)) {
                        try {
                            for (int i = iTek - 1; i >= 0; i--) {

                                tJson = aTov.getJSONObject(i);

                                String s;
                                if (lCode) {
                                    s = tJson.getString("code").toLowerCase();
                                } else {
                                    s = tJson.getString("inf").toLowerCase();
                                }
                                if (s.matches(sFind)) {
                                    lFound = true;
                                    iTek = i;
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            Log.d(LOG_TAG, "Ошибка при обработке выражения поиска назад" + sFind);
                            e.printStackTrace();
                        }
                    }
                } // kVid
            } // Not isbn
            // A hit draws the row and recomputes its remaining counts. A miss, including one ended
            // by a JSONException, puts iTek back to the row still on the screen, for example 5
            // after a forward search from row 5 that found nothing.
            if (lFound) {
                fSayTov();
                frKolN();
            } else {
                iTek = iShown;
            }
        }
    } // findTov

    //------------------------------------------------------------------
    // Перекинуть информацию товара на экран
    private void fSayTov() {

        // Draws row iTek in full, so iTek must be a valid index into loaded arrays. The fact
        // fields show the stored columns 9 and 10, not what was typed, so counts typed but not
        // saved are replaced when another row is drawn. onSave learns which id to send from the
        // sIdDttk set here.
        sIdDttk = aTovS[iTek][0];
        tvInf.setText(aTovS[iTek][1]);
        tvNn.setText(aTovS[iTek][2]);
        tvCode.setText(aTovS[iTek][3]);

        tvKPach.setText(Integer.toString(aTovN[iTek][0]));
        tvKRoss.setText(Integer.toString(aTovN[iTek][1]));
        tvKol.setText(Integer.toString(aTovN[iTek][2]));

        tvKPachP.setText(Integer.toString(aTovN[iTek][3]));
        tvKRossP.setText(Integer.toString(aTovN[iTek][4]));
        tvKolP.setText(Integer.toString(aTovN[iTek][5]));

        tvKPachN.setText(Integer.toString(aTovN[iTek][6]));
        tvKRossN.setText(Integer.toString(aTovN[iTek][7]));
        tvKolN.setText(Integer.toString(aTovN[iTek][8]));

        etKPachF.setText(Integer.toString(aTovN[iTek][9]));
        etKRossF.setText(Integer.toString(aTovN[iTek][10]));
        tvKolF.setText(Integer.toString(aTovN[iTek][11]));

        etKolup.setText(Integer.toString(aTovN[iTek][12]));
        // Zero defects shows a blank label rather than 0.
        if (aTovN[iTek][13] == 0) {
            tvKBrakP.setText("");
        } else {
            tvKBrakP.setText(Integer.toString(aTovN[iTek][13]));
        }
        fSetColor();


    } // fSayTov

    /**
     * Takes one pack off the fact count. Text that is not a number counts as 0, and there is no
     * lower bound, so from 0 or an empty field it shows -1; the local kpachf leaves the field of
     * that name alone.
     */
    public void onKPachFM(View v) { // click minus
        int kpachf = 0;
        try {
            kpachf = Integer.parseInt(etKPachF.getText().toString());
        } catch (NumberFormatException eNum) {

        }
        kpachf = kpachf - 1;
        etKPachF.setText(Integer.toString(kpachf));
        frKolF();
    } // onKPachFM

    /**
     * Adds one pack, reading unparseable text as 0, so an empty field becomes 1; frKolF then
     * redraws the total.
     */
    public void onKPachFP(View v) { // click plus
        int kpachf = 0;
        try {
            kpachf = Integer.parseInt(etKPachF.getText().toString());
        } catch (NumberFormatException eNum) {

        }
        kpachf = kpachf + 1;
        etKPachF.setText(Integer.toString(kpachf));
        frKolF();
    } // onKPachFP

    /**
     * Same as onKPachFM for single items in etKRossF; negative counts are allowed here too.
     */
    public void onKRossFM(View v) { // click minus
        int krossf = 0;
        try {
            krossf = Integer.parseInt(etKRossF.getText().toString());
        } catch (NumberFormatException eNum) {

        }
        krossf = krossf - 1;
        etKRossF.setText(Integer.toString(krossf));
        frKolF();
    } // onKRossFM

    /**
     * Adds one single item, with the same parsing as the other three buttons.
     */
    public void onKRossFP(View v) { // click plus
        int krossf = 0;
        try {
            krossf = Integer.parseInt(etKRossF.getText().toString());
        } catch (NumberFormatException eNum) {

        }
        krossf = krossf + 1;
        etKRossF.setText(Integer.toString(krossf));
        frKolF();
    } // onKRossFP

    // Пересчитать полу-факт колво
    private void frKolF() {
        // The total in singles is packs times pack size plus singles; for example 2 packs of 12
        // and 5 singles give 29. Parsing runs singles, packs, then pack size, and the first
        // failure leaves that value and the rest at 0: an empty pack field gives just the singles,
        // and an empty singles field gives 0. Only the label changes; the row's columns stay
        // untouched.
        int kpachf = 0, krossf = 0, kolup = 0, kolf = 0;

        try {
            krossf = Integer.parseInt(etKRossF.getText().toString());
            kpachf = Integer.parseInt(etKPachF.getText().toString());
            kolup = Integer.parseInt(etKolup.getText().toString());
        } catch (NumberFormatException eNum) {

        }
        kolf = kpachf * kolup + krossf;

        tvKolF.setText(Integer.toString(kolf));
        // fSetColor reads only the stored row, so the fact entry does not change the colors;
        // before any row is shown it does nothing.
        fSetColor();
    } // frKolF

    /**
     * Recomputes the remaining columns 6 to 8 of row iTek as planned minus accepted and redraws
     * them with their colors; for example kol 50 with kolp 29 leaves 21. It needs a valid iTek.
     */
    private void frKolN() {
        aTovN[iTek][6] = aTovN[iTek][0] - aTovN[iTek][3];
        aTovN[iTek][7] = aTovN[iTek][1] - aTovN[iTek][4];
        aTovN[iTek][8] = aTovN[iTek][2] - aTovN[iTek][5];

        tvKPachN.setText(Integer.toString(aTovN[iTek][6]));
        tvKRossN.setText(Integer.toString(aTovN[iTek][7]));
        tvKolN.setText(Integer.toString(aTovN[iTek][8]));
        fSetColor();
    } // frKolN

    /**
     * Colors the inf, nn and remaining labels by the state of row iTek, checked in this order: any
     * defects, nothing remaining, more accepted than planned, part accepted, nothing accepted. For
     * example kol 50 and kolp 60 give a remaining -10 and colorE, unless a defect count is set. It
     * does nothing while iTek is negative.
     */
    private void fSetColor() {

        if (iTek >= 0) {
            if (aTovN[iTek][13] > 0) {
                tvNn.setBackgroundColor(Color.parseColor(colorC));
                tvInf.setBackgroundColor(Color.parseColor(colorC));

                tvKPachN.setBackgroundColor(Color.parseColor(colorC));
                tvKRossN.setBackgroundColor(Color.parseColor(colorC));
                tvKolN.setBackgroundColor(Color.parseColor(colorC));

            } else {
                if (aTovN[iTek][8] == 0) {
                    tvNn.setBackgroundColor(Color.parseColor(colorP));
                    tvInf.setBackgroundColor(Color.parseColor(colorP));

                    tvKPachN.setBackgroundColor(Color.parseColor(colorP));
                    tvKRossN.setBackgroundColor(Color.parseColor(colorP));
                    tvKolN.setBackgroundColor(Color.parseColor(colorP));

                } else {
                    if (aTovN[iTek][8] < 0) {

                        tvNn.setBackgroundColor(Color.parseColor(colorE));
                        tvInf.setBackgroundColor(Color.parseColor(colorE));

                        tvKPachN.setBackgroundColor(Color.parseColor(colorE));
                        tvKRossN.setBackgroundColor(Color.parseColor(colorE));
                        tvKolN.setBackgroundColor(Color.parseColor(colorE));

                    } else {

                        // A positive remaining count with something already accepted gets the same
                        // color as a row with defects.
                        if (aTovN[iTek][5] > 0) {
                            tvNn.setBackgroundColor(Color.parseColor(colorC));
                            tvInf.setBackgroundColor(Color.parseColor(colorC));

                            tvKPachN.setBackgroundColor(Color.parseColor(colorC));
                            tvKRossN.setBackgroundColor(Color.parseColor(colorC));
                            tvKolN.setBackgroundColor(Color.parseColor(colorC));

                        } else {
                            tvNn.setBackgroundColor(Color.parseColor(colorN));
                            tvInf.setBackgroundColor(Color.parseColor(colorN));

                            tvKPachN.setBackgroundColor(Color.parseColor(colorN));
                            tvKRossN.setBackgroundColor(Color.parseColor(colorN));
                            tvKolN.setBackgroundColor(Color.parseColor(colorN));

                        }
                    }
                }
            }
            // The defect label is colored on its own, only by whether the count is zero.
            if (aTovN[iTek][13] == 0) {
                tvKBrakP.setBackgroundColor(Color.parseColor(colorN));
            } else {
                tvKBrakP.setBackgroundColor(Color.parseColor(colorB));
            }
        } // iTek >= 0
    } // fSetColor

    /**
     * Adds the fact typed for the shown row to what was accepted before and posts the new totals.
     * For example 2 packs and 5 singles with pack size 12, on a row already at 1, 3 and 15, send
     * kpachp 3, krossp 8 and kolp 44. The row keeps its old totals until the server answers
     * success 1, and only then are the fact fields cleared.
     */
    public void onSave(View v) {
        // Nothing to save until a row is shown.
        if (iTek < 0) {
            return;
        }

        final ProgressBar progressBar = findViewById(R.id.pbInfTov);
        progressBar.setVisibility(View.VISIBLE);

        String skpachp = "", skrossp = "", skolp = "", skolup = "";
        int kpachp, krossp, kolp;

        kpachf = 0;
        krossf = 0;
        kolf = 0;

        // The row saved here. The answer may come after the screen has moved to another row.
        final int iSave = iTek;

        // The row's stored pack size is the fallback if the field holds no number.
        nKolup = aTovN[iTek][12];

        // The pack size is parsed on its own, so an empty field keeps the fallback. Then parse order
        // matters: if kross fails, pach stays 0; if pach fails, kross keeps its value but kolf stays
        // 0, so only the pack total is 0.
        try {
            nKolup = Integer.parseInt(etKolup.getText().toString());
        } catch (NumberFormatException eNum) {
        }
        try {
            krossf = Integer.parseInt(etKRossF.getText().toString());
            kpachf = Integer.parseInt(etKPachF.getText().toString());
            kolf = kpachf * nKolup + krossf;
        } catch (NumberFormatException eNum) {
        }

        // These locals are captured by the answer handler, so it stores exactly the totals that
        // were sent.
        kpachp = kpachf + aTovN[iTek][3];
        krossp = krossf + aTovN[iTek][4];
        kolp = kolf + aTovN[iTek][5];

        skpachp = Integer.toString(kpachp);
        skrossp = Integer.toString(krossp);
        skolp = Integer.toString(kolp);

        skolup = Integer.toString(nKolup);

        map.put("id", sIdDttk);
        map.put("kpachp", skpachp);
        map.put("krossp", skrossp);
        map.put("kolp", skolp);
        map.put("kolup", skolup);

        // Integer.toString never gives an empty string, so in effect only a missing row id stops
        // the send.
        if ((sIdDttk != null && !sIdDttk.equals(""))
                && (skpachp != null && !skpachp.equals(""))
                && (skrossp != null && !skrossp.equals(""))
                && (skolp != null && !skolp.equals(""))) {

            requestJson = new JsonObjectRequest(Request.Method.POST, url_tov_save, new JSONObject(map),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            progressBar.setVisibility(View.INVISIBLE);

                            try {
                                // Any other success value changes nothing but hides the bar; a
                                // missing success field shows the error toast.
                                if (response.getString("success").equals("1")) {
                                    int iShown = iTek;
                                    // frKolN and fSetColor work on iTek, so it points at the saved
                                    // row while the answer is applied.
                                    iTek = iSave;

                                    aTovN[iTek][3] = kpachp;
                                    aTovN[iTek][4] = krossp;
                                    aTovN[iTek][5] = kolp;

                                    // The pack size used in the save becomes the row's stored one,
                                    // which fSayTov and the menu list show.
                                    aTovN[iTek][12] = nKolup;

                                    aTovN[iTek][9] = 0;
                                    aTovN[iTek][10] = 0;
                                    aTovN[iTek][11] = 0;

                                    tvKPachP.setText(Integer.toString(aTovN[iTek][3]));
                                    tvKRossP.setText(Integer.toString(aTovN[iTek][4]));
                                    tvKolP.setText(Integer.toString(aTovN[iTek][5]));

                                    etKPachF.setText("0");
                                    etKRossF.setText("0");
                                    tvKolF.setText("0");

                                    frKolN();
                                    fSetColor();

                                    // The toast shows the pack and single counts held in the
                                    // kpachf and krossf fields when the answer arrives.
                                    String sOk = "Ok:" + Integer.toString(kpachf) + "+" + Integer.toString(krossf);

                                    Toast.makeText(getApplicationContext(), sOk, Toast.LENGTH_SHORT).show();

                                    // Back to the row on the screen, shown again if it is another.
                                    iTek = iShown;
                                    if (iShown != iSave) {
                                        fSayTov();
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                                Log.d(LOG_TAG, "Ошибка при обработке lsuccess");
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // On a network or server error nothing in the row changes, so the fact
                            // stays typed and can be sent again.
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                        }
                    }
            );

            queueSave.add(requestJson);
        }  // пустые строки не входят
    } // onSave

    /**
     * Steps forward from the shown row. The search branch relies on findTov restoring iTek on a
     * miss, so the redraw below then repeats the same row.
     */
    public void onNextTov(View v) {
        // Stays inside the rows, and does nothing before they are loaded. From iTek -1 this steps
        // to row 0.
        if (aTovN != null && iTek < aTovN.length - 1) {
            etIsbn = findViewById(R.id.etIsbn);

            // With an empty search field this steps by index. Otherwise it moves to the next
            // match. The screen then shows iTek whether or not a match was found, once a row is
            // current.
            if (etIsbn.getText().toString().trim().equals("")) {
                iTek += 1;
            } else {
                findTov(1);
            }
            if (iTek >= 0) {
                fSayTov();
            }
        }
    } // onNextTov

    /**
     * Steps back from the shown row, by index or to the previous match of the search text; at row
     * 0 or before any row it does nothing. A backward search that finds nothing leaves iTek on the
     * shown row, which is drawn again.
     */
    public void onPrevTov(View v) {
        if (iTek > 0) {
            etIsbn = findViewById(R.id.etIsbn);
            if (etIsbn.getText().toString().trim().equals("")) {
                iTek -= 1;
            } else {
                findTov(2);
            }

            fSayTov();
        }
    } // onPrevTov

    /**
     * Copies the remaining counts into the fact, so a save right after accepts exactly what is
     * left; for example remaining 6 packs and 2 singles fill the fields with 6 and 2. onSave
     * recomputes the single total from the fields and the pack size rather than using column 11.
     */
    public void fIniKolF(View v) { // Проинициализировать полу-факт количество до колво (колво-колвоп)
        // Nothing to fill until a row is shown.
        if (iTek < 0) {
            return;
        }

        aTovN[iTek][9] = aTovN[iTek][6];
        aTovN[iTek][10] = aTovN[iTek][7];
        aTovN[iTek][11] = aTovN[iTek][8];

        etKPachF.setText(Integer.toString(aTovN[iTek][9]));
        etKRossF.setText(Integer.toString(aTovN[iTek][10]));
        tvKolF.setText(Integer.toString(aTovN[iTek][11]));
    } // fIniKolF

    //------------------------------------------------------------------
    // Количество бракованного
    public void onBrak(View v) {

        // No defects to enter until a row is shown.
        if (iTek < 0) {
            return;
        }

        // The dialog shows the row's name as its message and opens prefilled with the stored
        // defect count, blank for 0.
        context = this;
        String sMessage, sbrakp = "";
        int kbrakp = 0;

        sMessage = aTovS[iTek][1];
        kbrakp = aTovN[iTek][13];

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Количество брака");

        final EditText input = new EditText(this);

        if (kbrakp > 0) {
            sbrakp = Integer.toString(kbrakp);
        }

        alert.setMessage(sMessage);
        input.setText(sbrakp);

        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The id comes from iTek at the moment Ok is pressed. Text that is not a number,
                // an empty field included, is sent as 0, which clears the defects.
                String sbrakp = input.getText().toString();

                map.put("id", aTovS[iTek][0]);

                int kbrakp = 0;

                try {
                    kbrakp = Integer.parseInt(sbrakp);
                } catch (NumberFormatException eNum) {
                    Log.d(LOG_TAG, "Ошибка отбработки " + sbrakp);
                }

                map.put("kbrakp", Integer.toString(kbrakp));
                // The row and count that the answer confirms.
                final int iSave = iTek, kSave = kbrakp;

                requestJsonB = new JsonObjectRequest(Request.Method.POST, url_brak_save, new JSONObject(map),
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                try {
                                    if (response.getString("success").equals("1")) {
                                        // The array and label change only once the server confirms.
                                        aTovN[iSave][13] = kSave;
                                        // The label changes only if the saved row is still shown.
                                        // Colors are not redrawn here and follow the new count the
                                        // next time fSetColor runs for that row.
                                        if (iSave == iTek) {
                                            tvKBrakP.setText(kSave > 0 ? Integer.toString(kSave) : "");
                                        }
                                        String sOk = "Ok";
                                        Toast.makeText(getApplicationContext(), sOk, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                                    Log.d(LOG_TAG, "onSave: Ошибка при обработке");
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

                queueSave.add(requestJsonB);
            }
        });
        // AlertDialog closes on either button, so Cancel needs no action and nothing is sent.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing.
            }
        });
        alert.show();
    } // onBrak

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the pending row load tagged TAG. A stopped screen still gets its rows, so
        // they are there when it returns.
        if (requestQueueTov != null) {
            requestQueueTov.cancelAll(TAG);
        }
    }

    //------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ids are those read back in onOptionsItemSelected.
        menu.add(Menu.NONE, IDM_F, Menu.NONE, "Список");
        menu.add(Menu.NONE, IDM_O, Menu.NONE, "Отклонения");
        menu.add(Menu.NONE, IDM_P, Menu.NONE, "Принято");
        menu.add(Menu.NONE, IDM_N, Menu.NONE, "Не принято");

        // Returning true makes the menu show.
        return true;
    } // onCreateOptionsMenu

    //------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        context = this;
        // An item id not handled below opens no list.
        boolean lo = false, lp = false, ln = false, lf = false;
        // kIV counts the rows put in the list and kIP those of them with nothing left to accept;
        // both go to TtnActivity as iv and ip.
        int id, kIP = 0, kIV = 0;

        Intent intent;

        id = item.getItemId();

        switch (id) {
            case IDM_O: {
                lo = true;
                break;
            }
            case IDM_P: {
                lp = true;
                break;
            }
            case IDM_N: {
                ln = true;
                break;
            }
            case IDM_F: {
                lf = true;
                break;
            }
            default: {
                return false;
            }
        }

        // Очищаем старый список
        tovs.clear();

        // Загружаем новые данные с фильтрацией
        // Before the rows are loaded, or for a document without rows, the list is empty.
        for (int i = 0; aTovN != null && i < aTovN.length; i++) {
            // nKol is planned minus accepted singles, the same value as column 8.
            int nKol = aTovN[i][2] - aTovN[i][5];

            // Deviations take any nonzero remainder, accepted takes a zero remainder, not accepted
            // takes rows with no singles accepted, and the full list takes every row. For example
            // a row planned 50 and accepted 50 appears under accepted and raises kIP, and one
            // planned 0 and accepted 0 appears under both accepted and not accepted.
            if ((lo && nKol > 0 || lo && nKol < 0 || lp && nKol == 0 || ln && aTovN[i][5] == 0) || lf) {

                // Pack size comes from the stored column 12, so an unsaved change in etKolup does
                // not reach the list.
                tovs.add(new DataTov(
                        aTovS[i][0],                                 // id
                        aTovS[i][3],                                 // code
                        aTovS[i][1],                                 // tov
                        aTovS[i][5],                                 // isbn
                        aTovS[i][2],                                 // nn
                        aTovN[i][2],                                 // kol
                        aTovN[i][0],                                 // kpach
                        aTovN[i][1],                                 // kross
                        aTovN[i][12],                                // kolup
                        aTovN[i][5],                                 // kolp
                        aTovN[i][3],                                 // kpachp
                        aTovN[i][4]                                 // krossp
                ));

                kIV += 1;
                if (nKol == 0) {
                    kIP += 1;
                }

            }
        }

        // Сортируем по наименованию
        sortTovsByName(tovs);

        // Сохраняем данные в кеш-файл

        String cacheKey = FileCacheHelper.generateCacheKey(sIdDtt);
        // FileCacheHelper writes the list and only the returned file name travels in the intent; a
        // null name stops here with a toast.
        String fileName = FileCacheHelper.saveToCache(this, cacheKey, tovs);

        if (fileName == null) {
            Toast.makeText(this, "Ошибка подготовки данных", Toast.LENGTH_SHORT).show();
            return false;
        }

        Log.d(LOG_TAG, "Loaded and sorted: " + tovs.size() + " items");

        intent = new Intent(this, TtnActivity.class);
        intent.putExtra("idt", sIdDtt);
        intent.putExtra("ttn", sInfPost);
        intent.putExtra("cache_file", fileName);
        intent.putExtra("ip", kIP);
        intent.putExtra("iv", kIV);
        // Request code 1 brings the chosen row id back through onActivityResult to findId.
        startActivityForResult(intent, 1);

        return false;
    } // onOptionsItemSelected

    /**
     * Sorts in place by name with a Russian collator at primary strength, and a null name sorts as
     * empty. List.sort is stable, so names that compare equal keep their load order.
     */
    private void sortTovsByName(ArrayList<DataTov> tovs) {
        if (tovs == null || tovs.isEmpty()) return;

        // Collator для сортировки по правилам русского языка
        Collator collator = Collator.getInstance(Locale.forLanguageTag("ru"));
        collator.setStrength(Collator.PRIMARY); // Игнорируем регистр и диакритические знаки

        tovs.sort((t1, t2) -> collator.compare(
                Objects.toString(t1.getInf(), ""),
                Objects.toString(t2.getInf(), "")
        ));
    }

    //------------------------------------------------------------------
    private void findId(String cId) {

        // Linear search of the trimmed id column for an exact match. The first hit becomes iTek
        // and is drawn with fresh remaining counts, and no hit leaves iTek and the screen
        // unchanged. aTovS must be loaded.
        boolean lFound = false;

        for (int i = 0; i < aTovS.length; i++) {

            lFound = aTovS[i][0].equals(cId);

            if (lFound) {
                iTek = i;
                break;
            }
        }
        if (lFound) {
            fSayTov();
            frKolN();
        }
    } // findId

    //------------------------------------------------------------------
    // Показать информацию по товару
    public void onTovInf(View v) {

        Intent intent;

        // Opens LttnActivity for the shown row with the document id, the row's isbn and its name;
        // before any row is shown it does nothing.
        if (iTek >= 0) {
            intent = new Intent(this, LttnActivity.class);
            intent.putExtra("id_dtt", sIdDtt);
            intent.putExtra("isbn", aTovS[iTek][5]);
            intent.putExtra("tov", aTovS[iTek][1]);
            startActivity(intent);

        }
    } // onTovInf
}
