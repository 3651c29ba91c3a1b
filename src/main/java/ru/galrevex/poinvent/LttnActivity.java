/*
 * Shows the DataTtn rows for one id_dtt and isbn pair and posts the user's checkbox changes back.
 * onCreate reads the intent extras, builds the query URL and starts the load. The success callback
 * parses the "attns" array into aTtns, then binds ListTtnAdapter to that same list, whose checkbox
 * listeners set lchk and lchg on the shared objects. onSaveChk sends only items with lchg set, and
 * a successful save clears lchg on every item.
 */
package ru.galrevex.poinvent;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LttnActivity extends AppCompatActivity {

    private static String url_all_ttn="https://inventory.example/dttk_select_n.php";
    private static String url_save="https://inventory.example/dt_save_dtsk_lchk.php";

    ListView lvLttn;
    TextView tvTov;
    private String sTovInf;
    String sIdDtt, sIsbn;

    VolleyService mVolleyService = new VolleyService(this);
    String url;

    JSONObject tJson;
    JSONArray ajTtn;
    ListView listViewTtn;

    final String LOG_TAG = "myLogs";
    /**
     * kSave is read again inside the response listener for the "Ok:" toast, so it holds the count
     * from the latest onSaveChk call.
     */
    int kSave, klen;
    ArrayList<DataTtn> aTtns = new ArrayList<DataTtn>();
    JsonObjectRequest requestJson;
    RequestQueue queueSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getIntent().getExtras();
        // Without extras no request is made and setContentView is never called.
        if(arguments!=null){
            sTovInf = arguments.get("tov").toString();
            sIdDtt = arguments.get("id_dtt").toString();
            sIsbn = arguments.get("isbn").toString();
            // Example: id_dtt 12 and isbn 978 give url_all_ttn + "?id_dtt=12&isbn=978"; the values
            // are appended as they are.
            url = url_all_ttn + "?id_dtt="+ sIdDtt + "&isbn=" + sIsbn;
            loadJSONFromURL(url);
        }
        queueSave = Volley.newRequestQueue(this);

    }

    private void loadJSONFromURL(String url) {
        mVolleyService.getDataVolley(url, new VolleyCallback() {
            @Override
            public void onSuccessResponse(final JSONObject result) {
                aTtns.clear();
                try {
                    ajTtn = result.getJSONArray("attns");
                    if (ajTtn.length() > 0) {
                        for (int n =0; n < ajTtn.length(); n++) {
                            try {
                                tJson = ajTtn.getJSONObject(n);
                                // Only the string "1" counts as ticked; any other value leaves
                                // lChk false.
                                boolean lChk = tJson.getString("lchk").equals("1");
                                // The inner catch takes only NumberFormatException. A missing key
                                // throws JSONException, which ends the loop through the outer
                                // catch. Example: if row 3 of 5 lacks "kolp", rows 1 and 2 stay in
                                // aTtns and rows 3 to 5 are dropped.
                                DataTtn datattn = new DataTtn(tJson.getString("dtsk_id").trim(),
                                        tJson.getString("kodtov").trim(),
                                        tJson.getString("pol_inf").trim(),
                                        tJson.getString("isbn").trim(),
                                        tJson.getString("dts_nttn").trim(),
                                        tJson.getString("dts_id").trim(),
                                        tJson.getString("kodtp").trim(),
                                        Integer.parseInt(tJson.getString("koln")),
                                        Integer.parseInt(tJson.getString("kpachn")),
                                        Integer.parseInt(tJson.getString("krossn")),
                                        Integer.parseInt(tJson.getString("kolup")),
                                        Integer.parseInt(tJson.getString("kolp")),
                                        Integer.parseInt(tJson.getString("kpachp")),
                                        Integer.parseInt(tJson.getString("krossp")),
                                        lChk);
                                // Loaded rows start unchanged, so onSaveChk sends only what the
                                // user clicks after loading.
                                datattn.setLchg(false);
                                aTtns.add(datattn);
                            } catch (NumberFormatException e) {
                                // A row with a bad number is left out; the rows after it still load.
                                e.printStackTrace();
                                Log.d(LOG_TAG, "Ошибка обработки " + tJson.toString());
                            }
                        }
                    }
                } catch (JSONException j) {
                    j.printStackTrace();
                    // tJson is a field, so this logs the last row read. If "attns" itself was
                    // missing, it is null or a row from an earlier load, and String.valueOf turns
                    // null into "null" without throwing.
                    Log.d(LOG_TAG, "Ошибка загрузки списка ТТН " + String.valueOf(tJson));
                }

                // The layout is set only here, after parsing, even when parsing failed. On a
                // network error the screen closes instead.
                setContentView(R.layout.activity_lttn);
                tvTov = findViewById(R.id.tvTov);
                tvTov.setText(sTovInf);
                lvLttn = findViewById(R.id.lvLttn);
                // The adapter is given aTtns itself, so checkbox clicks change the very objects
                // onSaveChk reads.
                ListTtnAdapter mListAdapter = new ListTtnAdapter(LttnActivity.this, R.layout.list_item_ttn, aTtns);
                lvLttn.setAdapter(mListAdapter);
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Load Ttn", error.toString());
                Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Builds one JSON object mapping each changed item's id to "1" or "0" and posts it. kSave counts
     * the changed items of this call.
     */
    public void onSaveChk(View view) {
        klen = aTtns.size();
        kSave = 0;
        JSONObject jObject = new JSONObject();
        String sLchk;
        if (klen > 0) {
            try {
                for (int n = 0; n < klen; n++) {
                    DataTtn datattn = aTtns.get(n);
                    // Each changed item becomes one key, its getId(), with its current tick state
                    // as the value. Example: items 17 ticked and 18 unticked, both changed, give
                    // {"17":"1","18":"0"} and kSave 2.
                    if (datattn.getLchg()) {
                        if (datattn.getLchk()) {
                            sLchk = "1";
                        } else {
                            sLchk = "0";
                        }
                        kSave = kSave + 1;
                        jObject.put(datattn.getId(), sLchk);
                    }
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }

        if (kSave > 0) {
            requestJson = new JsonObjectRequest(Request.Method.POST, url_save, jObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Any other "success" value leaves the lchg flags set and shows nothing,
                        // so the same items go out again on the next save; a missing key shows the
                        // error toast.
                        if (response.getString("success").equals("1")) {
                            // The saved lines count as unchanged again. The count shown is the
                            // number of lines sent: with 10 lines and 2 ticked, this shows "Ok:2".
                            for (DataTtn datattn : aTtns) datattn.setLchg(false);
                            String sOk = "Ok:" + Integer.toString(kSave);
                            Toast toast = Toast.makeText(getApplicationContext(), sOk, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (JSONException j) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT);
                        toast.show();
                        Log.d(LOG_TAG, "Ошибка при обработке lsuccess");
                        j.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure is only logged; the lchg flags stay set, so the changes
                    // are kept for another save.
                    Log.d(LOG_TAG, "Ошибка onErrorResponse:" + error.toString());
                }
            });
            queueSave.add(requestJson);

        }
    }

}
