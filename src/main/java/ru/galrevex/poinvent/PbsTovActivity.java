/*
 * Lets a user work through the rows of one document fetched from a server. The GET response is
 * parsed into two parallel arrays: aTovNPn holds thirteen integer columns per row and aTovSPn six
 * trimmed strings, while the raw JSON array aTovPn is kept for searching. A row becomes current
 * through a typed or scanned code, a wildcard text search, the Next and Prev buttons, or an id
 * returned from TtnActivity, and the index iTek is the state that search, display, the count
 * buttons and save all share. The count fields add up to a total that onSavePn adds to the
 * accepted columns and posts as JSON; only a success value of "1" writes the new totals into the
 * arrays. The options menu either posts a clear for the whole document or filters rows into a
 * cached list handed to TtnActivity with request code 1, and until the load answers the arrays are
 * null and iTek is -1.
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
import android.view.Gravity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbsTovActivity extends AppCompatActivity {
    /**
     * GET endpoint; onCreate appends ?id_pbs=<id>, and the response must be an object holding a
     * JSON array under the key apbss, one object per row.
     */
    private static String url_all_tov = "https://inventory.example/pbs_select.php";
    /**
     * POST endpoint for one row; the body carries id, kpachp, krossp, kolp and kolup, each as a
     * string, and the reply must carry success.
     */
    private static String url_tov_save = "https://inventory.example/pbs_update.php";
    /**
     * POST endpoint that resets the whole document; the body carries only id_dts.
     */
    private static String url_pbs_clear = "https://inventory.example/pbs_clear.php";
    /**
     * Set on the load request so onDestroy can cancel it with cancelAll(TAG).
     */
    public static final String TAG = "PbsTovTag";

    TextView tvTop;
    /**
     * Set only when the launching intent has extras; otherwise it is still null when the load
     * starts.
     */
    String url;
    /**
     * sIdPbs comes from the extra id_pbs and is sent as id_dts on clear and as idt to TtnActivity;
     * sInfPbs is shown in tvTop and passed on as ttn.
     */
    String sIdPbs, sInfPbs;

    TextView tvPnInf, tvPnKodtov, tvPnNn, tvPnKol, tvPnKolP, tvPnKolN, tvPnKolF;
    TextView tvPnKPach, tvPnKRoss, tvPnKPachP, tvPnKRossP, tvPnKPachN, tvPnKRossN;
    EditText etPnKPachF, etPnKRossF, etPnKolup, etPnIsbn;

    /**
     * Columns per row: 0 kpach, 1 kross, 2 kol and 3 kpachp, 4 krossp, 5 kolp as loaded; 6, 7, 8
     * are the differences 0-3, 1-4, 2-5; 9, 10, 11 are fill values that start at 0; 12 is kolup.
     * Row i here matches row i of aTovSPn and aTovPn.
     */
    int[][] aTovNPn;
    /**
     * Columns per row: 0 id, 1 inf, 2 nn, 3 kodtov, 4 kodtp, 5 isbn.
     */
    String[][] aTovSPn;
    /**
     * The search reads its fields from this array, not from aTovSPn, and checks it for null to
     * tell whether the load has answered.
     */
    JSONArray aTovPn;
    final String LOG_TAG = "myLogs";
    /**
     * iTek is the current row, -1 while none is chosen. nKolup is written by onSavePn and read
     * again inside its response handler, so it holds the value of the latest save at the time the
     * answer arrives.
     */
    int iTek = -1, nKolup = 0;
    /**
     * Filled by onSavePn; the success toast reads kpachf and krossf when the answer arrives, not
     * when the request was sent.
     */
    int kolf = 0, kpachf = 0, krossf = 0;
    StringRequest stringRequestPn;
    RequestQueue requestQueueTovPn;

    //Передача изменений
    Map<String, String> mapPn = new HashMap<String, String>();
    JsonObjectRequest requestJsonPn;
    /**
     * Both queues are made in onCreate: saves go through queueSavePn and the clear request through
     * queueSave.
     */
    RequestQueue queueSavePn, queueSave;
    /**
     * Scratch object for the row being parsed or searched; the parse error log prints it to show
     * which row failed.
     */
    JSONObject tJson;
    /**
     * fSetColorPn picks one of these: colorP when kol minus kolp is 0, colorE when it is below 0,
     * colorC when it is above 0 and some kolp is already accepted, and colorN otherwise.
     */
    String colorN = "#FFFFF0", colorP = "#03FAD5", colorC = "#FFDE03", colorE = "#FA8790";
    JsonObjectRequest requestJson;
    /**
     * Item ids that onCreateOptionsMenu adds and onOptionsItemSelected switches on.
     */
    private static final int IDM_N = 404, IDM_P = 403, IDM_O = 402, IDM_F = 405, IDM_CLEAR = 401;
    /**
     * Body of the clear request; it holds only id_dts.
     */
    Map<String, String> map = new HashMap<String, String>();
    /**
     * Rebuilt from scratch each time a list item of the options menu is chosen.
     */
    ArrayList<DataTov> tovs = new ArrayList<DataTov>();
    Context context;
    /**
     * The intent action scanBarPn starts. When no activity handles it, the
     * ActivityNotFoundException leads to the install dialog.
     */
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    /**
     * Id of the row on screen, set by fSayTovPn and sent as id on save.
     */
    String sIdTov;
    /**
     * Row id returned by TtnActivity under the key idtov.
     */
    String sIdTek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            // Each extra is turned into text with toString, and url is built from the id.
            sIdPbs = arguments.get("id_pbs").toString();
            sInfPbs = arguments.get("inf_pbs").toString();
            url = url_all_tov + "?id_pbs=" + sIdPbs;
        }

        setContentView(R.layout.activity_pbs_tov);

