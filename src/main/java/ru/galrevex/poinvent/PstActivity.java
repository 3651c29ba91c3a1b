/*
 * Runs a stock count screen. It loads storage addresses and items for one mol from a server, shows
 * one item at a time and posts counted quantities back. aPst holds the loaded items in server
 * order, followed by blank entries; nPst picks the item on screen, and sIdTAddr picks the address
 * whose per-address counts are shown and edited. An item is reached in one of four ways: by
 * paging, by typing a code or barcode and pressing Enter, by the external ZXing scanner, or by a
 * server search whose several hits go to PstTovActivity for a choice; an NFC tag can switch the
 * address. Edits to kolup, kpachf or krossf flow through text watchers into kolfa = kpachf*kolup +
 * krossf for the current address, then into the item's kolf and its colour. Every redraw goes
 * through pstSay, which needs aPst to be non-empty, so the first load appends a blank entry on
 * both success and failure before drawing.
 */
package ru.galrevex.poinvent;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PstActivity extends AppCompatActivity {
    /**
     * The JSON fields hold the most recently parsed arrays and objects. tJson is a field so the
     * NumberFormatException handlers can log the object that was being parsed when the failure
     * happened.
     */
    JSONArray ajPst;
    JSONArray ajPsta;
    JSONArray ajTov;
    JSONObject tJson;
    JSONObject tJsona;
    TextView tvPstInf;
    TextView tvPstKodtov;
    TextView tvPstAkol;
    TextView tvPstAkolt;
    TextView tvPstKolt;
    private TextView tvPstKolf;
    private EditText etPstKolup;
    TextView tvPstKols;
    TextView tvPstDt;
    TextView tvPstRem;
    TextView tvPstGrup;
    private EditText etPstIsbn;
    private EditText etPstKPachf;
    private EditText etPstKRossf;
    private TextView tvPstKolfa;

    private ArrayAdapter<String> spTAddrAdapter;
    private List<String> listTAddr;
    private ArrayList<String> listPstTov;

    JSONArray ajTAddr;
    private Spinner spTAddr;

    /**
     * This request body is shared by onSave and onPstRem and is never cleared, so keys put by one
     * of them stay in it for the other's later posts.
     */
    Map<String, String> map = new HashMap<>();
    RequestQueue queueSave;
    JsonObjectRequest requestJson;

    VolleyService mVolleyService;

    final String LOG_TAG = "myLogs";

    public static final String TAG="PstTag";
    public static final String TAG_NEW="PstTagNew";

    /**
     * Starts as "002" and is replaced by the "mol" extra in onCreate; it is sent as mol with every
     * query and post.
     */
    String sMol = "002";
    /**
     * These describe the selected address. nTAddr is the spinner position plus one, so it stays 0
     * until addresses load. sIdTAddr stays empty until then, and it is the key for every
     * per-address read and write in this class.
     */
    String sIdTAddr = "";
    String sTAddr = "";
    int nTAddr = 0;

    /**
     * Each aTAddrS row is {id, nn, display label}, and aTAddr holds the labels alone. Both stay
     * null when the address list is empty or fails to load, which pstSetEmpty and buildTagViews
     * test for. listTAddr is filled in the same loop, so one spinner position indexes all three.
     */
    String[][] aTAddrS;
    String[] aTAddr;

    /**
     * url_pst gains "?mol=" plus sMol in onCreate. url_pst_new gets its query string per search in
     * findTov, and the save and remark URLs take a JSON body instead.
     */
    private String url_pst = "https://inventory.example/dt_select_pst.php";
    private String url_pst_new = "https://inventory.example/dt_pst_new.php";
    private String url_pst_save = "https://inventory.example/dt_save_pst.php";
    private String url_pst_rem = "https://inventory.example/dt_save_rem.php";

    /**
     * Holds the last text decoded from an NFC tag.
     */
    String sNfc = "";
    /**
     * After the first load the list ends with a blank entry. A single search hit or a list choice
     * is written into that last entry, and a fresh blank is appended after it.
     */
    ArrayList<DataPst> aPst = new ArrayList<DataPst>();
    /**
     * Holds the candidates from a search with several hits, in the same order as the labels in
     * listPstTov, so the row index returned by PstTovActivity selects directly from it.
     */
    ArrayList<DataPst> aPstFound = new ArrayList<DataPst>();
    /**
     * Index into aPst of the item on screen. Paging keeps it within 0..size-1, and the search and
     * save paths set it to size-1.
     */
    int nPst;
    DataPst pstTov = new DataPst();

    Context context;
    NfcAdapter nfcAdapter;

    /**
     * These are built only when the device has an NFC adapter. lNFC records that, and every
     * adapter call after onCreate is guarded by it.
     */
    PendingIntent pendingIntent;
    IntentFilter[] writeTagFilters;
    boolean writeMode;
    /**
     * Holds the Tag object from the latest TAG_DISCOVERED intent.
     */
    Tag myTag;

    boolean lNFC = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pst);

        // GET queries go through mVolleyService with a VolleyCallback, while the POSTs from onSave
        // and onPstRem go through queueSave, created at the end of onCreate.
        mVolleyService = new VolleyService(PstActivity.this);

        context=this;

        listTAddr = new ArrayList<String>();
        listPstTov = new ArrayList<String>();

        // When extras are present they must carry "mol", because its value is turned into a string
        // without a check.
        Bundle arguments= getIntent().getExtras();
        if(arguments!=null){
            sMol=arguments.get("mol").toString();
        }
        // The query string is built once here and used by the load started below.
        url_pst = url_pst+"?mol="+sMol;

        pstSetEmpty(pstTov);

        tvPstInf=findViewById(R.id.tvPstInf);
        tvPstKodtov=findViewById(R.id.tvPstKodtov);
        tvPstAkol=findViewById(R.id.tvPstAkol);
        tvPstAkolt=findViewById(R.id.tvPstAkolt);
        tvPstKolt=findViewById(R.id.tvPstKolt);
        tvPstKolf =findViewById(R.id.tvPstKolf);
        etPstKolup =findViewById(R.id.etPstKolup);
        // Clearing the transformation method on these three count fields drops any display
        // transformation set in the layout, so the digits show as they are typed.
        etPstKolup.setTransformationMethod(null);
        etPstKPachf=findViewById(R.id.etPstKPachf);
        etPstKPachf.setTransformationMethod(null);
        etPstKRossf=findViewById(R.id.etPstKRossf);
        etPstKRossf.setTransformationMethod(null);
        tvPstKolfa =findViewById(R.id.tvPstKolfa);
        tvPstRem=findViewById(R.id.tvPstRem);
        tvPstKols=findViewById(R.id.tvPstKols);
        tvPstDt=findViewById(R.id.tvPstDt);
        tvPstGrup=findViewById(R.id.tvPstGrup);
        tvPstGrup.setText("");

        // The Enter listener is attached through this local view. The etPstIsbn field is filled
        // later by findTov and onActivityResult, which look the view up again.
        EditText etPstIsbn=findViewById(R.id.etPstIsbn);
        etPstIsbn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only a key-down of Enter starts a search. Returning true consumes the key, and
                // the soft keyboard is hidden once the search has started.
                if( (event.getAction()== KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_ENTER))
                {
                    findTov();
                    if (getCurrentFocus()!=null){
                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    return true;
                }

                return false;
            }
        });

        // The response callback uses spTAddr and spTAddrAdapter, which are only set further down,
        // so this relies on the answer arriving after onCreate has returned.
        loadPstJSONFromURL(url_pst);

        // getDefaultAdapter returns null on a device without NFC. In that case lNFC stays false
        // and all tag handling is off.
        nfcAdapter=NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter!=null) {
            readFromIntent(getIntent());
            // SINGLE_TOP makes tag dispatches reach this instance through onNewIntent instead of
            // starting a new copy of the activity. The intent is mutable, so the system can fill in
            // the tag's extras.
            pendingIntent = PendingIntent.getActivity(
                    this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE);
            // Foreground dispatch with this single filter hands any discovered tag to this
            // activity while it is in the foreground.
            IntentFilter tagDetected = new IntentFilter(
                    NfcAdapter.ACTION_TAG_DISCOVERED);
            tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
            writeTagFilters = new IntentFilter[]{tagDetected};
            lNFC = true;
        }
        spTAddr=findViewById(R.id.spAddr);
        spTAddrAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,listTAddr);
        spTAddrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTAddr.setAdapter(spTAddrAdapter);

        // Choosing an address changes which per-address counts pstSay shows and which ones the
        // watchers and onSave touch. For example, position 2 gives nTAddr 3 and the id in
        // aTAddrS[2][0].
        spTAddr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sTAddr=aTAddr[position];
                sIdTAddr=aTAddrS[position][0];
                nTAddr=position+1;
                pstSay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // pstSay writes these three fields from the item itself, which fires the watchers. The
        // frChange methods compare the text with the stored value first, so a redraw finds no
        // change and leaves the item as it is.
        final TextWatcher kolupWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                frChangeKolup();
            }
        };
        etPstKolup.addTextChangedListener(kolupWatcher);

        final TextWatcher kpachfWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                frChangeKpachf();
            }
        };
        etPstKPachf.addTextChangedListener(kpachfWatcher);

        final TextWatcher krossfWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                frChangeKrossf();
            }
        };
        etPstKRossf.addTextChangedListener(krossfWatcher);

        // onSave and onPstRem add their posts to this queue; both are reached only from the UI
        // after onCreate.
        queueSave=Volley.newRequestQueue(this);
    }

    private void readFromIntent(Intent intent) {
        String action = intent.getAction();
        // Only the three NFC discovery actions are handled, and only when an adapter exists. A tag
        // without NDEF messages gives a null array, which buildTagViews ignores.
        if (lNFC && (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs = null;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
            buildTagViews(msgs);
        }
    }

    private void buildTagViews(NdefMessage[] msgs) {
        if (msgs == null || msgs.length == 0) return;

        String text = "";
        // Only the first record of the first message is read, as a text record. Bit 7 of the
        // status byte selects UTF-16 over UTF-8, and its low six bits give the language code
        // length. So status 0x02 means UTF-8 with a two-byte code, and the text starts at byte 3.
        byte[] payload = msgs[0].getRecords()[0].getPayload();
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16"; // Get the Text Encoding
        int languageCodeLength = payload[0] & 0x3F; // Get the Language Code length, e.g. "en"
        try {
            // Get the Text
            text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        } catch (UnsupportedEncodingException e) {
            // On a failed decode the text stays empty, so the length test below skips the address
            // change.
            Log.e("UnsupportedEncoding", e.toString());
        }
        sNfc=text;
        // The first four characters of the tag text are skipped, and the trimmed rest is matched
        // against the address ids, so "abcd17" selects the address with id "17". The length test
        // uses the trimmed text, but substring(4) counts from the untrimmed start. When no id
        // matches, sIdTAddr and the spinner keep their previous address. Until the addresses are
        // loaded a tag does nothing.
        if (sNfc.trim().length()>=5 && aTAddrS != null) {
            String sId = sNfc.substring(4).trim();
            for (int i = 0; i < aTAddrS.length; i++) {
                if (aTAddrS[i][0].equals(sId)) {
                    sIdTAddr = aTAddrS[i][0];
                    spTAddr.setSelection(i);
                    nTAddr = i + 1;
                    break;
                }
            }
            // The current item then has iniPsta called with sIdTAddr, whether or not the tag
            // changed it, and the screen is redrawn.
            DataPst pst = aPst.get(nPst);
            pst.iniPsta(sIdTAddr);

            pstSay();
        }
    }

    /**
     * Replaces the tag's NDEF message with one text record built by createRecord. Ndef.get returns
     * null for a tag without NDEF support, so the tag must support it. Connect, write and close
     * run in that order.
     */
    private void write(String text, Tag tag) throws IOException, FormatException {
        NdefRecord[] records = {createRecord(text)};
        NdefMessage message = new NdefMessage(records);
        // Get an instance of Ndef for the tag.
        Ndef ndef = Ndef.get(tag);
        // Enable I/O
        ndef.connect();
        // Write the message
        ndef.writeNdefMessage(message);
        // Close the connection
        ndef.close();
    }

    /**
     * Builds a payload that buildTagViews reads back: a status byte equal to the language length
     * with bit 7 clear, marking UTF-8, then "en", then the text bytes. Writing "abcd17" gives
     * status 2, the two bytes of "en", then six text bytes; reading that tag back selects the
     * address with id "17". getBytes uses the platform default charset, which is UTF-8 on Android
     * and so matches the flag.
     */
    private NdefRecord createRecord(String text) throws UnsupportedEncodingException {
        String lang= "en";
        byte[] textBytes = text.getBytes();
        byte[] langBytes = lang.getBytes("US-ASCII");
        int langLength = langBytes.length;
        int textLength = textBytes.length;
        byte[] payload = new byte[1 + langLength + textLength];

        // set status byte (see NDEF spec for actual bits)
        payload[0] = (byte) langLength;

        // copy langbytes and textbytes into payload
        System.arraycopy(langBytes, 0, payload, 1, langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);

        // TNF_WELL_KNOWN with RTD_TEXT marks this as a text record; the empty array is the record
        // id.
        return new NdefRecord(
                NdefRecord.TNF_WELL_KNOWN,  NdefRecord.RTD_TEXT,  new byte[0], payload);
    }


    /**
     * Because of SINGLE_TOP, dispatched tags arrive here rather than in a new activity. setIntent
     * keeps getIntent in step with the newest intent. The tag text may then switch the address,
     * and for TAG_DISCOVERED intents the Tag object is also kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        readFromIntent(intent);

        if (lNFC
                && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
    }

    /**
     * Foreground dispatch may only be active while the activity is resumed, so it is switched off
     * here and back on in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        WriteModeOff();
    }


    @Override
    public void onResume() {
        super.onResume();
        WriteModeOn();
    }

    private void WriteModeOn () {
        writeMode=true;
        if (lNFC)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, writeTagFilters, null);
    }

    private void WriteModeOff () {
        writeMode=false;
        if (lNFC)
            nfcAdapter.disableForegroundDispatch(this);
    }


    /**
     * Parses the response in two passes: "ataddrs" fills the address arrays and the spinner, then
     * "apsts" fills aPst. A NumberFormatException ends only its own pass and keeps the entries
     * added so far. A JSONException abandons everything after the failing step. In every case a
     * blank entry is appended and item 0 is drawn.
     */
    private void loadPstJSONFromURL(String url) {

        mVolleyService.getDataVolley(url, new VolleyCallback() {

            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    ajTAddr=response.getJSONArray("ataddrs");
                    if (ajTAddr.length()>0) {

                        try {
                            aTAddrS = new String[ajTAddr.length()][3];
                            aTAddr=new String[ajTAddr.length()];

                            for (int i = 0; i < aTAddrS.length; i++) {
                                tJson = ajTAddr.getJSONObject(i);
                                aTAddrS[i][0] = tJson.getString("id").trim();
                                aTAddrS[i][1] = tJson.getString("nn").trim();
                                String sInf = tJson.getString("inf").trim();
                                // When "inf" is empty, the label is built from room, trow, sect
                                // and lvl joined by single spaces, so "12", "3", "A" and "2" give
                                // "12 3 A 2".
                                if (sInf.length() == 0) {
                                    sInf = "";
                                    sInf += tJson.getString("room").trim();
                                    sInf += " ";
                                    sInf += tJson.getString("trow").trim();
                                    sInf += " ";
                                    sInf += tJson.getString("sect").trim();
                                    sInf += " ";
                                    sInf += tJson.getString("lvl").trim();
                                }
                                aTAddrS[i][2]=sInf;
                                aTAddr[i]=aTAddrS[i][2];
                                // The labels go into the spinner's list in the same order as the
                                // arrays, so spinner positions match array indexes.
                                listTAddr.add (aTAddr[i]);
                            }
                            // The first address becomes current before the items are parsed.
                            // pstAddEmpty below then gives the blank entry a per-address slot for
                            // that address.
                            spTAddr.setSelection(0);
                            spTAddrAdapter.notifyDataSetChanged();
                            sIdTAddr = aTAddrS[0][0];
                            nTAddr = 1;
                        } catch (NumberFormatException e) {
                            Log.d(LOG_TAG, "1.Ошибка обработки " + tJson.toString());
                        }
                    }

                    ajPst = response.getJSONArray("apsts");

                    if (ajPst.length()>0) {
                        try {
                            String sKodtov;
                            int nKoltr;
                            int nKoltm;
                            // Each item's kols, kolsr and kolsm start equal to its kolt, koltr and
                            // koltm. kolf and kolup are parsed directly, so a non-numeric value
                            // there ends this pass.
                            for (int i = 0; i < ajPst.length(); i++) {
                                DataPst pst = new DataPst();
                                tJson = ajPst.getJSONObject(i);
                                sKodtov=tJson.getString("kodtov").trim();
                                pst.setKodtov(sKodtov);
                                pst.setInf(tJson.getString("inf").trim());
                                String sDt = tJson.getString("dt").trim();
                                if (sDt=="null") {sDt="";}
                                pst.setDt(sDt);
                                pst.setTm(tJson.getString("tm").trim());
                                pst.setIsbn(tJson.getString("isbn").trim());
                                pst.setAkol(tJson.getString("akol").trim());
                                pst.setRem(tJson.getString("rem").trim());
                                String sKolt = tJson.getString("kolt");
                                int nKolt;
                                if (sKolt=="null") {nKolt = 0;}
                                else {nKolt=Integer.parseInt(sKolt);}
                                pst.setKolt(nKolt);
                                pst.setKols(nKolt);
                                String sKoltr = tJson.getString("koltr");
                                if (sKoltr=="null") {nKoltr = 0;}
                                else {nKoltr=Integer.parseInt(sKoltr);}
                                pst.setKoltr(nKoltr);
                                pst.setKolsr(nKoltr);
                                String sKoltm = tJson.getString("koltm");
                                if (sKoltm=="null") {nKoltm = 0;}
                                else {nKoltm=Integer.parseInt(sKoltm);}
                                pst.setKoltm(nKoltm);
                                pst.setKolsm(nKoltm);
                                pst.setKolf(Integer.parseInt(tJson.getString("kolf")));
                                pst.setKolup(Integer.parseInt(tJson.getString("kolup")));
                                // For each "apsta" entry, the item's slot for that address id is
                                // fetched with getPsta, filled and added back with addPsta. Every
                                // slot's kolsr and kolsm repeat the item's koltr and koltm.
                                ajPsta = tJson.getJSONArray("apsta");
                                if (ajPsta.length() > 0) {
                                    for (int j = 0; j < ajPsta.length(); j++) {
                                        JSONObject tJsona = ajPsta.getJSONObject(j);
                                        String sId= tJsona.getString("id_taddr").trim();
                                        DataPsta psta = pst.getPsta(sId);
                                        psta.setId_taddr(sId);
                                        psta.setKodtov(sKodtov);
                                        Integer nKpach = Integer.parseInt(tJsona.getString("kpachf"));
                                        psta.setKpachf(nKpach);
                                        Integer nKross = Integer.parseInt(tJsona.getString("krossf"));
                                        psta.setKrossf(nKross);
                                        Integer nkolf = Integer.parseInt(tJsona.getString("kolf"));
                                        psta.setKolf(nkolf);
                                        Integer nkols = Integer.parseInt(tJsona.getString("kols"));
                                        psta.setKols(nkols);
                                        psta.setKolsr(nKoltr);
                                        psta.setKolsm(nKoltm);
                                        pst.addPsta(psta);
                                    }
                                }
                                aPst.add(pst);
                            }
                        } catch (NumberFormatException e) {
                            Log.d(LOG_TAG, "2.Ошибка обработки " + tJson.toString());
                        }
                    }
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "Ошибка:" + e.toString());
                    e.printStackTrace();
                }

                // This runs after the address pass, so the blank gets a slot for the first address
                // whenever addresses were loaded.
                pstAddEmpty();
                nPst=0;
                pstSay();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("PstActivity", error.toString());
                // As after a load, the screen gets its blank entry to count into.
                pstAddEmpty();
                nPst=0;
                pstSay();
            }
        });
    }

    /**
     * Scans through the external ZXing scanner via its intent. If no app handles the intent, a
     * dialog offers the store page.
     */
    public void scanBar(View v) {
        try {

            // Asks the scanner for product barcodes. Its answer comes back in onActivityResult
            // under REQUEST_CODE_SCAN.
            Intent intent = new Intent(ACTION_SCAN);
            intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            startActivityForResult(intent, REQUEST_CODE_SCAN);

        } catch (ActivityNotFoundException anfe) {
            // Without a scanner app, the user is offered a store search for it.
            showDialog(PstActivity.this, "Сканнер не найден", "Установить сканер с Play Market?", "Да", "Нет").show();
        }
    }

    /**
     * ACTION_SCAN is the scanner's intent action. The two request codes tell a scan result apart
     * from a list choice in onActivityResult.
     */
    final static String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    final int REQUEST_CODE_SCAN = 0;
    final int REQUEST_CODE_PSTTOV = 1;

    /**
     * Builds and shows a yes/no dialog. Yes opens a market: search for the scanner package; if no
     * app handles that URI, the exception is swallowed and nothing happens. No just closes the
     * dialog.
     */
    private static AlertDialog showDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
            @Override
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
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return downloadDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == RESULT_OK) {
                // The scanned text goes into the input field and runs the same search as pressing
                // Enter.
                String isbn = intent.getStringExtra("SCAN_RESULT").trim();
                etPstIsbn = findViewById(R.id.etPstIsbn);
                etPstIsbn.setText(isbn);
                findTov();
            }
        } else if (requestCode==REQUEST_CODE_PSTTOV){
            if (resultCode == RESULT_OK) {
                // "ntov" is the chosen row as a string, in listPstTov order, which is also the
                // order of aPstFound.
                int ntov=Integer.parseInt(intent.getStringExtra("ntov"));
                if (aPstFound.size()>ntov) {
                    DataPst pstf = aPstFound.get(ntov);
                    // The choice is written into the last entry, the blank, which becomes current.
                    // Only the listed fields are copied: dt, tm, rem and kolup keep their blank
                    // values. Only the current address's kpachf, krossf and kolfa are taken over.
                    nPst = aPst.size() - 1;
                    if (aPst.size()>0) {
                        DataPst pst = aPst.get(nPst);

                        pst.setKodtov(pstf.getKodtov());
                        pst.setInf(pstf.getInf());
                        pst.setIsbn(pstf.getIsbn());
                        pst.setAkol(pstf.getAkol());
                        pst.setKolt(pstf.getKolt());
                        pst.setKoltr(pstf.getKoltr());
                        pst.setKoltm(pstf.getKoltm());
                        pst.setKols(pstf.getKols());
                        pst.setKolsr(pstf.getKolsr());
                        pst.setKolsm(pstf.getKolsm());
                        pst.setKolf(pstf.getKolf());

                        pst.setKpachfa(sIdTAddr, pstf.getKpachfa(sIdTAddr));
                        pst.setKrossfa(sIdTAddr, pstf.getKrossfa(sIdTAddr));
                        pst.setKolfa(sIdTAddr, pstf.getKolfa(sIdTAddr));

                        pstSay();
                        etPstIsbn.setText("");
                    }

                    // A fresh blank goes on the end, so the next search has an entry to fill.
                    pstf = new DataPst();
                    pstSetEmpty(pstf);
                    aPst.add(pstf);
                }
            }
        }
    }

    /**
     * Resets every field of pst to empty or zero. When addresses are loaded, it also adds one
     * per-address entry with zero counts for the current sIdTAddr; before that the item gets no
     * per-address entry. A new DataPsta is created on each call.
     */
    private void pstSetEmpty(DataPst pst) {
        DataPsta psta;
        psta = new DataPsta();
        pst.setKodtov("");
        pst.setInf("");
        pst.setDt("");
        pst.setTm("");
        pst.setAkol("");
        pst.setIsbn("");
        pst.setRem("");
        pst.setKols(0);
        pst.setKolsr(0);
        pst.setKolsm(0);
        pst.setKolt(0);
        pst.setKoltr(0);
        pst.setKoltm(0);
        pst.setKolup(0);
        pst.setKolf(0);
        if ((aTAddrS!=null)&&(aTAddrS.length>0)) {
            psta.setId_taddr (sIdTAddr);
            psta.setKpachf(0);
            psta.setKrossf(0);
            psta.setKolf(0);
            psta.setTm("");
            psta.setDt("");
            pst.addPsta (psta);
        }
    }


    /**
     * Appends a blank entry, with its slot for the current address once addresses are known.
     */
    private void pstAddEmpty() {
        DataPst pst = new DataPst();
        pstSetEmpty(pst);
        aPst.add(pst);
    }

    /**
     * Draws aPst[nPst] for the current address, so nPst must be a valid index. Setting the three
     * edit fields fires their watchers, which find the values unchanged.
     */
    private void pstSay() {
        DataPst pst = aPst.get(nPst);
        tvPstInf.setText(pst.getInf());
        tvPstKodtov.setText(pst.getKodtov());
        tvPstAkol.setText(pst.getAkol());
        tvPstAkolt.setText(pst.getAkolt());
        tvPstKolt.setText(Integer.toString(pst.getKolti()));
        tvPstKolf.setText(Integer.toString(pst.getKolf()));
        etPstKolup.setText(Integer.toString(pst.getKolup()));
        // A kolsi of 0 leaves the field blank rather than showing 0.
        if (pst.getKolsi()==0) {tvPstKols.setText("");}
        else {tvPstKols.setText(Integer.toString(pst.getKolsi()));}
        String sDt=pst.getDt();
        // A date of at least ten characters in yyyy-MM-dd form becomes "на dd.MM": characters 8
        // onward give the day and characters 5 and 6 the month. Shorter values are shown as they
        // are.
        if (sDt.length()>=10) {
            sDt="на "+sDt.substring(8)+"."+sDt.substring(5,7);
        }
        tvPstDt.setText(sDt);
        etPstKPachf.setText(Integer.toString(pst.getKpachfa(sIdTAddr)));
        etPstKRossf.setText(Integer.toString(pst.getKrossfa(sIdTAddr)));
        tvPstKolfa.setText(Integer.toString(pst.getKolfa(sIdTAddr)));
        // An empty remark shows the placeholder "Примечание". A remark of up to five characters
        // gets the prefix "Прим:", and the result is then cut to ten characters. So "abc" shows as
        // "Прим:abc", while a twelve-letter remark shows its first ten letters.
        String sRem = pst.getRem().trim();
        if (sRem.equals("")) {sRem="Примечание";}
        else {
            if (sRem.length()<=5) {sRem="Прим:"+sRem;}
        }
        if (sRem.length()<=10) {tvPstRem.setText(sRem);}
        else {tvPstRem.setText(sRem.substring(0,10));}

        // The colour is recomputed on every redraw because it depends on the item shown.
        fSetColor();
    }

    private void findTov() {
        // Both candidate lists are cleared first, so after a new search the previous list of hits
        // can no longer be opened.
        listPstTov.clear();
        aPstFound.clear();
        etPstIsbn = findViewById(R.id.etPstIsbn);
        String isbn = etPstIsbn.getText().toString().trim();
        if (isbn.equals("")) {
            return;
        }

        int nSize=aPst.size();
        boolean lFound = false;
        for (int i=0; i<nSize; i++)
        {
            DataPst pst = aPst.get(i);
            // Inputs of up to six characters are matched against kodtov, longer ones against isbn.
            // So "12345" is compared with codes and a thirteen-digit barcode with ISBNs, and the
            // first match wins. Blank entries have an empty code and ISBN, and the input is never
            // empty here, so they never match.
            if (isbn.length()<=6) { lFound=pst.getKodtov().trim().equals(isbn); }
            else { lFound=pst.getIsbn().trim().equals(isbn); }
            if (lFound) { nPst=i; break; }
        }
        // A local hit is simply shown, and the input is cleared for the next scan.
        if (lFound) {
            pstSay();
            etPstIsbn.setText("");
          return;
        }

        // Otherwise the server is asked. The input is URL-encoded, while mol is appended as it is.
        // The etPstIsbn field set above is the one loadPstTovJSON clears later.
        String url = url_pst_new + "?isbn=" + Uri.encode(isbn);
        url += "&mol=";
        url += sMol;
        loadPstTovJSON(url);
    }

    /**
     * Handles a server search. When success is "1" and there is one hit, it fills the last entry,
     * draws it and appends a new blank. With several hits it fills listPstTov and aPstFound and
     * asks the user to pick; with none it does nothing. Any other success value, or a
     * JSONException, shows the last entry, the former with a "Товар не найден" toast. A network
     * error is only logged.
     */
    private void loadPstTovJSON(String url) {

        mVolleyService.getDataVolley(url, new VolleyCallback() {

            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    String cSuccess = response.getString("success");
                    if (cSuccess.equals("1")) {
                        ajTov = response.getJSONArray("atovs");
                        if (ajTov.length()==1) {
                            try {
                                // The hit goes into the last entry, which is the blank after a
                                // load or a save.
                                nPst = aPst.size()-1;
                                if (aPst.size()>0) {
                                    DataPst pst = aPst.get(nPst);

                                    tJson = ajTov.getJSONObject(0);

                                    pst.setKodtov(tJson.getString("kodtov").trim());
                                    pst.setInf(tJson.getString("inf").trim());
                                    pst.setIsbn(tJson.getString("isbn").trim());
                                    String sAkol = tJson.getString("akol");
                                    if (sAkol=="null") {sAkol="";}
                                    pst.setAkol(sAkol.trim());
                                    String sDt = tJson.getString("dt").trim();
                                    if (sDt=="null") {sDt="";}
                                    pst.setDt(sDt);
                                    pst.setTm(tJson.getString("tm").trim());
                                    pst.setRem(tJson.getString("rem").trim());
                                    int nKolt;
                                    String sKolt=tJson.getString("kolt");
                                    if (sKolt=="null") {nKolt=0;}
                                    else {nKolt = Integer.parseInt(tJson.getString("kolt"));}
                                    pst.setKolt (nKolt);
                                    int nKoltr;
                                    sKolt=tJson.getString("koltr");
                                    if (sKolt=="null") {nKoltr=0;}
                                    else {nKoltr = Integer.parseInt(tJson.getString("koltr"));}
                                    pst.setKoltr(nKoltr);
                                    int nKoltm;
                                    sKolt=tJson.getString("koltm");
                                    if (sKolt=="null") {nKoltm=0;}
                                    else {nKoltm = Integer.parseInt(tJson.getString("koltm"));}
                                    pst.setKoltm(nKoltm);
                                    // Unlike the initial load, kols, kolsr and kolsm here come
                                    // from their own fields instead of copying kolt, koltr and
                                    // koltm.
                                    int nKols;
                                    sKolt=tJson.getString("kols");
                                    if (sKolt=="null") {nKols=0;}
                                    else {nKols = Integer.parseInt(tJson.getString("kols"));}
                                    pst.setKols(nKols);
                                    int nKolsr;
                                    sKolt=tJson.getString("kolsr");
                                    if (sKolt=="null") {nKolsr=0;}
                                    else {nKolsr = Integer.parseInt(tJson.getString("kolsr"));}
                                    pst.setKolsr(nKolsr);
                                    int nKolsm;
                                    sKolt=tJson.getString("kolsm");
                                    if (sKolt=="null") {nKolsm=0;}
                                    else {nKolsm = Integer.parseInt(tJson.getString("kolsm"));}
                                    pst.setKolsm(nKolsm);
                                    int nKolf;
                                    sKolt=tJson.getString("kolf");
                                    if (sKolt=="null") {nKolf=0;}
                                    else {nKolf = Integer.parseInt(tJson.getString("kolf"));}
                                    pst.setKolf(nKolf);

                                    // Per-address values are set on the DataPsta from getPsta and
                                    // also through the item's own per-address setters for the same
                                    // id.
                                    ajPsta = tJson.getJSONArray("apsta");
                                    if (ajPsta.length() > 0) {
                                        for (int j = 0; j < ajPsta.length(); j++) {
                                            JSONObject tJsona = ajPsta.getJSONObject(j);
                                            String sId = tJsona.getString("id_taddr").trim();
                                            DataPsta psta = pst.getPsta(sId);
                                            psta.setKpachf(Integer.parseInt(tJsona.getString("kpachf")));
                                            psta.setKrossf(Integer.parseInt(tJsona.getString("krossf")));
                                            psta.setKolf(Integer.parseInt(tJsona.getString("kolf")));
                                            psta.setKols(Integer.parseInt(tJsona.getString("kols")));
                                            psta.setKolsr(Integer.parseInt(tJsona.getString("kolsr")));
                                            psta.setKolsm(Integer.parseInt(tJsona.getString("kolsm")));
                                            String sDtt = tJsona.getString("dt").trim();
                                            if (sDtt=="null") {sDtt="";}
                                            psta.setDt(sDtt);
                                            psta.setTm(tJsona.getString("tm"));
                                            Integer nKpach = Integer.parseInt(tJsona.getString("kpachf"));
                                            psta.setKpachf(nKpach);
                                            Integer nKross = Integer.parseInt(tJsona.getString("krossf"));
                                            psta.setKrossf(nKross);
                                            Integer nkolf = Integer.parseInt(tJsona.getString("kolf"));
                                            psta.setKolf(nkolf);
                                            Integer nkols = Integer.parseInt(tJsona.getString("kols"));
                                            psta.setKols(nkols);
                                            Integer nkolsr = Integer.parseInt(tJsona.getString("kolsr"));
                                            psta.setKolsr(nkolsr);
                                            Integer nkolsm = Integer.parseInt(tJsona.getString("kolsm"));
                                            psta.setKolsm(nkolsm);
                                            pst.setKpachfa(sId, nKpach);
                                            pst.setKrossfa(sId, nKross);
                                            pst.setKolfa(sId, nkolf);
                                            pst.setKolsa(sId, nkols);
                                            pst.setKolsra(sId, nkolsr);
                                            pst.setKolsma(sId, nkolsm);
                                        }
                                    }

                                    pstSay();
                                    etPstIsbn.setText("");
                                }

                                // The new blank is appended even when aPst was empty and nothing
                                // was filled.
                                DataPst pst;
                                pst = new DataPst();
                                pstSetEmpty(pst);
                                aPst.add(pst);

                            } catch (NumberFormatException e) {
                                Log.d(LOG_TAG, "Ошибка обработки ajTov " + tJson.toString());
                            }
                        } else {
                            if (ajTov.length() > 1) {
                                try {
                                    // Each hit gives a list label "kodtov inf" and a candidate
                                    // built on a fresh blank, both in the same order. The
                                    // candidate's kols, kolsr and kolsm copy kolt, koltr and
                                    // koltm, as in the initial load.
                                    for (int i = 0; i < ajTov.length(); i++) {
                                        tJson = ajTov.getJSONObject(i);
                                        String s = tJson.getString("kodtov").trim();
                                        s += " ";
                                        s += tJson.getString("inf").trim();
                                        listPstTov.add(s);

                                        DataPst pst = new DataPst();
                                        pstSetEmpty(pst);

                                        tJson = ajTov.getJSONObject(i);

                                        pst.setKodtov(tJson.getString("kodtov").trim());
                                        pst.setInf(tJson.getString("inf").trim());
                                        String sAkol = tJson.getString("akol");
                                        if (sAkol=="null") {sAkol="";}
                                        pst.setAkol(sAkol.trim());
                                        String sDt = tJson.getString("dt").trim();
                                        if (sDt=="null") {sDt="";}
                                        pst.setDt(sDt);
                                        pst.setTm(tJson.getString("tm").trim());
                                        pst.setIsbn(tJson.getString("isbn").trim());
                                        pst.setRem(tJson.getString("rem").trim());
                                        int nKolt;
                                        String sKolt=tJson.getString("kolt");
                                        if (sKolt=="null") {nKolt=0;}
                                        else {nKolt = Integer.parseInt(tJson.getString("kolt"));}
                                        pst.setKolt(nKolt);
                                        pst.setKols(nKolt);
                                        int nKoltr;
                                        sKolt=tJson.getString("koltr");
                                        if (sKolt=="null") {nKoltr=0;}
                                        else {nKoltr = Integer.parseInt(tJson.getString("koltr"));}
                                        pst.setKoltr(nKoltr);
                                        pst.setKolsr(nKoltr);
                                        int nKoltm;
                                        sKolt=tJson.getString("koltm");
                                        if (sKolt=="null") {nKoltm=0;}
                                        else {nKoltm = Integer.parseInt(tJson.getString("koltm"));}
                                        pst.setKoltm(nKoltm);
                                        pst.setKolsm(nKoltm);
                                        int nKolf;
                                        sKolt=tJson.getString("kolf");
                                        if (sKolt=="null") {nKolf=0;}
                                        else {nKolf = Integer.parseInt(sKolt);}
                                        pst.setKolf(nKolf);
                                        int nKolup;
                                        sKolt=tJson.getString("kolup");
                                        if (sKolt=="null") {nKolup=0;}
                                        else {nKolup = Integer.parseInt(sKolt);}
                                        pst.setKolup(nKolup);

                                        ajPsta = tJson.getJSONArray("apsta");
                                        if (ajPsta.length() > 0) {
                                            for (int j = 0; j < ajPsta.length(); j++) {
                                                JSONObject tJsona = ajPsta.getJSONObject(j);
                                                String sId = tJsona.getString("id_taddr").trim();
                                                DataPsta psta = pst.getPsta(sId);
                                                psta.setId_taddr(sId);
                                                Integer nKpach = Integer.parseInt(tJsona.getString("kpachf"));
                                                psta.setKpachf(nKpach);
                                                Integer nKross = Integer.parseInt(tJsona.getString("krossf"));
                                                psta.setKrossf(nKross);
                                                Integer nkolf = Integer.parseInt(tJsona.getString("kolf"));
                                                psta.setKolf(nkolf);
                                                Integer nkols = Integer.parseInt(tJsona.getString("kols"));
                                                psta.setKols(nkols);
                                                Integer nkolsr = Integer.parseInt(tJsona.getString("kolsr"));
                                                psta.setKolsr(nkolsr);
                                                Integer nkolsm = Integer.parseInt(tJsona.getString("kolsm"));
                                                psta.setKolsm(nkolsm);
                                                pst.setKpachfa(sId, nKpach);
                                                pst.setKrossfa(sId, nKross);
                                                pst.setKolfa(sId, nkolf);
                                                pst.setKolsa(sId, nkols);
                                                pst.setKolsra(sId, nkolsr);
                                                pst.setKolsma(sId, nkolsm);
                                            }
                                        }
                                        aPstFound.add(pst);
                                    }
                                    // The list opens only when the user taps the name field,
                                    // through onPstInf.
                                    tvPstInf.setText("Выберите товар из списка");

                                } catch (NumberFormatException e) {
                                    Log.d(LOG_TAG, "Ошибка обработки ajTov " + ajTov.toString());
                                }
                            }
                        }
                    } else {
                        // nPst moves to the last entry, usually the blank, before it is redrawn.
                        nPst = aPst.size()-1;
                        pstSay();
                        Toast.makeText(getBaseContext(),"Товар не найден", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "Ошибка при поиске");
                    e.printStackTrace();
                    nPst = aPst.size()-1;
                    pstSay();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("PstActivityLoadTov", error.toString());
            }
        });
    }

    /**
     * Paging stays within 0..size-1; at either end the press does nothing.
     */
    public void onNextPst(View v) {
        if (nPst<(aPst.size()-1)) {
            nPst++; pstSay();
        }
    }

    public void onPrevPst(View v) {
        if (nPst>0) {
            nPst--; pstSay();
        }
    }

    /**
     * These buttons only change the text, and the field's watcher then recalculates. Text that
     * does not parse counts as 0, and there is no lower bound here, so minus on 0 gives -1.
     */
    public void onKPachfM(View v) {
        int kpachf = 0;
        try {
            kpachf = Integer.parseInt(etPstKPachf.getText().toString());
        } catch (NumberFormatException e) {
            kpachf = 0;
        }
        kpachf--;
        etPstKPachf.setText(Integer.toString(kpachf));

    }

    public void onKPachfP(View v) {
        int kpachf = 0;
        try {
            kpachf = Integer.parseInt(etPstKPachf.getText().toString());
        } catch (NumberFormatException e) {
            kpachf = 0;
        }
        kpachf++;
        etPstKPachf.setText(Integer.toString(kpachf));
    }

    /**
     * Works like the kpachf buttons, applied to the krossf field.
     */
    public void onKRossfM(View v) {
        int krossf = 0;
        try {
            krossf = Integer.parseInt(etPstKRossf.getText().toString());
        } catch (NumberFormatException e) {
            krossf = 0;
        }
        krossf--;
        etPstKRossf.setText(Integer.toString(krossf));
    }

    public void onKRossfP(View v) {
        int krossf=0;
        try {
            krossf = Integer.parseInt(etPstKRossf.getText().toString());
        } catch (NumberFormatException e) {
            krossf = 0;
        }
        krossf++;
        etPstKRossf.setText(Integer.toString(krossf));
    }

    /**
     * kolup belongs to the item, but only the current address's kolfa is recomputed, so other
     * addresses keep sums made with the old kolup. For example, kpachf 3, kolup 12 and krossf 5
     * give kolfa 41. An empty field counts as 0.
     */
    private void frChangeKolup() {
        int kolup = 0;
        try {
            kolup = Integer.parseInt(etPstKolup.getText().toString());
        } catch (NumberFormatException e) {
            kolup = 0;
        }
        DataPst pst = aPst.get(nPst);
        // Comparing with the stored value first is what lets a redraw from pstSay pass through
        // without changes.
        if (kolup != pst.getKolup()) {
            int krossf = pst.getKrossfa(sIdTAddr);
            int kolfa = pst.getKpachfa(sIdTAddr)*kolup + krossf;
            pst.setKolup(kolup);
            // kolf and the colour are touched only when kolfa actually changes.
            if (pst.getKolfa(sIdTAddr) != kolfa) {
                pst.setKolfa(sIdTAddr, kolfa);
                tvPstKolfa.setText(Integer.toString(kolfa));

                frKolf(pst);
            }
        }
    }

    /**
     * Recomputes the same sum when kpachf changes for the current address: kpachf 4, with kolup 12
     * and krossf 5, gives 53.
     */
    private void frChangeKpachf() {
        int kpachf = 0;
        try {
            kpachf = Integer.parseInt(etPstKPachf.getText().toString());
        } catch (NumberFormatException e) {
            kpachf = 0;
        }
        DataPst pst = aPst.get(nPst);
        if (kpachf != pst.getKpachfa(sIdTAddr)) {
            int krossf = pst.getKrossfa(sIdTAddr);
            int kolup = pst.getKolup();
            int kolfa = kpachf*kolup + krossf;
            pst.setKpachfa(sIdTAddr, kpachf);
            if (pst.getKolfa(sIdTAddr) != kolfa) {
                pst.setKolfa(sIdTAddr, kolfa);
                tvPstKolfa.setText(Integer.toString(kolfa));

                frKolf(pst);
            }
        }
    }

    /**
     * Here kolfa is stored and frKolf runs whenever krossf changes, without the second comparison
     * the other two methods make.
     */
    private void frChangeKrossf() {
        int krossf = 0;
        try {
            krossf = Integer.parseInt(etPstKRossf.getText().toString());
        } catch (NumberFormatException e) {
            krossf = 0;
        }
        DataPst pst = aPst.get(nPst);
        if (krossf != pst.getKrossfa(sIdTAddr)) {
            int kpachf = pst.getKpachfa(sIdTAddr);
            int kolup = pst.getKolup();
            int kolfa = kpachf*kolup + krossf;
            pst.setKrossfa(sIdTAddr,krossf);
            pst.setKolfa(sIdTAddr, kolfa);
            tvPstKolfa.setText(Integer.toString(kolfa));

            frKolf(pst);
       }
    }

    /**
     * Copies getKolti() into both kolfa and krossf for the current address. krossf is stored
     * before the field is set, so the watcher then sees no change and does not add kpachf*kolup.
     * For example, kolti 20 with kpachf 2 and kolup 10 leaves kolfa at 20.
     */
    public void onFromOstt(View v) {
        DataPst pst = aPst.get(nPst);
        int kolfa = pst.getKolti();
        pst.setKolfa(sIdTAddr, kolfa);
        tvPstKolfa.setText(Integer.toString(kolfa));
        pst.setKrossfa(sIdTAddr,kolfa);
        etPstKRossf.setText(Integer.toString(kolfa));

        frKolf(pst);
    }

    private void frKolf(DataPst pst) {
        // The item's kolf is taken from getKolfa called with an empty id. It and its views are
        // updated only when that value differs from the stored kolf.
        int kolf = pst.getKolfa("");
        if (pst.getKolf() != kolf) {
            pst.setKolf(kolf);
            tvPstKolf.setText(Integer.toString(kolf));

            // akol is set again to its own value before akol and getAkolt are redrawn.
            pst.setAkol(pst.getAkol());
            tvPstAkol.setText(pst.getAkol());
            tvPstAkolt.setText(pst.getAkolt());

            fSetColor();
        }
    }

    /**
     * Posts the current item and its counts for the current address, then moves on without waiting
     * for the answer.
     */
    public void onSave(View v) {

        final ProgressBar progressBar = findViewById(R.id.pbPst);
        progressBar.setVisibility(View.VISIBLE);

        // In "yyyy-MM-dd_HH:mm:ss" the first ten characters are the date and characters 11 to 18
        // the time.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(Calendar.getInstance().getTime());

        String cDt=timeStamp.substring(0,10);
        String cTm=timeStamp.substring(11,19);

        DataPst pst = aPst.get(nPst);

        map.put("mol", sMol);
        map.put("kodtov", pst.getKodtov());
        map.put("akol", pst.getAkol());
        int nkolt=pst.getKolt();
        int nkoltr=pst.getKoltr();
        int nkoltm=pst.getKoltm();
        // kols, kolsr and kolsm, and their per-address copies below, are sent from kolt, koltr and
        // koltm, not from the item's kols fields.
        map.put("kols", Integer.toString(nkolt));
        map.put("kolsr", Integer.toString(nkoltr));
        map.put("kolsm", Integer.toString(nkoltm));
        map.put("kolf", Integer.toString(pst.getKolf()));
        map.put("kolup", Integer.toString(pst.getKolup()));
        map.put("dt", cDt);
        map.put("tm", cTm);
        map.put("id_taddr", sIdTAddr);
        map.put("kpachfa", Integer.toString(pst.getKpachfa(sIdTAddr)));
        map.put("krossfa", Integer.toString(pst.getKrossfa(sIdTAddr)));
        map.put("kolfa", Integer.toString(pst.getKolfa(sIdTAddr)));
        map.put("kolsa", Integer.toString(nkolt));
        map.put("kolsra", Integer.toString(nkoltr));
        map.put("kolsma", Integer.toString(nkoltm));

        // The counts are captured for the toast, because a different entry is on screen by the
        // time the answer arrives.
        final int kpachf = pst.getKpachfa(sIdTAddr);
        final int krossf = pst.getKrossfa(sIdTAddr);

        requestJson = new JsonObjectRequest(Request.Method.POST, url_pst_save, new JSONObject(map),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.INVISIBLE);
                        try {
                            // A success value other than "1" only hides the progress bar.
                            String lsuccess = response.getString("success");
                            if (lsuccess.equals("1")) {
                                String sOk = "Ok:" + Integer.toString(kpachf) + "+" + Integer.toString(krossf);
                                Toast.makeText(getApplicationContext(),
                                        sOk, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException je) {
                            Toast.makeText(getApplicationContext(),
                                    "Ошибка", Toast.LENGTH_SHORT).show();
                            Log.d(LOG_TAG, "Ошибка при обработке lsuccess");
                            je.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                    }
                });
        queueSave.add(requestJson);

        // Saving the last entry appends a new blank, and in either case the last entry becomes
        // current. With five entries, saving index 4 makes six and shows index 5, while saving
        // index 2 shows index 4.
        if (nPst==aPst.size()-1) { pstAddEmpty(); }
        nPst=aPst.size()-1;
        pstSay();
    }

    /**
     * Colours the name and code backgrounds of the current item. A kolf of 0 gives the neutral
     * colour and black text, and only that branch sets a text colour. Otherwise an item with a
     * date compares kolf with getKolsi and one without compares with getKolti: equal gives colorP,
     * more gives colorE and less gives colorC. So kolf 7 against 5 gives colorE, and a kolf of 0
     * stays neutral even when the reference is also 0.
     */
    private void fSetColor() {
        DataPst pst = aPst.get(nPst);
        String colorT = "#000000";
        String colorN = "#FFFFF0";
        String colorP = "#03FAD5";
        String colorC = "#FFDE03";
        String colorE = "#F7ABAB";
        if (pst.getKolf()==0) {
            tvPstInf.setBackgroundColor(Color.parseColor(colorN));
            tvPstKodtov.setBackgroundColor(Color.parseColor(colorN));
            tvPstInf.setTextColor(Color.parseColor(colorT));
            tvPstKodtov.setTextColor(Color.parseColor(colorT));
        }
        else if ((pst.getKolf()==pst.getKolsi())&&(pst.getDt().length()>0)) {
            tvPstInf.setBackgroundColor(Color.parseColor(colorP));
            tvPstKodtov.setBackgroundColor(Color.parseColor(colorP));
        }
        else if ((pst.getKolf()>pst.getKolsi())&&(pst.getDt().length()>0)) {
            tvPstInf.setBackgroundColor(Color.parseColor(colorE));
            tvPstKodtov.setBackgroundColor(Color.parseColor(colorE));
        }
        else if ((pst.getKolf()<pst.getKolsi())&&(pst.getDt().length()>0)) {
            tvPstInf.setBackgroundColor(Color.parseColor(colorC));
            tvPstKodtov.setBackgroundColor(Color.parseColor(colorC));
        }
        else {
            if (pst.getKolf()==pst.getKolti()) {
                tvPstInf.setBackgroundColor(Color.parseColor(colorP));
                tvPstKodtov.setBackgroundColor(Color.parseColor(colorP));
                Log.d(LOG_TAG, "2.Совпадает, colorP"+pst.getKodtov());
                Log.d(LOG_TAG, "kolf:"+Integer.toString(pst.getKolf())); Log.d(LOG_TAG, "kols:"+Integer.toString(pst.getKols()));
            } else if (pst.getKolf()>pst.getKolti()) {
                tvPstInf.setBackgroundColor(Color.parseColor(colorE));
                tvPstKodtov.setBackgroundColor(Color.parseColor(colorE));
            } else if (pst.getKolf()<pst.getKolti()) {
                tvPstInf.setBackgroundColor(Color.parseColor(colorC));
                tvPstKodtov.setBackgroundColor(Color.parseColor(colorC));
            }
        }
    }

    /**
     * Opens the candidate list only after a search that returned several hits; the choice comes
     * back under REQUEST_CODE_PSTTOV.
     */
    public void onPstInf(View v) {

        if (listPstTov.size()>0) {
            Intent intent = new Intent(this, PstTovActivity.class);
            intent.putStringArrayListExtra("atov", listPstTov);
            startActivityForResult(intent, REQUEST_CODE_PSTTOV);
        }
    }

    /**
     * Opens a dialog prefilled with the current remark, with the item's code and name as its
     * message. On Ok the text is posted untrimmed, with mol and kodtov, through the shared map.
     * The item and its label get the trimmed text, cut to ten characters on screen and without the
     * "Прим:" prefix that pstSay adds. Errors from the post are ignored, and Cancel changes
     * nothing.
     */
    public void onPstRem(View v) {

        context=this;

        String sRem = "";
        String sMessage = "";
        // If nPst were outside aPst, the dialog would open with an empty remark and message.
        if (nPst<=aPst.size()-1) {
            DataPst pst = aPst.get(nPst);
            sRem = pst.getRem();
            sMessage=pst.getKodtov() + " " + pst.getInf();
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Примечание");
        final EditText input = new EditText(this);
        alert.setMessage(sMessage);
        input.setText(sRem);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String sRem = input.getText().toString();
                if (nPst<=aPst.size()-1) {

                    DataPst pst = aPst.get(nPst);

                    map.put("mol", sMol);
                    map.put("kodtov", pst.getKodtov());
                    map.put("rem", sRem);

                    requestJson = new JsonObjectRequest(Request.Method.POST, url_pst_rem, new JSONObject(map),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        String lsuccess = response.getString("success");
                                        if (lsuccess.equals("1")) {
                                            String sOk = "Ok";
                                            Toast.makeText(getApplicationContext(),
                                                    sOk, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException je) {
                                        Toast.makeText(getApplicationContext(),
                                                "Ошибка", Toast.LENGTH_SHORT).show();
                                        Log.d(LOG_TAG, "onSave: Ошибка при обработке");
                                        je.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            });
                    queueSave.add(requestJson);

                    // The label is updated at once, without waiting for the server's answer.
                    if (sRem.trim().length()<=10) {tvPstRem.setText(sRem.trim());}
                    else {tvPstRem.setText(sRem.trim().substring(0,10));}
                    pst.setRem(sRem.trim());
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Canceled.
            }
        });

        alert.show();
    }

}
