/*
 * Loads the goods of one document from the server by its id, shows them with ListTovgAdapter and
 * displays how many are checked out of the total. The same aTovs list that the adapter shows is
 * what onSaveChk later scans. It posts one JSON object mapping the id of each item whose lchg flag
 * is set to "1" or "0" for its lchk flag. Loading goes through VolleyService, while saves go
 * through queueSave, which onCreate creates.
 */
package ru.galrevex.poinvent;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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

public class TtngActivity extends AppCompatActivity {

    String sIdDts;
    String sInf;

    int kSave;
    int klen;
    int kPos;
    int kTtn;
    int kPosP;
    int kTtnP;
    String url;
    /**
     * Base address for the GET; onCreate appends the document id as the query parameter id_dts.
     */
    private static String url_tov = "https://server.example/dtsk_select_s.php";
    private static String url_save = "https://server.example/dt_save_dtsk_lchk.php";

    /**
     * The field initialiser runs with the activity as context, before onCreate.
     */
    VolleyService mVolleyService = new VolleyService(this);
    RequestQueue queueSave;
    JsonObjectRequest requestJson;
    JSONObject tJson;
    JSONArray ajTov;

    ArrayList<DataTov> aTovs = new ArrayList<>();

    final String LOG_TAG = "myLogs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The intent must carry both id_dts and inf extras; their values are turned into strings
        // with toString.
        sIdDts = extras.get("id_dts").toString();
        sInf = extras.get("inf").toString();

        // The id is appended as is, so "12-5" gives "...dtsk_select_s.php?id_dts=12-5".
        url = url_tov + "?id_dts=" + sIdDts;

        setContentView(R.layout.activity_ttng);
        TextView tvTtn = findViewById(R.id.tvTtn);
        tvTtn.setText(sInf);

        ListView lvTtnTov = findViewById(R.id.lvTtnTov);
        lvTtnTov.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                DataTov item=(DataTov)parent.getItemAtPosition(position);
            }
        };
        lvTtnTov.setOnItemClickListener(itemListener);

        loadJSONFromURL(url);
        // Used only by onSaveChk; loading does not need it.
        queueSave = Volley.newRequestQueue(this);
    }

    private void loadJSONFromURL(String url) {
        mVolleyService.getDataVolley(url, new VolleyCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    ajTov = response.getJSONArray("atovs");
                    // Because the list is cleared first, an empty "atovs" array leaves it empty.
                    // The early return then skips the adapter and the counters, which keep their
                    // layout values.
                    aTovs.clear();

                    if (ajTov.length()<=0) return;
                    try {
                        // The loop's own klen hides the field of the same name.
                        for (int i = 0,klen = ajTov.length(); i < klen ; i++) {
                            tJson = ajTov.getJSONObject(i);

                            // Numeric fields arrive as strings. A non-numeric one throws
                            // NumberFormatException, which ends the loop with the items parsed so
                            // far left in aTovs but no adapter attached.
                            DataTov dTov = new DataTov(tJson.getString("id").trim(),
                                    tJson.getString("kodtov").trim(), tJson.getString("inf").trim(),
                                    tJson.getString("isbn").trim(), tJson.getString("nn").trim(),
                                    Integer.parseInt(tJson.getString("koln")),
                                    Integer.parseInt(tJson.getString("kpachn")),
                                    Integer.parseInt(tJson.getString("krossn")),
                                    Integer.parseInt(tJson.getString("kolup")),
                                    Integer.parseInt(tJson.getString("kolp")),
                                    Integer.parseInt(tJson.getString("kpachp")),
                                    Integer.parseInt(tJson.getString("krossp")));
                            String slChk = tJson.getString("lchk").trim();
                            // Anything other than an empty string or "0" counts as checked: "1"
                            // and "2" give true, while "" and "0" give false.
                            boolean lChk = ((!slChk.isEmpty()) && (!(slChk.equals("0"))));
                            dTov.setLchk(lChk);
                            // All items start unchanged, so a save straight after loading sends
                            // nothing.
                            dTov.setLchg(false);

                            aTovs.add(dTov);
                        }

                        ListView lvTtnTov = findViewById(R.id.lvTtnTov);
                        // attach the adapter to the list
                        ListTovgAdapter listTovgAdapter = new ListTovgAdapter(TtngActivity.this,
                                R.layout.list_item_tovg, aTovs);
                        lvTtnTov.setAdapter(listTovgAdapter);

                        // по окончанию загрузки показываем итоги: отмечено и всего товаров
                        int kIP = 0;
                        // For example, five items with two of them flagged lchk show 2 and 5.
                        int kIV = aTovs.size();
                        for (int i=0; i < kIV; i++) {
                            if (aTovs.get(i).getLchk()) kIP++;
                        }
                        TextView tvIP = findViewById(R.id.tvIP);
                        tvIP.setText( Integer.toString( kIP));
                        TextView tvIV = findViewById(R.id.tvIV);
                        tvIV.setText( Integer.toString( kIV));

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Log.d(LOG_TAG, "Ошибка обработки JSON "+tJson.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // tJson is still null here if reading "atovs" fails before any element is
                    // parsed.
                    Log.d(LOG_TAG, "Ошибка загрузки ТТН "+tJson);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Load Ttn", error.toString());
            }
        });
    }

    /**
     * Public handler taking a View; it builds the save request from aTovs.
     */
    public void onSaveChk(View view){
        klen = aTovs.size();
        // kSave is a field because the response listener reads it later to report how many items
        // were sent.
        kSave = 0;

        JSONObject jObject = new JSONObject();

        if (klen>0) {
            String cLchk;
            DataTov tov;
            try {
                for (int i = 0; i < klen; ++i) {
                    tov = aTovs.get(i);
                    // Only items with lchg set are sent. For three items where the first is
                    // changed and checked and the third is changed and unchecked, the body is
                    // {id1:"1", id3:"0"} and kSave is 2.
                    if (tov.getLchg()) {
                        if (tov.getLchk()) { cLchk = "1"; } else { cLchk = "0"; }
                        ++kSave;
                        // Equal ids share one key, so the later value wins while kSave still
                        // counts both.
                        jObject.put(tov.getId(), cLchk);
                    }
                }
            } catch(JSONException js) {
                js.printStackTrace();
            }
        }

        // With no changed items, no request is made and nothing is shown.
        if (kSave > 0) {
            requestJson = new JsonObjectRequest (Request.Method.POST, url_save, jObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only a "success" of exactly "1" shows the count. Any other value shows
                        // nothing, and a missing key shows "Ошибка".
                        if (response.getString("success").equals("1")) {
                            // kSave is read when the reply arrives, so a second save started in
                            // between changes the number shown.
                            String sOk = "Ok:"+Integer.toString(kSave);
                            Toast.makeText(getApplicationContext(), sOk, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException je) {
                        Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                        Log.d(LOG_TAG, "Ошибка при обработке lsuccess");
                        je.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(LOG_TAG, "Ошибка onErrorResponse:"+error.toString() );
                }
            });
            // The lchg flags are left set, so each later save resends every item changed since
            // loading.
            queueSave.add(requestJson);
        }
    }

}