// Поиск по Enter в поле ввода
        final EditText etPnIsbn = findViewById(R.id.etPnIsbn);
        etPnIsbn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter runs a search, so one press runs one forward search
                // (findTovPn(1)). With no current row iTek is -1, so that search starts at row 0.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    findTovPn(1);
                    // The keyboard is hidden only when some view has focus.
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    return true;
                }
                return false;
            }
        });

        // The load starts before the views are looked up. Volley delivers the answer after
        // onCreate returns, and the handler touches only the arrays and the progress bar.
        loadTovJSONFromURLPn(url);

        tvTop = findViewById(R.id.tvTop);
        tvTop.setText(sInfPbs);
// Пн
        tvPnInf = findViewById(R.id.tvPnInf);
        tvPnInf.setText("");
        tvPnKodtov = findViewById(R.id.tvPnKodtov);
        tvPnKodtov.setText("");
        tvPnNn = findViewById(R.id.tvPnNn);
        tvPnNn.setText("");

        etPnKolup = findViewById(R.id.etPnKolup);
        etPnKolup.setText("0");
        // Removing the transformation method makes the digits show as typed; the same is done for
        // the two other entry fields below.
        etPnKolup.setTransformationMethod(null);
        tvPnKol = findViewById(R.id.tvPnKol);
        tvPnKol.setText("0");
        tvPnKPach = findViewById(R.id.tvPnKPach);
        tvPnKPach.setText("0");
        tvPnKRoss = findViewById(R.id.tvPnKRoss);
        tvPnKRoss.setText("0");

        tvPnKolP = findViewById(R.id.tvPnKolP);
        tvPnKolP.setText("0");
        tvPnKPachP = findViewById(R.id.tvPnKPachP);
        tvPnKPachP.setText("0");
        tvPnKRossP = findViewById(R.id.tvPnKRossP);
        tvPnKRossP.setText("0");

        tvPnKolN = findViewById(R.id.tvPnKolN);
        tvPnKolN.setText("0");
        tvPnKPachN = findViewById(R.id.tvPnKPachN);
        tvPnKPachN.setText("0");
        tvPnKRossN = findViewById(R.id.tvPnKRossN);
        tvPnKRossN.setText("0");

        tvPnKolF = findViewById(R.id.tvPnKolF);
        tvPnKolF.setText("0");
        etPnKPachF = findViewById(R.id.etPnKPachF);
        etPnKPachF.setText("0");
        etPnKPachF.setTransformationMethod(null);
        etPnKRossF = findViewById(R.id.etPnKRossF);
        etPnKRossF.setText("0");
        etPnKRossF.setTransformationMethod(null);


        // Separate queues for saves and for clearing, both kept for the life of the screen.
        queueSavePn = Volley.newRequestQueue(this);
        queueSave = Volley.newRequestQueue(this);
    }

    /**
     * Shows the progress bar, sends a GET to url and parses the answer into aTovNPn, aTovSPn and
     * aTovPn. A new request queue is made on every call.
     */
    private void loadTovJSONFromURLPn(String url) {

        //инициализация процесса
        final ProgressBar pb = findViewById(R.id.pbPbsTov);
        pb.setVisibility(View.VISIBLE);

        stringRequestPn = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // конец процеса загрузки
                pb.setVisibility(View.INVISIBLE);
                try {
                    JSONObject obj = new JSONObject(response);
                    // A missing apbss key throws JSONException, which is caught below; aTovPn and
                    // the parsed arrays then stay as they were.
                    aTovPn = obj.getJSONArray("apbss");
                    if (aTovPn.length() > 0) {
                        try {
                            // Both arrays are sized to the row count before parsing, so an empty
                            // apbss leaves them null and the search finds nothing.
                            aTovNPn = new int[aTovPn.length()][13];
                            aTovSPn = new String[aTovPn.length()][6];
                            for (int i = 0; i < aTovNPn.length; i++) {
                                tJson = aTovPn.getJSONObject(i);
                                // Numbers arrive as strings. A non-numeric value throws
                                // NumberFormatException, which is caught outside the loop, so
                                // parsing stops there and later rows keep 0 and null strings.
                                aTovNPn[i][0] = Integer.parseInt(tJson.getString("kpach"));
                                aTovNPn[i][1] = Integer.parseInt(tJson.getString("kross"));
                                aTovNPn[i][2] = Integer.parseInt(tJson.getString("kol"));
                                aTovNPn[i][3] = Integer.parseInt(tJson.getString("kpachp"));
                                aTovNPn[i][4] = Integer.parseInt(tJson.getString("krossp"));
                                aTovNPn[i][5] = Integer.parseInt(tJson.getString("kolp"));
                                // For example, kpach 5 with kpachp 2 gives 3, and kol 10 with kolp
                                // 12 gives -2.
                                aTovNPn[i][6] = aTovNPn[i][0] - aTovNPn[i][3];
                                aTovNPn[i][7] = aTovNPn[i][1] - aTovNPn[i][4];
                                aTovNPn[i][8] = aTovNPn[i][2] - aTovNPn[i][5];
                                aTovNPn[i][9] = 0;
                                aTovNPn[i][10] = 0;
                                aTovNPn[i][11] = 0;
                                aTovNPn[i][12] = Integer.parseInt(tJson.getString("kolup"));
                                // Values are trimmed, so findId and fSayTovPn see the text without
                                // outer spaces.
                                aTovSPn[i][0] = tJson.getString("id").trim();
                                aTovSPn[i][1] = tJson.getString("inf").trim();
                                aTovSPn[i][2] = tJson.getString("nn").trim();
                                aTovSPn[i][3] = tJson.getString("kodtov").trim();
                                aTovSPn[i][4] = tJson.getString("kodtp").trim();
                                aTovSPn[i][5] = tJson.getString("isbn").trim();
                            }
                        } catch (NumberFormatException nfe) {
                            Log.d(LOG_TAG, "Ошибка обработки " + tJson.toString());

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error only shows a toast and a log line; the arrays keep
                // their earlier state.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d(LOG_TAG, "ErrorListener:" + error.getMessage());
            }
        });
        stringRequestPn.setTag(TAG);
        // cancelAll(TAG) in onDestroy works on this queue.
        requestQueueTovPn = Volley.newRequestQueue(this);
        requestQueueTovPn.add(stringRequestPn);
    }

