/*
 * Loads and shows the DataTtn rows for one id_dts, optionally narrowed by isbn and kodtov.
 * onCreate reads the intent extras and builds the query URL. The success callback parses the
 * "attns" array into aTtns and only then sets the layout and binds ListTtnAdapter to that list,
 * while a load error closes the screen. Checkbox clicks in the rows update lchk and lchg on the
 * DataTtn objects held in aTtns.
 */
package ru.galrevex.poinvent;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LttntActivity extends AppCompatActivity {

    private static String url_all_ttn="https://inventory.example/dttk_select_t.php";
    private static String url_save="https://inventory.example/dt_save_dtsk_lchk.php";

    ListView lvLttn;
    TextView tvTov;
    private String sTovInf;
    String sIdDts, sIsbn, sKodtov;

    VolleyService mVolleyService = new VolleyService(this);
    String url;

    JSONObject tJson;
    JSONArray ajTtn;
    ListView listViewTtn;

    final String LOG_TAG = "myLogs";
    int kSave, klen;
    ArrayList<DataTtn> aTtns = new ArrayList<DataTtn>();
    JsonObjectRequest requestJson;
    RequestQueue queueSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getIntent().getExtras();
        // Without extras no request is made and no layout is ever set.
        if(arguments!=null){
            sTovInf = arguments.get("tov").toString();
            sIdDts = arguments.get("id_dts").toString();
            sIsbn = arguments.get("isbn").toString();
            sKodtov = arguments.get("kodtov").toString();
            Log.d(LOG_TAG, "id_dts=" + sIdDts + ", isbn=" + sIsbn + ", kodtov=" + sKodtov);
            url = url_all_ttn + "?id_dts="+ sIdDts;
            // Logged before the optional parameters are added, so the log shows only the id_dts
            // part.
            Log.d(LOG_TAG, "url=" + url);
            // Each filter is appended only when its extra is non-empty. Example: id_dts 5, no isbn
            // and kodtov A1 give url_all_ttn + "?id_dts=5&kodtov=A1".
            if (!sIsbn.isEmpty()) {
                 url = url + "&isbn=" + sIsbn;
            }
            if (!sKodtov.isEmpty()) {
                url = url + "&kodtov=" + sKodtov;
            }
            loadJSONFromURL(url);
        }
        queueSave = Volley.newRequestQueue(this);
    }

    private void loadJSONFromURL(String url) {
        mVolleyService.getDataVolley(url, new VolleyCallback() {
            @Override
            public void onSuccessResponse(final JSONObject result) {
                // Cleared first so a repeated load does not add rows twice.
                aTtns.clear();
                try {
                    ajTtn = result.getJSONArray("attns");
                    if (ajTtn.length() > 0) {
                        for (int n =0; n < ajTtn.length(); n++) {
                            try {
                                tJson = ajTtn.getJSONObject(n);
                                // Only the string "1" counts as ticked.
                                boolean lChk = tJson.getString("lchk").equals("1");
                                // A missing key throws JSONException, which the inner catch does
                                // not take: the loop ends and rows already added stay. Example: if
                                // row 3 of 5 lacks "kolp", only rows 1 and 2 are shown.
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
                                // Loaded rows start unchanged, so lchg becomes true only through a
                                // later checkbox click.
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
                    // tJson holds the last row read on any load, or null if no row was read yet;
                    // String.valueOf prints null without throwing.
                    Log.d(LOG_TAG, "Ошибка загрузки списка ТТН " + String.valueOf(tJson));
                }

                // Reuses the activity_lttn layout and ListTtnAdapter. The layout is set only after
                // a successful response; on an error the screen closes instead.
                setContentView(R.layout.activity_lttn);
                tvTov = findViewById(R.id.tvTov);
                tvTov.setText(sTovInf);
                lvLttn = findViewById(R.id.lvLttn);
                // The adapter is handed aTtns itself, so its checkbox listeners change these same
                // objects.
                ListTtnAdapter mListAdapter = new ListTtnAdapter(LttntActivity.this, R.layout.list_item_ttn, aTtns);
                lvLttn.setAdapter(mListAdapter);
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Load Ttn", error.toString());
                Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                // On a failed request the list is never shown: the toast appears and the activity
                // finishes.
                finish();
            }
        });
    }


}
