/*
 * Loads the rows of one inventory sheet from a server as JSON and lets the user pick a row by
 * code, isbn, name pattern or kodtp, typed or read by an external barcode app. It shows the row's
 * planned, already counted and remaining quantities and posts newly counted packs and pieces back.
 * The load reply fills three structures indexed alike: the raw JSON array used for searching, an
 * int table of quantities and a string table of display fields. The current row index iTek is
 * shared state: search and the next/previous buttons set it, fSayTovPn shows that row, and the
 * counting, colouring and save handlers all act on it. A save adds the typed counts to the row's
 * stored counted figures and sends the totals; the table changes only after the server answers
 * success "1". Nothing can be shown or saved before the load reply has arrived and a row is
 * chosen.
 */
package ru.galrevex.poinvent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PnsTovActivity extends AppCompatActivity {

    /**
     * Tag put on each load request so that onDestroy can cancel it; save requests carry no tag.
     */
    public static final String             TAG = "PnsTovTag";
    /**
     * Base URL of the GET that returns the sheet rows; onCreate appends the id_pnt query
     * parameter.
     */
    private static String url_all_tov = "https://inventory.example/pns_select.php";
    /**
     * Endpoint that receives the JSON body built by onSavePn.
     */
    private static String url_tov_save = "https://inventory.example/pns_update.php";
    /**
     * Queue created by the most recent load; onDestroy cancels tagged requests on it.
     */
    RequestQueue requestQueueTovPn;
    StringRequest stringRequestPn;
    RequestQueue queueSavePn;
    final String         LOG_TAG      = "myLogs";
    JsonObjectRequest requestJsonPn;
    /**
     * Rows as received; searching reads inf, kodtp, kodtov and isbn straight from these objects,
     * and their indexes match the rows of aTovNPn and aTovSPn.
     */
    JSONArray             aTovPn;
    /**
     * Quantities per row, 13 columns, laid out as listed in the load response handler.
     */
    int[][] aTovNPn;
    /**
     * Text fields per row: id, inf, nn, kodtov, kodtp.
     */
    String[][] aTovSPn;
    /**
     * Scratch holder for the row being read; the load's parse error log prints the row that
     * failed.
     */
    JSONObject tJson;
    /**
     * Index of the current row, or -1 when none is chosen; display, search, counting, colouring
     * and saving all work on this row.
     */
    int                   iTek         = -1;
    EditText etPnIsbn;
    TextView              tvPnInf;
    TextView              tvPnNn;
    TextView              tvPnKodtov;
    TextView              tvPnKPach;
    TextView              tvPnKRoss;
    TextView              tvPnKol;
    TextView              tvPnKPachP;
    TextView              tvPnKRossP;
    TextView              tvPnKolP;
    TextView              tvPnKPachN;
    TextView              tvPnKRossN;
    TextView              tvPnKolN;
    /**
     * Pack size used by onSavePn and read again inside its response handler.
     */
    int                   nKolup       = 0;
    EditText              etPnKolup;
    EditText              etPnKPachF;
    EditText              etPnKRossF;
    TextView              tvPnKolF;
    /**
     * Figures of the last save; the success toast reads kpachf and krossf from here, while the
     * plus and minus handlers and frKolFPn use locals of the same names.
     */
    int                   kolf         = 0;
    int                   kpachf       = 0;
    int                   krossf       = 0;
    /**
     * Server id of the displayed row, set by fSayTovPn and sent as "id" when saving.
     */
    String sIdPns;
    String sIdPnt;
    String url;
    /**
     * Body of the save request, reused between saves; each save overwrites the same five keys.
     */
    Map<String, String> mapPn    = new HashMap<String, String>();
    /**
     * Intent action of the external barcode scanner started by scanBarPn.
     */
    static final String    ACTION_SCAN  = "com.google.zxing.client.android.SCAN";
    /**
     * Background colours chosen by fSetColorPn from the row's total remainder: P for zero, E for
     * negative, C for positive with kolp above zero, N for positive with kolp at most zero.
     */
    String                 colorN       = "#FFFFF0";
    String                 colorP       = "#03FAD5";
    String                 colorC       = "#FFDE03";
    String                 colorE       = "#FA8790";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // извлекаем данные из вызывающего активити
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            // The caller must put "id_pnt" in the extras: a missing key makes get return null and
            // toString then throws. E.g. id_pnt 17 gives the select URL followed by ?id_pnt=17.
            sIdPnt = arguments.get("id_pnt").toString();
            url=url_all_tov+"?id_pnt="+sIdPnt;
        }

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_pns_tov);

        // This local hides the field; other methods look the field up again by id before use.
        EditText etPnIsbn = findViewById(R.id.etPnIsbn);
        // Enter in the search field continues the search from the row after the current one
        // instead of starting over.
        etPnIsbn.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Если нажали кнопку Enter
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    findTovPn(1); // Ищем следующий
                    // Скрываем клавиатуру
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // сообщаем системе, что событие обработано
                    return true;
                }
                // Only the key-down of Enter is consumed; its key-up and all other keys return
                // false and reach the field normally.
                return false;
            }
        });

        // Загружаем данные с сервера
        loadTovJSONFromURLPn(url);

        // The load only fills arrays, so the views can still be found after the request is queued;
        // text views start blank and numbers at 0 until a row is shown.
        tvPnInf = findViewById(R.id.tvPnInf);
        tvPnInf.setText("");
        tvPnKodtov = findViewById(R.id.tvPnKodtov);
        tvPnKodtov.setText("");

        tvPnNn = findViewById(R.id.tvPnNn);
        tvPnNn.setText("");

        etPnKolup = findViewById(R.id.etPnKolup);
        etPnKolup.setText("0");
        // Clearing the transformation method shows the number exactly as typed, whatever the
        // layout sets.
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

        tvPnKolF =findViewById(R.id.tvPnKolF);
        tvPnKolF.setText("0");
        etPnKPachF =findViewById(R.id.etPnKPachF);
        etPnKPachF.setText("0");
        etPnKPachF.setTransformationMethod(null);
        etPnKRossF =findViewById(R.id.etPnKRossF);
        etPnKRossF.setText("0");
        etPnKRossF.setTransformationMethod(null);


        // One save queue per screen, reused by every onSavePn call.
        queueSavePn = Volley.newRequestQueue(this);
    }

    /**
     * Fetches the rows for the sheet and, on a JSON reply with an "apnss" array, rebuilds aTovPn,
     * aTovNPn and aTovSPn; views are not refreshed here, so a row appears only after a search or
     * the next button.
     */
    private void loadTovJSONFromURLPn(String url) {
        final ProgressBar progressBar=findViewById(R.id.pbPnsTov);
        // Показываем прогрессбар на время загрузки
        progressBar.setVisibility(View.VISIBLE);

        stringRequestPn = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress bar is hidden on any reply, before parsing, so a parse
                        // failure does not leave it showing.
                        progressBar.setVisibility(View.INVISIBLE);
                        try {
                            // загруженная строка JSON
                            JSONObject jObject = new JSONObject(response);
                            // Забираем массив apnss (позиции ведомости)
                            aTovPn = jObject.getJSONArray("apnss");
                            // aTovPn is replaced even when empty, while the tables keep their
                            // previous contents; with zero rows every search loop ends at once.
                            if (aTovPn.length()>0) { // если что-то вообще есть
                                try {
                                    // Both tables are sized from the row count; each number
                                    // arrives as a string and is parsed.
                                    aTovNPn = new int[aTovPn.length()][13];
                                    // 0 - kpach, 1 - kross, 2 - kol,
                                    // 3 - kpachp, 4 - krossp, 5 - kolp,
                                    // 6..8 - остаток (0..2 минус 3..5),
                                    // 9..11 - фактически внесённое количество,
                                    // 12 - kolup, количество в упаковке
                                    aTovSPn = new String[aTovPn.length()][5];
                                    // 0 - id, 1 - inf, 2 - nn, 3 - kodtov, 4 - kodtp

                                    for (int i = 0; i < aTovNPn.length; i++) {
                                        // getString throws on a missing key and Integer.parseInt
                                        // on non-numeric text.
                                        tJson = aTovPn.getJSONObject(i);
                                        aTovNPn[i][0] = Integer.parseInt(tJson.getString("kpach"));
                                        aTovNPn[i][1] = Integer.parseInt(tJson.getString("kross"));
                                        aTovNPn[i][2] = Integer.parseInt(tJson.getString("kol"));
                                        aTovNPn[i][3] = Integer.parseInt(tJson.getString("kpachp"));
                                        aTovNPn[i][4] = Integer.parseInt(tJson.getString("krossp"));
                                        aTovNPn[i][5] = Integer.parseInt(tJson.getString("kolp"));
                                        // The remainder starts as planned minus already counted,
                                        // e.g. kpach 5 with kpachp 2 gives 3 packs left.
                                        aTovNPn[i][6] = aTovNPn[i][0] - aTovNPn[i][3];
                                        aTovNPn[i][7] = aTovNPn[i][1] - aTovNPn[i][4];
                                        aTovNPn[i][8] = aTovNPn[i][2] - aTovNPn[i][5];
                                        // фактически внесённого пока нет
                                        aTovNPn[i][9] = 0;
                                        aTovNPn[i][10] = 0;
                                        aTovNPn[i][11] = 0;
                                        // The pack size kolup is later the multiplier when packs
                                        // are turned into a total.
                                        aTovNPn[i][12] = Integer.parseInt(tJson.getString("kolup"));
                                        // Trimmed, so the id sent back on save has no surrounding
                                        // spaces.
                                        aTovSPn[i][0] = tJson.getString("id").trim();
                                        aTovSPn[i][1] = tJson.getString("inf").trim();
                                        aTovSPn[i][2] = tJson.getString("nn").trim();
                                        aTovSPn[i][3] = tJson.getString("kodtov").trim();
                                        aTovSPn[i][4] = tJson.getString("kodtp").trim();
                                    }
                                } catch (NumberFormatException e) {
                                    // A non-numeric value ends the loop: this row and all after it
                                    // keep the defaults, zeros in aTovNPn and nulls in aTovSPn,
                                    // while aTovPn still holds every row for searching.
                                    Log.d(LOG_TAG, "Ошибка обработки " + tJson.toString());
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key lands here; whatever was filled
                            // before the failure stays.
                            e.printStackTrace();
                        }
                    }
                },


                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failure: the Volley error message is shown and the
                        // arrays stay unchanged.
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        Log.d(LOG_TAG, "ErrorListenr");
                    }
                });

        // The tag lets onDestroy cancel this request if it is still pending.
        stringRequestPn.setTag(TAG);
        // Each load creates its own queue, which onDestroy cancels by TAG.
        requestQueueTovPn = Volley.newRequestQueue(this);
        requestQueueTovPn.add(stringRequestPn);
    }

    /* ########### Сканируем штрихкод ################## */
    public void scanBarPn(View v) {
        // Request code 0 is the one onActivityResult checks; PRODUCT_MODE asks the scanner for
        // product barcodes.
        try {
            Intent intent = new Intent(ACTION_SCAN);
            intent.putExtra( "SCAN_MODE", "PRODUCT_MODE");
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            // Thrown when no app handles the scan action; the dialog offers to look the scanner up
            // in the app store.
            showDialog(this, "Сканнер не найден", "Установить сканер с Play Market?", "Да", "Нет").show();
        }
    }
    /**
     * Builds and shows a two-button dialog; the positive button opens a store search for the
     * scanner package, the negative one only closes the dialog.
     */
    private static AlertDialog showDialog(final Activity act, CharSequence title,
                                          CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Without a store app the view intent has no handler and the click does nothing.
                try {
                    act.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // Hmm, market is not installed
                }
            }
        });
        downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        // show() both displays the dialog and returns it.
        return downloadDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results of request code 0, the scan started by scanBarPn, are handled; a cancelled
        // scan changes nothing.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The scanner's text comes in the SCAN_RESULT extra.
                String contents = intent.getStringExtra("SCAN_RESULT");
                // Убираем пробелы с боков
                contents=contents.trim();
                // находим поле isbn и вписываем содержимое
                etPnIsbn = findViewById(R.id.etPnIsbn);
                // The scanned code goes through the same path as typed text, as a new search from
                // the first row.
                etPnIsbn.setText(contents);
                // Ищем товар в массиве
                findTovPn(0);
            }
        }
    }
    /* ########### Сканируем штрихкод - конец ################## */

    private void findTovPn(int kVid) {
        // bKodOrIsbn - true = по коду товара или isbn, false = по наименованию (или kodtp)
        // kVid = 0 - новый поиск,
        // kVid = 1 - вниз
        // kVid = 2 - вверх
        boolean bKodOrIsbn;
        // bKodtp picks the kodtp field over inf for pattern searches; bFound decides at the end
        // whether the row is shown.
        boolean bKodtp = false;
        boolean bFound=false;
        // iFrom is where the scan starts; iTek moves only when a row matches, except that a new
        // search first clears it to -1.
        int iFrom=-1;
        bKodOrIsbn=true;
        // The text is read fresh on each call, so Enter, the arrow buttons and a scan all search
        // for what the field holds now.
        etPnIsbn = findViewById(R.id.etPnIsbn);
        String sIsbn = etPnIsbn.getText().toString();
        // Whitespace at both ends is ignored, so blank input counts as empty.
        sIsbn = sIsbn.trim();
        // Empty search text resets to the first row and shows it; nothing is searched.
        if (sIsbn.equals("") && aTovNPn != null) {
            iTek=0; // Если строка поиска пустая, ставим на 0-ой элемент
            // Empty text jumps to row 0 whatever kVid is, and the test below then skips the
            // search.
            fSayTovPn();
        }

        // aTovPn is null until the first load reply, so nothing is searched before that.
        if (aTovPn != null && !sIsbn.equals("")) { // Если Массив не пустой и поле не пустое

            String sFind="";
            // Pattern search is used for text with any character other than digits and spaces, or
            // shorter than 5 characters: "war peace" and "123" go this way, "9785170" is a code.
            // Digit groups split by spaces, such as "12 345", also count as a code and are
            // compared with the spaces kept.
            if ((sIsbn.replaceAll("[\\s\\d]", "").length()>0)||(sIsbn.length() < 5)) { // Если в ней больше кроме цифр и пробелов или меньше 5 знаков
                // One pass halves each double space, so three spaces still leave two, and each
                // becomes a wildcard.
                sIsbn=sIsbn.replace("  ",  " "); // Убираем повторные пробелы

                // Формируем регулярное выражение: пробел и * - любая подстрока, остальное как введено
                sFind = Pattern.quote(sIsbn.toLowerCase()).replace("*", "\\E(.*)\\Q");
                // Quoting keeps regex characters literal; each * and then each space closes the
                // quote, inserts (.*) and reopens it, so "war peace" becomes \Qwar\E(.*)\Qpeace\E.
                sFind = sFind.replace(" ", "\\E(.*)\\Q");
                // The outer (.*) let the words sit anywhere, as String.matches must match the
                // whole text: (.*)\Qwar\E(.*)\Qpeace\E(.*) matches "war and peace", with the words
                // in that order only.
                sFind = "(.*)" + sFind + "(.*)";
                bKodOrIsbn = false;
                // Если начинается с цифры - ищем по kodtp, иначе по наименованию
                char c = sIsbn.charAt(0);
                // sIsbn is non-empty here after trim, so charAt(0) is in range; a leading digit
                // switches the search to kodtp.
                bKodtp = Character.isDigit(c);
            } else
            {
                // Только цифры - ищем по коду товара или isbn
                sFind = sIsbn;
            }

            // Pattern branch: kVid 0 and 1 scan forward, 2 scans backward from the row before the
            // current one; other values search nothing.
            if (!bKodOrIsbn) {
                // ищем по наименованию или kodtp

                if (kVid == 0 || kVid == 1) {
                    // A new search starts at row 0 and drops the current row, so no match leaves
                    // iTek at -1 and nothing can be saved until a row is chosen again.
                    if (kVid == 0) {
                        // При изначальном поиске обрабатываем весь массив
                        iFrom = 0;
                        iTek = -1;
                    }
                    else
                    {
                        // Continuing starts after the current row; the clamp covers iTek at -1. No
                        // match keeps the current row.
                        iFrom = iTek + 1;
                        if (iFrom < 0) {
                            iFrom = 0;
                        }
                    }
                    // начинаем цикл
                    for (int i = iFrom; i < aTovPn.length(); i++) {
                        try {
                            // Fields are lowercased like the pattern, so matching ignores case.
                            tJson = aTovPn.getJSONObject(i);
                            String s;
                            if (bKodtp) {
                                s = tJson.getString("kodtp").toLowerCase();
                            } else {
                                s = tJson.getString("inf").toLowerCase();
                            }

                            if (s.matches(sFind)) {
                                bFound = true; // Мы нашли!
                                iTek = i; // ставим как текущий
                                break;
                            }
                        } catch (JSONException e) {
                            Log.d(LOG_TAG, "Ошибка при обработке выражения поиска "+sFind);
                            e.printStackTrace();
                            // A row missing kodtp or inf ends the scan there.
                            break;
                        }
                    }
                }
                else
                    if (kVid == 2) { // поиск предыдущего
                        // At row 0 or with no row chosen there is nothing earlier to search, so
                        // the current row stays.
                        if (iTek>0) { // Если не на самом первом месте
                            iFrom = iTek - 1;
                            for (int i = iFrom; i >= 0; i--) {
                                try {
                                    tJson = aTovPn.getJSONObject(i);
                                    String s;
                                    if (bKodtp) {
                                        s = tJson.getString("kodtp").toLowerCase();
                                    } else {
                                        s = tJson.getString("inf").toLowerCase();
                                    }

                                    if (s.matches(sFind)) {
                                        bFound = true; // Мы нашли!
                                        iTek = i; // ставим как текущий
                                        break;
                                    }
                                } catch (JSONException e) {
                                    Log.d(LOG_TAG, "Ошибка при обработке выражения поиска назад" + sFind);
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }
            } else
            {
                // Ищем по коду
                if (kVid == 0 || kVid == 1) { // начинаем искать - или сначала, или следующий
                    // Code branch: same starting rules as the pattern branch, without the clamp,
                    // since iTek+1 is at least 0.
                    if (kVid == 0) {
                        // при изначальном поиске обрабатываем весь массив
                        iFrom = 0;
                        iTek = -1;
                    }
                    else
                    {
                        // Иначе проверяем следующий
                        iFrom = iTek + 1;
                    }
                    for (int i = iFrom; i < aTovPn.length(); i++) {

                        try {
                            tJson = aTovPn.getJSONObject(i);
                            // Короткое число - код товара, длинное - isbn

                            if (sIsbn.length() <= 6) {
                                // The text has at least 5 characters here, so 5 or 6 digits are
                                // compared with kodtov and longer numbers with isbn, exactly after
                                // trimming the field: "12345" matches kodtov " 12345" but not
                                // "012345".
                                bFound = tJson.getString("kodtov").trim().equals(sIsbn);
                            } else {
                                // isbn is read only from aTovPn; it is not copied into the tables.
                                bFound = tJson.getString("isbn").trim().equals(sIsbn);
                            }

                            if (bFound) {
                                iTek = i;
                                break; // если нашли - закругляемся
                            }
                        } catch (JSONException e) {
                            Log.d(LOG_TAG, "Ошибка при обработке выражения поиска isbn" + sIsbn);
                            e.printStackTrace();
                            // A row missing the field ends the forward scan.
                            break;
                        }
                    }
                } else {
                    if (kVid == 2) {
                        if (iTek>0)
                        {
                        try {
                            // The backward code search starts one row above the current one; a
                            // missing field ends it through the catch below.
                            iFrom = iTek - 1;
                            for (int i = iFrom; i >= 0; i--) {
                                tJson = aTovPn.getJSONObject(i);
                                // Короткое число - код товара, длинное - isbn

                                if (sIsbn.length() <= 6) {
                                    bFound = tJson.getString("kodtov").trim().equals(sIsbn);
                                } else {
                                    bFound = tJson.getString("isbn").trim().equals(sIsbn);
                                }

                                if (bFound) {
                                    iTek = i;
                                    break; // если нашли - закругляемся
                                }
                            }
                            } catch (JSONException e) {
                            Log.d(LOG_TAG, "Ошибка при обработке выражения поиска isbn" + sIsbn);
                            e.printStackTrace();

                        }
                    }
                    }
                }
            } // конец ищем по коду



            // On a miss nothing on screen changes, even when a new search has already set iTek to
            // -1.
            if (bFound) {
                // Нашли - показываем товар и пересчитываем остатки

                fSayTovPn();

                // The remainder columns of the found row are recomputed as planned minus counted,
                // and its colours set again.
                frKolNPn();
            }
        }

    }

    // ************ Отображаем данные текущего товара
    private void fSayTovPn() {
        // With no current row the screen keeps what it shows.
        if (iTek < 0) {
            return;
        }

        //Показываем данные
        sIdPns=aTovSPn[iTek][0];
        tvPnInf.setText(aTovSPn[iTek][1]);
        tvPnNn.setText(aTovSPn[iTek][2]);
        tvPnKodtov.setText(aTovSPn[iTek][3]);

        // Numbers come from the current row of the table, including fact columns 9 to 11 kept for
        // it.
        tvPnKPach.setText(Integer.toString(aTovNPn[iTek][0])); // кол-во пачек
        tvPnKRoss.setText(Integer.toString(aTovNPn[iTek][1])); // кол-во штук
        tvPnKol.setText(Integer.toString(aTovNPn[iTek][2])); // общее кол-во
        tvPnKPachP.setText(Integer.toString(aTovNPn[iTek][3])); // учтено пачек
        tvPnKRossP.setText(Integer.toString(aTovNPn[iTek][4])); // учтено штук
        tvPnKolP.setText(Integer.toString(aTovNPn[iTek][5])); // учтено всего
        tvPnKPachN.setText(Integer.toString(aTovNPn[iTek][6])); // остаток пачек
        tvPnKRossN.setText(Integer.toString(aTovNPn[iTek][7])); // остаток штук
        tvPnKolN.setText(Integer.toString(aTovNPn[iTek][8])); // общий остаток
        // Counts typed with the buttons are not written to the table, so a row shown again gets
        // the fact values that fIniKolFPn or a save last put there.
        etPnKPachF.setText(Integer.toString(aTovNPn[iTek][9])); // пачек фактически
        etPnKRossF.setText(Integer.toString(aTovNPn[iTek][10])); // штук фактически
        tvPnKolF.setText(Integer.toString(aTovNPn[iTek][11])); // всего фактически
        // The pack field shows the stored size; an edited but unsaved size is replaced the same
        // way.
        etPnKolup.setText(Integer.toString(aTovNPn[iTek][12])); // кол-во в упаковке

        // Раскрашиваем по остатку

        fSetColorPn();
    }

    /**
     * Minus one pack: unreadable text counts as 0 and becomes -1; there is no lower limit.
     */
    public void onKPachFM(View v) {

        int kpachf = 0;
        try {

            kpachf=Integer.parseInt(etPnKPachF.getText().toString());
        } catch (NumberFormatException e) {

        }

        kpachf--;
        etPnKPachF.setText(Integer.toString(kpachf));
        // frKolFPn then recomputes the displayed total from the edited fields.
        frKolFPn();

    }

    /**
     * Plus one pack, with the same parsing rule.
     */
    public void onKPachFPPn(View v) {

        int kpachf = 0;
        try {
            kpachf=Integer.parseInt(etPnKPachF.getText().toString());
        } catch (NumberFormatException e) {

        }

        kpachf++;
        etPnKPachF.setText(Integer.toString(kpachf));
        frKolFPn();

    }

    /**
     * Minus one piece, with the same rules as the pack buttons.
     */
    public void onKRossFMPn(View v) {
        Log.d(LOG_TAG, "1.");
        int krossf = 0;
        try {
            krossf=Integer.parseInt(etPnKRossF.getText().toString());
        } catch (NumberFormatException e) {

        }
        krossf--;
        etPnKRossF.setText(Integer.toString(krossf));
        frKolFPn();
    }

    /**
     * Plus one piece, with the same rules.
     */
    public void onKRossFPPn(View v) {
        int krossf = 0;
        try {
            krossf=Integer.parseInt(etPnKRossF.getText().toString());
        } catch (NumberFormatException e) {

        }
        krossf++;
        etPnKRossF.setText(Integer.toString(krossf));
        frKolFPn();
    }


    /**
     * Total = packs × pack size + pieces, read from the three edit fields; 2 packs of 10 plus 3
     * pieces give 23. The fields are parsed as pieces, packs, pack size, and the first unreadable
     * one leaves itself and the rest at 0, so unreadable pieces give a total of 0.
     */
    private void frKolFPn() {
        Log.d(LOG_TAG, "2.");
        int krossf=0;
        int kpachf=0;
        int kolup=0;
        try {
            krossf=Integer.parseInt(etPnKRossF.getText().toString());
            kpachf=Integer.parseInt(etPnKPachF.getText().toString());
            kolup=Integer.parseInt(etPnKolup.getText().toString());
        } catch (NumberFormatException e) {

        }
        int kolf = kpachf*kolup+krossf;

        // Only the view changes; column 11 of the table is not updated.
        tvPnKolF.setText(Integer.toString(kolf));

        // The colours depend on the stored remainder, not on these figures, so they come out as
        // before.
        fSetColorPn();
    }



    /**
     * Needs a current row: iTek must be 0 or more and the tables loaded.
     */
    private void frKolNPn() {
        // Пересчитываем остатки
        aTovNPn[iTek][6] = aTovNPn[iTek][0] - aTovNPn[iTek][3];
        aTovNPn[iTek][7] = aTovNPn[iTek][1] - aTovNPn[iTek][4];
        aTovNPn[iTek][8] = aTovNPn[iTek][2] - aTovNPn[iTek][5];

        // E.g. kol 55 with kolp 34 shows a total remainder of 21.
        tvPnKPachN.setText(Integer.toString(aTovNPn[iTek][6])); // остаток пачек
        tvPnKRossN.setText(Integer.toString(aTovNPn[iTek][7])); // остаток штук
        tvPnKolN.setText(Integer.toString(aTovNPn[iTek][8])); // общий остаток

        fSetColorPn();

    }

    /**
     * Colours the name, nn and remainder views by column 8, the total remainder: 0 gives colorP,
     * below 0 colorE, above 0 colorC when kolp in column 5 is positive and colorN otherwise.
     */
    private void fSetColorPn() {
        if (iTek>=0) {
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
                    // E.g. remainder 21 with kolp 34 gives colorC; remainder 55 with kolp 0 gives
                    // colorN.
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


    /**
     * Sends the row's new counted totals: its stored counted figures plus what is typed in the
     * pack and piece fields, with the pack size taken from its field.
     */
    public void onSavePn(View v) {
        // Сохранять нечего, пока товар не выбран
        if (iTek < 0) {
            return;
        }

        final ProgressBar progressBar=findViewById(R.id.pbPnsTov);
        // Показываем прогрессбар на время сохранения
        progressBar.setVisibility(View.VISIBLE);

        // Reset first so that unreadable fields add nothing.
        kolf=0;
        kpachf=0;
        krossf=0;

        // The stored pack size is used if the field does not parse.
        nKolup=aTovNPn[iTek][12];
        // The row saved here. The answer may come after the screen has moved to another row.
        final int iSave = iTek;
        // An unreadable pack size keeps the stored one.
        try {
            nKolup=Integer.parseInt(etPnKolup.getText().toString());
        } catch (NumberFormatException e) {

        }
        // Pieces are parsed before packs: unreadable pieces leave packs at 0 too, while unreadable
        // packs keep the pieces but add no total.
        try {
            krossf=Integer.parseInt(etPnKRossF.getText().toString());
            kpachf=Integer.parseInt(etPnKPachF.getText().toString());
            // kolf is set only when both fields parse; otherwise 0 is added to kolp.
            kolf = kpachf*nKolup+krossf;
        } catch (NumberFormatException e) {

        }
        // Worked example: stored 2 packs, 1 piece, kolp 21, pack size 10; typing 3 packs and 4
        // pieces gives kolf 34 and sends kpachp 5, krossp 5, kolp 55.
        int kpachp = kpachf + aTovNPn[iTek][3];
        int krossp = krossf + aTovNPn[iTek][4];
        int kolp = kolf + aTovNPn[iTek][5];

        // These strings are never null or empty, so the test below only guards sIdPns.
        String skpachp = Integer.toString(kpachp);
        String skrossp = Integer.toString(krossp);
        String skolp = Integer.toString(kolp);
        String skolup = Integer.toString(nKolup);

        // sIdPns is the id that fSayTovPn set when it last showed a row.
        mapPn.put("id", sIdPns);
        mapPn.put("kpachp", skpachp);
        mapPn.put("krossp", skrossp);
        mapPn.put("kolp", skolp);
        mapPn.put("kolup", skolup); // кол-во в упаковке

        // Without an id no request is sent.
        if (sIdPns!=null && !sIdPns.equals("")
                && skpachp!= null && !skpachp.equals("")
                && skrossp!= null && !skrossp.equals("")
                && skolp!= null && !skolp.equals("")
            ) {

            // The map becomes the JSON body of a POST; kpachp, krossp and kolp are final locals
            // captured by the handler.
            requestJsonPn = new JsonObjectRequest(Request.Method.POST, url_tov_save,
                    new JSONObject(mapPn), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progressBar.setVisibility(View.INVISIBLE);
                    try {
                        // Any other value leaves the table and screen as they were; a missing
                        // success key goes to the catch.
                        if (response.getString("success").equals("1")) {
                            // Сервер подтвердил запись - сохраняем записанные данные у себя
                            int iShown = iTek;
                            // iTek is pointed at the saved row because frKolNPn and fSetColorPn
                            // work on iTek.
                            iTek = iSave;
                            // The sent totals become the row's stored counted figures, and the
                            // fact columns start over at 0.
                            aTovNPn[iTek][3] = kpachp;
                            aTovNPn[iTek][4] = krossp;
                            aTovNPn[iTek][5] = kolp;
                            aTovNPn[iTek][12] = nKolup;
                            // обнуляем фактически внесённое
                            aTovNPn[iTek][9] = 0;
                            aTovNPn[iTek][10] = 0;
                            aTovNPn[iTek][11] = 0;
                            // These views are written even when another row is on screen; that row
                            // is shown again below.
                            tvPnKPachP.setText(Integer.toString(aTovNPn[iTek][3]));
                            tvPnKRossP.setText(Integer.toString(aTovNPn[iTek][4]));
                            tvPnKolP.setText(Integer.toString(aTovNPn[iTek][5]));
                            etPnKPachF.setText("0");
                            etPnKRossF.setText("0");
                            tvPnKolF.setText("0");
                            // и пересчитываем остатки

                            frKolNPn();
                            fSetColorPn();
                            // The toast shows the typed packs and pieces, e.g. "Ok:3+4".
                            String sOk=
                                    "Ok:"+Integer.toString(kpachf)+"+"+Integer.toString(krossf);
                            Toast.makeText(getApplicationContext(), sOk, Toast.LENGTH_SHORT).show();
                            // Back to the row on the screen, shown again if it is another.
                            iTek = iShown;
                            // Showing again is needed only when the user moved on while the
                            // request was out, since the views above now hold the saved row.
                            if (iShown != iSave) {
                                fSayTovPn();
                            }
                        }
                    } catch (JSONException je) {
                        // A reply without a success key ends here.
                        Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                        je.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                }
            });
            // The request runs on the screen's save queue; it is not tagged, so onDestroy does not
            // cancel it.
            queueSavePn.add(requestJsonPn);
        }

    } // конец функции

    // метод активируется при нажатии кнопки onNextTovPn
    public void onNextTovPn(View v) {
        // The bound keeps iTek+1 inside aTovNPn, which is null until the rows are loaded.
        if (aTovNPn!=null && iTek<aTovNPn.length-1) {
            // Если строка поиска пустая - просто передвигаем индекс на 1
            etPnIsbn =findViewById(R.id.etPnIsbn);
            // Empty text moves one row down; otherwise the next match after the current row is
            // sought, and without one the current row stays.
            String sIsbn=etPnIsbn.getText().toString().trim();
            if (sIsbn.equals(""))
            {
                // From -1 this selects row 0.
                iTek++;
            }
            else // иначе - ищем дальше
            {findTovPn(1);}


            // Runs in both cases; after a successful search findTovPn has already shown the row,
            // so this repeats it.
            fSayTovPn();
        }
    }

    // метод активируется при нажатии кнопки onPrevTovPn
    public void onPrevTovPn(View v) {
        // At row 0 or with no row there is nothing earlier to move to.
        if (iTek>0) {
            etPnIsbn =findViewById(R.id.etPnIsbn);
            String sIsbn=etPnIsbn.getText().toString().trim();
            // Empty text steps back one row; otherwise the previous match above the current row is
            // sought.
            if (sIsbn.equals(""))
            {
                // Если строка поиска пустая, просто передвигаемся назад
                iTek--;
            }
            else // иначе - ищем назад
            findTovPn(2);

            fSayTovPn();
        }
    }

    // Переносим остаток в фактически внесённое количество
    public void fIniKolFPn(View v) {
        // No current row, nothing to copy.
        if (iTek < 0) {
            return;
        }
        // Copies the remainder into the fact columns: 3 packs, 4 pieces and a total of 34 left
        // fill the fields with 3, 4 and 34. The total is the stored remainder, not recomputed from
        // the pack size.
        aTovNPn[iTek][9] = aTovNPn[iTek][6];
        aTovNPn[iTek][10] = aTovNPn[iTek][7];
        aTovNPn[iTek][11] = aTovNPn[iTek][8];
        // и выставляем KolF
        etPnKPachF.setText(Integer.toString(aTovNPn[iTek][9]));
        etPnKRossF.setText(Integer.toString(aTovNPn[iTek][10]));
        // Colours are not changed; a save reads the edit fields, not these columns.
        tvPnKolF.setText(Integer.toString(aTovNPn[iTek][11]));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The load is cancelled only when the screen closes, so a stopped screen still gets its rows.
        if (requestQueueTovPn != null) {
            // Only requests tagged with TAG on the latest load queue are cancelled.
            requestQueueTovPn.cancelAll(TAG);
        }
    }

}