// Код к распознаванию штрих-кодов
// поиск и сканнер
    public void scanBarPn(View v) {
        try {
            //start the scanning activity from the com.google.zxing.client.android.SCAN intent
            Intent intent = new Intent(ACTION_SCAN);
            intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException anfe) {
            //on catch, show the download dialog
            showDialog(this, "Сканнер не найден", "Установить сканер с Play Market?", "Да", "Нет").show();
        }
    }

    /**
     * Builds and shows the scanner install dialog. Yes opens a market search for the scanner
     * package, and an error starting it is ignored; No only closes the dialog. The dialog returned
     * has already been shown.
     */
    private static AlertDialog showDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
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
    }

    //on ActivityResult method
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                contents = contents.trim();
                etPnIsbn = findViewById(R.id.etPnIsbn);
                etPnIsbn.setText(contents);
                findTovPn(0);
            }
        } else {
            if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    sIdTek = intent.getStringExtra("idtov");
                    findId(sIdTek);
                }
            }
        }
    }

    /**
     * Runs either an exact code search or a pattern search over aTovPn, moving iTek to the first
     * match in the chosen direction. On a match the row is shown and its differences are
     * recomputed; otherwise a toast reports that nothing was found.
     */
    private void findTovPn(int kVid) {
// 0 - ищем все
// 1 - ищем дальше
// 2 - ищем назад
        boolean lFound = false, lIsbn = true, lKodtp = false;
        String isbnr;
        etPnIsbn = findViewById(R.id.etPnIsbn);
        String isbn = etPnIsbn.getText().toString().trim();
        if (isbn.equals("") && aTovNPn != null) {
            // With an empty field no search runs. iTek is set to 0 and that row is shown, so the
            // Next/Prev buttons step from the first row and Save goes to the row on the screen.
            iTek=0;
            fSayTovPn();
        }
        if ((aTovPn != null) && (!isbn.equals(""))) {
            // sQ keeps what is left after removing whitespace and digits. A pattern search runs if
            // anything is left or the input is shorter than 5 characters, so "1234" and "abc" are
            // patterns while "4600123" is an exact code.
            String sQ = isbn.replaceAll("[\\s\\d]", "");
            if ((sQ.length() > 0) || (isbn.length() < 5)) {
                // Each pair of spaces is replaced once, so three spaces still leave two; every
                // space left becomes a wildcard.
                isbn = isbn.replace("  ", " ");
                // The text is quoted, so other characters match as typed; '*' and spaces become
                // wildcards, and the result is wrapped in "(.*)". For example, "x*y" becomes
                // "(.*)\Qx\E(.*)\Qy\E(.*)".
                isbnr = Pattern.quote(isbn.toLowerCase()).replace("*", "\\E(.*)\\Q");
                isbnr = isbnr.replace(" ", "\\E(.*)\\Q");
                isbnr = "(.*)" + isbnr + "(.*)";
                lIsbn = false;
                // A leading digit makes the pattern match kodtp, otherwise inf. Both sides are
                // lowercased, so case does not matter: "12*" searches kodtp and "Tea 2" searches
                // inf.
                char cFirst = isbn.charAt(0);
                lKodtp = Character.isDigit(cFirst);
            } else {
                isbnr = isbn;
            }
            if (lIsbn) {
                // Mode 0 starts at row 0 and sets iTek to -1, so a miss leaves no current row.
                // Mode 1 starts after the current row.
                if ((kVid == 0) || (kVid == 1)) {
                    int iFrom;
                    if (kVid == 0) {
                        iFrom = 0;
                        iTek = -1;
                    } else {
                        iFrom = iTek + 1;
                    }
                    try {
                        for (int i = iFrom; i < aTovPn.length(); i++) {
                            tJson = aTovPn.getJSONObject(i);
                            // Six characters or fewer compare kodtov, longer input compares isbn:
                            // "12345" against kodtov, "4600123456789" against isbn.
                            if (isbn.length() <= 6) {
                                lFound = tJson.getString("kodtov").trim().equals(isbn);
                            } else {
                                lFound = tJson.getString("isbn").trim().equals(isbn);
                            }
                            if (lFound) {
                                iTek = i;
                                break;
                            }
                        }
                        // If neither kodtov nor isbn matched, a second pass from the same start
                        // row compares kodtp.
                        if (!lFound) {
                            for (int i = iFrom; i < aTovPn.length(); i++) {
                                tJson = aTovPn.getJSONObject(i);
                                lFound = tJson.getString("kodtp").trim().equals(isbn);
                                if (lFound) {
                                    iTek = i;
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "Ошибка при обработке выражения поиска isbn" + isbn);
                        e.printStackTrace();
                    }
                } else if (kVid == 2) {
                    try {
                        // Going back needs a row before the current one. At row 0 or with no row,
                        // nothing is searched and the miss toast is shown.
                        if (iTek > 0) {
                            for (int i = iTek - 1; i >= 0; i--) {
                                tJson = aTovPn.getJSONObject(i);
                                // The backward exact search compares only kodtov or isbn, with no
                                // kodtp pass.
                                if (isbn.length() <= 6) {
                                    lFound = tJson.getString("kodtov").trim().equals(isbn);
                                } else {
                                    lFound = tJson.getString("isbn").trim().equals(isbn);
                                }
                                if (lFound) {
                                    iTek = i;
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "Ошибка при обработке выражения поиска isbn" + isbn);
                        e.printStackTrace();
                    }
                }
            } else {
                if ((kVid == 0) || (kVid == 1)) {
                    int iFrom;
                    if (kVid == 0) {
                        iFrom = 0;
                        iTek = -1;
                    } else {
                        iFrom = iTek + 1;
                        if (iFrom < 0) {
                            iFrom = 0;
                        }
                    }
                    try {
                        for (int i = iFrom; i < aTovPn.length(); i++) {
                            tJson = aTovPn.getJSONObject(i);
                            String s;
                            if (lKodtp) {
                                s = tJson.getString("kodtp").toLowerCase();
                            } else {
                                s = tJson.getString("inf").toLowerCase();
                            }
                            // matches tests the whole string, and the (.*) around the pattern
                            // turns that into a substring test.
                            if (s.matches(isbnr)) {
                                lFound = true;
                                iTek = i;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "Ошибка при обработке выражения поиска " + isbnr);
                        e.printStackTrace();
                    }
                } else if (kVid == 2) {
                    try {
                        if (iTek > 0) {
                            for (int i = iTek - 1; i >= 0; i--) {
                                tJson = aTovPn.getJSONObject(i);
                                String s;
                                if (lKodtp) {
                                    s = tJson.getString("kodtp").toLowerCase();
                                } else {
                                    s = tJson.getString("inf").toLowerCase();
                                }
                                if (s.matches(isbnr)) {
                                    lFound = true;
                                    iTek = i;
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "Ошибка при обработке выражения поиска назад" + isbnr);
                        e.printStackTrace();
                    }
                }
            }
            // After a miss in mode 0, iTek is -1, so onSavePn and fIniKolFPn do nothing even
            // though the earlier row's values stay on screen.
            if (lFound) {
                fSayTovPn();
                frKolNPn();
            } else {
                Toast.makeText(getApplicationContext(), "Товар не найден", Toast.LENGTH_SHORT).show();
            }
            Log.d(LOG_TAG, "iTek=" + Integer.toString(iTek));
        }
    }

    /**
     * Copies row iTek of both arrays into the views and sets sIdTov, then recolours. Does nothing
     * while iTek is -1.
     */
    private void fSayTovPn() {
        if (iTek >= 0) {
            sIdTov = aTovSPn[iTek][0];
            tvPnInf.setText(aTovSPn[iTek][1]);
            tvPnNn.setText(aTovSPn[iTek][2]);
            // A row with an empty kodtov shows its kodtp instead.
            if (aTovSPn[iTek][3].equals("")) {
                tvPnKodtov.setText(aTovSPn[iTek][4]);
            } else {
                tvPnKodtov.setText(aTovSPn[iTek][3]);
            }

            tvPnKPach.setText(Integer.toString(aTovNPn[iTek][0]));
            tvPnKRoss.setText(Integer.toString(aTovNPn[iTek][1]));
            tvPnKol.setText(Integer.toString(aTovNPn[iTek][2]));

            tvPnKPachP.setText(Integer.toString(aTovNPn[iTek][3]));
            tvPnKRossP.setText(Integer.toString(aTovNPn[iTek][4]));
            tvPnKolP.setText(Integer.toString(aTovNPn[iTek][5]));

            tvPnKPachN.setText(Integer.toString(aTovNPn[iTek][6]));
            tvPnKRossN.setText(Integer.toString(aTovNPn[iTek][7]));
            tvPnKolN.setText(Integer.toString(aTovNPn[iTek][8]));

            // The two entry fields show fill columns 9 and 10, and tvPnKolF shows column 11 as
            // stored; the total is not recomputed here.
            etPnKPachF.setText(Integer.toString(aTovNPn[iTek][9]));
            etPnKRossF.setText(Integer.toString(aTovNPn[iTek][10]));
            tvPnKolF.setText(Integer.toString(aTovNPn[iTek][11]));

            etPnKolup.setText(Integer.toString(aTovNPn[iTek][12]));
            fSetColorPn();
        }
    }

    /**
     * Each of the four count buttons reads its field (blank or non-numeric counts as 0), moves it
     * by one and recomputes the total through frKolFPn. There is no lower bound, so 0 minus one
     * gives -1.
     */
    public void onKPachFMPn(View v) {
        int kpachf = 0;
        try {
            kpachf = Integer.parseInt(etPnKPachF.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        kpachf--;
        etPnKPachF.setText(Integer.toString(kpachf));
        frKolFPn();
    }

    public void onKPachFPPn(View v) {
        int kpachf = 0;
        try {
            kpachf = Integer.parseInt(etPnKPachF.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        kpachf++;
        etPnKPachF.setText(Integer.toString(kpachf));
        frKolFPn();
    }

    /**
     * Same steps as the kpach buttons, applied to the kross field.
     */
    public void onKRossFMPn(View v) {
        int krossf = 0;
        try {
            krossf = Integer.parseInt(etPnKRossF.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        krossf--;
        etPnKRossF.setText(Integer.toString(krossf));
        frKolFPn();
    }

    public void onKRossFPPn(View v) {
        int krossf = 0;
        try {
            krossf = Integer.parseInt(etPnKRossF.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        krossf++;
        etPnKRossF.setText(Integer.toString(krossf));
        frKolFPn();
    }

    /**
     * Shows kpach times kolup plus kross in tvPnKolF; for example 2, 10 and 3 give 23. The fields
     * are parsed kross, then kpach, then kolup, and one that fails leaves the later ones at 0.
     * Neither column 11 nor column 8 changes, so the colour stays as it was.
     */
    private void frKolFPn() {
        int krossf = 0, kpachf = 0, kolup = 0;
        try {
            krossf = Integer.parseInt(etPnKRossF.getText().toString());
            kpachf = Integer.parseInt(etPnKPachF.getText().toString());
            kolup = Integer.parseInt(etPnKolup.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        krossf = kpachf * kolup + krossf;
        tvPnKolF.setText(Integer.toString(krossf));
        fSetColorPn();
    }

    /**
     * Recomputes the three differences of row iTek from the stored and accepted columns and shows
     * them. iTek must be a valid row, so callers use it only after a match.
     */
    private void frKolNPn() {
        aTovNPn[iTek][6] = aTovNPn[iTek][0] - aTovNPn[iTek][3];
        aTovNPn[iTek][7] = aTovNPn[iTek][1] - aTovNPn[iTek][4];
        aTovNPn[iTek][8] = aTovNPn[iTek][2] - aTovNPn[iTek][5];

        tvPnKPachN.setText(Integer.toString(aTovNPn[iTek][6]));
        tvPnKRossN.setText(Integer.toString(aTovNPn[iTek][7]));
        tvPnKolN.setText(Integer.toString(aTovNPn[iTek][8]));
        fSetColorPn();
    }

    /**
     * Colours the name, nn and difference views of the current row from column 8 and column 5.
     * With kol 10: kolp 0 gives colorN, 4 gives colorC, 10 gives colorP and 12 gives colorE.
     */
    private void fSetColorPn() {
        if (iTek >= 0) {
            if (aTovNPn[iTek][8] == 0) {
                tvPnNn.setBackgroundColor(Color.parseColor(colorP));
                tvPnInf.setBackgroundColor(Color.parseColor(colorP));
                tvPnKPachN.setBackgroundColor(Color.parseColor(colorP));
                tvPnKRossN.setBackgroundColor(Color.parseColor(colorP));
                tvPnKolN.setBackgroundColor(Color.parseColor(colorP));
            } else {
                if (aTovNPn[iTek][8] < 0) {
                    tvPnNn.setBackgroundColor(Color.parseColor(colorE));
                    tvPnInf.setBackgroundColor(Color.parseColor(colorE));
                    tvPnKPachN.setBackgroundColor(Color.parseColor(colorE));
                    tvPnKRossN.setBackgroundColor(Color.parseColor(colorE));
                    tvPnKolN.setBackgroundColor(Color.parseColor(colorE));
                } else {
                    if (aTovNPn[iTek][5] > 0) {
                        tvPnNn.setBackgroundColor(Color.parseColor(colorC));
                        tvPnInf.setBackgroundColor(Color.parseColor(colorC));
                        tvPnKPachN.setBackgroundColor(Color.parseColor(colorC));
                        tvPnKRossN.setBackgroundColor(Color.parseColor(colorC));
                        tvPnKolN.setBackgroundColor(Color.parseColor(colorC));
                    } else {
                        tvPnNn.setBackgroundColor(Color.parseColor(colorN));
                        tvPnInf.setBackgroundColor(Color.parseColor(colorN));
                        tvPnKPachN.setBackgroundColor(Color.parseColor(colorN));
                        tvPnKRossN.setBackgroundColor(Color.parseColor(colorN));
                        tvPnKolN.setBackgroundColor(Color.parseColor(colorN));
                    }
                }
            }
        }
    }

    public void onSavePn(View v) {
        // Nothing to save until a row is shown.
        if (iTek < 0) {
            return;
        }

        //инициализация процесса
        final ProgressBar pb = findViewById(R.id.pbPbsTov);
        pb.setVisibility(View.VISIBLE);

        this.kolf = 0;
        this.kpachf = 0;
        this.krossf = 0;
        // Starts from the stored kolup, so the value sent stays as it was when the field is not a
        // number.
        nKolup = aTovNPn[iTek][12];
        // The row saved here. The answer may come after the screen has moved to another row.
        final int iSave = iTek;

        // The pack size is parsed on its own, so an empty field keeps the stored one. The other
        // fields are parsed in order. If one fails, the later ones keep their earlier values, so
        // kolf is nonzero only when both parse. For example, 3 packs, kolup 12 and 5 loose give
        // kolf 41. With kolp 4 already accepted, kolp 45 is sent.
        try {
            nKolup = Integer.parseInt(etPnKolup.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        try {
            this.krossf = Integer.parseInt(etPnKRossF.getText().toString());
            this.kpachf = Integer.parseInt(etPnKPachF.getText().toString());
            this.kolf = this.kpachf * nKolup + this.krossf;
        } catch (NumberFormatException nfe) {
        }

        // The entered counts are added to the accepted ones: with kpachp 2 stored and 3 entered, 5
        // is sent.
        final int kpachp = this.kpachf + aTovNPn[iTek][3];
        final int krossp = this.krossf + aTovNPn[iTek][4];
        final int kolp = this.kolf + aTovNPn[iTek][5];

        // Integer.toString never gives null or an empty string, so of the checks below only the
        // one on sIdTov can stop the request.
        String skpachp = Integer.toString(kpachp);
        String skrossp = Integer.toString(krossp);
        String skolp = Integer.toString(kolp);
        String skolup = Integer.toString(nKolup);

        // The same map is reused on every save; each key is overwritten.
        mapPn.put("id", sIdTov);
        mapPn.put("kpachp", skpachp);
        mapPn.put("krossp", skrossp);
        mapPn.put("kolp", skolp);
        mapPn.put("kolup", skolup);

        if ((sIdTov != null) && (!sIdTov.equals(""))
                && (skpachp != null) && (!skpachp.equals(""))
                && (skrossp != null) && (!skrossp.equals(""))
                && (skolp != null) && (!skolp.equals(""))) {
            requestJsonPn = new JsonObjectRequest(Request.Method.POST,
                    url_tov_save,
                    new JSONObject(mapPn),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            //конец процесса загрузки
                            pb.setVisibility(View.INVISIBLE);
                            try {
                                // Only "1" applies the save. Any other value changes nothing but
                                // the progress bar, and a missing key throws JSONException, which
                                // leads to the error toast.
                                if (response.getString("success").equals("1")) {
                                    // frKolNPn and fSetColorPn work on iTek, so it points at the
                                    // saved row while they run.
                                    int iShown = iTek;
                                    iTek = iSave;
                                    aTovNPn[iTek][3] = kpachp;
                                    aTovNPn[iTek][4] = krossp;
                                    aTovNPn[iTek][5] = kolp;
                                    // nKolup is read here when the answer arrives, so it holds the
                                    // value from the latest call to onSavePn.
                                    aTovNPn[iTek][12] = nKolup;
                                    aTovNPn[iTek][9] = 0;
                                    aTovNPn[iTek][10] = 0;
                                    aTovNPn[iTek][11] = 0;
                                    tvPnKPachP.setText(Integer.toString(aTovNPn[iTek][3]));
                                    tvPnKRossP.setText(Integer.toString(aTovNPn[iTek][4]));
                                    tvPnKolP.setText(Integer.toString(aTovNPn[iTek][5]));
                                    // Entries are reset only after a success; a failure leaves
                                    // them in place for another try.
                                    etPnKPachF.setText("0");
                                    etPnKRossF.setText("0");
                                    tvPnKolF.setText("0");
                                    frKolNPn();
                                    fSetColorPn();
                                    String sOk = "Ok:" + Integer.toString(kpachf) + "+" + Integer.toString(krossf);
                                    Toast.makeText(getApplicationContext(), sOk, Toast.LENGTH_SHORT).show();
                                    // Back to the row on the screen, shown again if it is another.
                                    iTek = iShown;
                                    if (iShown != iSave) {
                                        fSayTovPn();
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Nothing local changes on an error, so trying again sends the same totals.
                    pb.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                }
            });
            queueSavePn.add(requestJsonPn);
        }
    }

    /**
     * With a blank search field the next row is shown, so from iTek -1 the first row appears.
     * Otherwise the next match after the current row is found. Nothing happens on the last row or
     * before the load.
     */
    public void onNextTovPn(View v) {
        if (aTovNPn != null && iTek < aTovNPn.length - 1) {
            etPnIsbn = findViewById(R.id.etPnIsbn);
            if (etPnIsbn.getText().toString().trim().equals("")) {
                iTek++;
            } else {
                findTovPn(1);
            }
            fSayTovPn();
        }
    }

    /**
     * Needs a row before the current one; otherwise nothing happens. A blank field steps back one
     * row, otherwise the previous match is searched.
     */
    public void onPrevTovPn(View v) {
        if (iTek > 0) {
            etPnIsbn = findViewById(R.id.etPnIsbn);
            if (etPnIsbn.getText().toString().trim().equals("")) {
                iTek--;
            } else {
                findTovPn(2);
            }
            fSayTovPn();
        }
    }

    /**
     * Puts the three differences into the fill columns and their views. For kol 10 with kolp 4,
     * tvPnKolF shows 6. onSavePn later recomputes the total from the two entry fields and kolup,
     * not from column 11.
     */
    public void fIniKolFPn(View v) {
        // Nothing to fill until a row is shown.
        if (iTek < 0) {
            return;
        }
        aTovNPn[iTek][9] = aTovNPn[iTek][6];
        aTovNPn[iTek][10] = aTovNPn[iTek][7];
        aTovNPn[iTek][11] = aTovNPn[iTek][8];
        etPnKPachF.setText(Integer.toString(aTovNPn[iTek][9]));
        etPnKRossF.setText(Integer.toString(aTovNPn[iTek][10]));
        tvPnKolF.setText(Integer.toString(aTovNPn[iTek][11]));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the tagged load request is cancelled, when the screen closes; a stopped screen still
        // gets its rows. Save and clear requests run on their own queues and are not cancelled here.
        if (requestQueueTovPn != null) {
            requestQueueTovPn.cancelAll(TAG);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, IDM_F, Menu.NONE, "Список");
        menu.add(Menu.NONE, IDM_O, Menu.NONE, "Отклонения");
        menu.add(Menu.NONE, IDM_P, Menu.NONE, "Принято");
        menu.add(Menu.NONE, IDM_N, Menu.NONE, "Не принято");
        menu.add(Menu.NONE, IDM_CLEAR, Menu.NONE, "Очистить");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int kIP, kIV;
        String sMessage;
        boolean lo = false, lp = false, ln = false, lf = false;
        context = this;

        kIP = 0;
        kIV = 0;

        sMessage = "Очистить результаты подбора?";

        switch (item.getItemId()) {

            case IDM_CLEAR:
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Очистить");
                alert.setMessage(sMessage);
                alert.setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                                // The document id is sent under the key id_dts.
                                map.put("id_dts", sIdPbs);

                                requestJson = new JsonObjectRequest(Request.Method.POST,
                                        url_pbs_clear,
                                        new JSONObject(map),
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    if (response.getString("success").equals("1")) {
                                                        String sOk = "Ok";
                                                        Toast.makeText(getApplicationContext(), sOk, Toast.LENGTH_SHORT).show();
// Обнуление
                                                        for (int i = 0; i < aTovNPn.length; i++) {
                                                            aTovNPn[i][3] = 0;
                                                            aTovNPn[i][4] = 0;
                                                            aTovNPn[i][5] = 0;
                                                            aTovNPn[i][6] = aTovNPn[i][0];
                                                            aTovNPn[i][7] = aTovNPn[i][1];
                                                            aTovNPn[i][8] = aTovNPn[i][2];
                                                        }
                                                        // Repaints the current row; with no row chosen
                                                        // nothing is shown.
                                                        fSayTovPn();
                                                    }
                                                } catch (JSONException e) {
                                                    Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                                                    Log.d(LOG_TAG, "onSave: Ошибка при обработке");
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                queueSave.add(requestJson);

                            }
                        });
                alert.setNegativeButton("Нет",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });
                alert.show();
                return true;
            case IDM_O:
                lo = true;
                break;
            case IDM_P:
                lp = true;
                break;
            case IDM_N:
                ln = true;
                break;
            case IDM_F:
                lf = true;
                break;
            default:
                // An item not handled here opens no list.
                return false;
        }

        tovs.clear();
        int nKol;
        // Before the rows are loaded the list is empty.
        for (int i = 0; aTovNPn != null && i < aTovNPn.length; i++) {
            nKol = aTovNPn[i][2] - aTovNPn[i][5];
            // lo takes rows where kol minus kolp is not 0, lp rows where it is 0, ln rows with
            // kolp 0, and lf every row. For example, kol 10 with kolp 0 is listed under both lo
            // and ln.
            if (((lo) && (nKol > 0)) || ((lo) && (nKol < 0)) || ((lp) && (nKol == 0)) || ((ln) && (aTovNPn[i][5] == 0)) || (lf)) {
                // The argument order differs from the column order of the arrays: id, kodtov, inf,
                // isbn, nn, then kol, kpach, kross, kolup, kolp, kpachp, krossp.
                tovs.add(new DataTov(aTovSPn[i][0], aTovSPn[i][3], aTovSPn[i][1], aTovSPn[i][5],
                        aTovSPn[i][2], aTovNPn[i][2], aTovNPn[i][0], aTovNPn[i][1],
                        aTovNPn[i][12], aTovNPn[i][5], aTovNPn[i][3], aTovNPn[i][4]));
                // kIV counts the rows listed and kIP those among them where kol minus kolp is 0;
                // under lp the two are equal.
                kIV++;
                if (nKol == 0) {
                    kIP++;
                }
            }
        }

        // Create a new Intent to send messages to the TtnActivity Java class
        final Intent intent = new Intent(this, TtnActivity.class);

        // TtnActivity gets the document id and text as idt and ttn, plus the two counts.
        intent.putExtra("idt", sIdPbs);
        intent.putExtra("ttn", sInfPbs);
        // TtnActivity reads the lines from the cache file, as InfTovActivity hands them over.
        intent.putExtra("cache_file", FileCacheHelper.saveToCache(this, FileCacheHelper.generateCacheKey(sIdPbs), tovs));
        intent.putExtra("ip", kIP);
        intent.putExtra("iv", kIV);

        // Request code 1 brings back an idtov, which onActivityResult passes to findId.
        startActivityForResult(intent, 1);
        return false;
    }

    /**
     * Finds the row whose trimmed id equals cId and shows it with its recomputed differences. On a
     * miss iTek and the screen stay as they were.
     */
    private void findId(String cId) {
        boolean lFound = false;
        for (int i = 0; i < aTovSPn.length; i++) {
            lFound = aTovSPn[i][0].equals(cId);
            if (lFound) {
                iTek = i;
                break;
            }
        }
        if (lFound) {
            fSayTovPn();
            frKolNPn();
        }
    }

    /**
     * Puts each row into one bucket and shows the counts in a long toast. kolp 0 is tested first,
     * so a row with kol 0 and kolp 0 counts as not started, not as matched.
     */
    public void onMsgPbs(View v) {
        int kNo = 0, kOk = 0, kOtkl = 0, kOver = 0;
        for (int i = 0; i < aTovNPn.length; i++) {
            if (aTovNPn[i][5] == 0) {
                kNo++;
            } else if (aTovNPn[i][5] == aTovNPn[i][2]) {
                kOk++;
            } else if (aTovNPn[i][5] > aTovNPn[i][2]) {
                kOver++;
            } else if (aTovNPn[i][5] < aTovNPn[i][2]) {
                kOtkl++;
            }
        }
        // For example, 3 matched, 1 partial, 2 not started and 0 over give "3+1+2+0=6;", and the
        // four counts always add up to the row count.
        String s = Integer.toString(kOk) + "+" + Integer.toString(kOtkl) + "+" + Integer.toString(kNo) + "+"
                + Integer.toString(kOver) + "=" + Integer.toString(aTovNPn.length) + ";   ";
        s = s + "Всего "+Integer.toString(aTovNPn.length)+" товаров";
        s = s + "       Подобрано: "+Integer.toString(kOk);
        s = s + "       Частично: "+Integer.toString(kOtkl);
        s = s + "       Осталось: "+Integer.toString(kNo);
        // The over-count line is added only when some row has kolp above kol.
        if (kOver>0) {
            s = s + "    !!! С излишком: "+Integer.toString(kOver);
        }

        Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.FILL_VERTICAL, 0, 0);
        toast.show();
    }
}
