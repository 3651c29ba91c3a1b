/*
 * Shows the rows linked to one dts item, loaded by id_dts and optionally narrowed by isbn and
 * kodtov, and sends the user's changed check flags back to the server. onCreate reads the item
 * data from the intent extras and starts the download. The success callback fills aTtns and marks
 * every row as unchanged, and only then sets the layout and binds PbgTovLttnAdapter to the list.
 * onSaveChk later walks the same aTtns, posts the rows whose changed flag is set, and clears those
 * flags when the server answers success 1.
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

public class PbgTovLttnActivity extends AppCompatActivity {

    TextView tvTov;
    private String sTovInf;
    String sIdDts, sIsbn, sKodtov;

    private static String url_all_ttn = "https://inventory.example/dtsk_select_t.php";
    private static String url_save = "https://inventory.example/dt_save_dtsk_lchk.php";

    final String LOG_TAG = "myLogs";

    VolleyService mVolleyService = new VolleyService(this);

    String url;

    JsonObjectRequest requestJson;
    RequestQueue queueSave;

    JSONArray ajTtn;
    JSONObject tJson;

    ArrayList<DataTtn> aTtns = new ArrayList<>();

    ListView listViewTtn, lvLttn;
    /**
     * kSave and klen are fields so that the save response listener can still report the count
     * after onSaveChk has returned.
     */
    int kSave, klen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getIntent().getExtras();
        if(arguments!=null) {
            // All four extras must be present, since toString is called on whatever get returns.
            sTovInf = arguments.get("tov").toString();
            sIdDts = arguments.get("id_dts").toString();
            sIsbn = arguments.get("isbn").toString();
            sKodtov = arguments.get("kodtov").toString();

            // For example, id_dts 5, an empty isbn and kodtov K give url_all_ttn followed by
            // ?id_dts=5&kodtov=K.
            url = url_all_ttn + "?id_dts=" + sIdDts;
            if (!sIsbn.isEmpty()) {
                url = url + "&isbn=" + sIsbn;
            }
            if (!sKodtov.isEmpty()) {
                url = url + "&kodtov=" + sKodtov;
            }

            loadJSONFromURL(url);

        }

        // This is a separate queue for save requests; loading goes through VolleyService instead.
        queueSave = Volley.newRequestQueue( this );
    }

    private void loadJSONFromURL(String url) {

        mVolleyService.getDataVolley(url, new VolleyCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                // Clearing first means each response replaces the current rows instead of adding
                // to them.
                aTtns.clear();
                try {
                    ajTtn = response.getJSONArray("attns");
                    if (ajTtn.length() > 0) {
                        for (int i = 0; i < ajTtn.length(); i++) {
                            try {
                                tJson = ajTtn.getJSONObject(i);

                                // Only the text 1 counts as checked; any other value, including 0
                                // or empty, reads as false.
                                boolean lchk = tJson.getString("lchk").equals("1");
                                DataTtn ttn = new DataTtn(tJson.getString("dtsk_id").trim(),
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
                                                          lchk
                                                         );
                                // Every loaded row starts unchanged, so onSaveChk sends nothing
                                // until a row's changed flag is set again.
                                ttn.setLchg(false);
                                aTtns.add(ttn);
                            } catch (NumberFormatException e) {
                                // A row with a bad number is left out; the rows after it still load.
                                e.printStackTrace();
                                Log.d(LOG_TAG, "Ошибка обработки " + tJson.toString());
                            }
                        }
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                    Log.d(LOG_TAG, "Ошибка загрузки списка ТТН " + String.valueOf(tJson));
                }

                // the list is shown even when parsing failed; on a network error the screen closes
                setContentView( R.layout.activity_lttn );
                tvTov = findViewById(R.id.tvTov);
                tvTov.setText(sTovInf);
                lvLttn = findViewById(R.id.lvLttn);

                // The adapter is handed aTtns itself, which is the list onSaveChk later reads.
                PbgTovLttnAdapter pbgTovLttnAdapter = new PbgTovLttnAdapter( PbgTovLttnActivity.this, R.layout.item_pbg_tov_lttn, aTtns );
                lvLttn.setAdapter( pbgTovLttnAdapter );
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Load Ttn",error.toString());
                Toast.makeText( getApplicationContext(), "Ошибка",Toast.LENGTH_SHORT ).show();
                finish();
            }
        });
    }

    /**
     * Builds one JSON object keyed by row id, holding 0 or 1 for the current check, from the rows
     * flagged as changed. For example, changed rows 17 (checked) and 20 (unchecked) give 17 to 1
     * and 20 to 0, both as strings. With no changed rows, nothing is sent.
     */
    public void onSaveChk(View v) {
        klen = aTtns.size();
        kSave = 0;
        JSONObject jObject = new JSONObject();

        if (klen > 0) {
            try {
                for (int i = 0; i < klen; i++) {
                    DataTtn ttn = aTtns.get(i);
                    if (ttn.getLchg()) {
                        String cLchk = "0";
                        if (ttn.getLchk()) {cLchk = "1";}
                        kSave++;
                        jObject.put(ttn.getId(), cLchk);
                    }
                }
            } catch (JSONException js) {js.printStackTrace();}
        }
        if (kSave > 0) {
            requestJson =
                    new JsonObjectRequest( Request.Method.POST,
                                           url_save,
                                           jObject,
                                           new Response.Listener<JSONObject>() {
                                               @Override
                                               public void onResponse(JSONObject response) {
                                                   try {
                                                       String lsuccess = response.getString( "success" );
                                                       // Any success value other than 1 leaves the flags
                                                       // set, so the same rows are sent again on the next
                                                       // save.
                                                       if( lsuccess.equals( "1" ) ) {
                                                           // The saved rows count as unchanged again. The
                                                           // count shown is the number of rows sent.
                                                           for (DataTtn ttn : aTtns) ttn.setLchg(false);
                                                           String sOk = "Ok:" + Integer.toString(kSave);
                                                           Toast.makeText( getApplicationContext(), sOk,Toast.LENGTH_SHORT ).show();
                                                       }
                                                   } catch( JSONException je ) {
                                                       Toast.makeText( getApplicationContext(), "Ошибка",Toast.LENGTH_SHORT ).show();
                                                       Log.d( LOG_TAG, "Ошибка при обработке lsuccess" );
                                                       je.printStackTrace();
                                                   }
                                               }
                                           },
                                           new Response.ErrorListener() {
                                               @Override
                                               public void onErrorResponse( VolleyError error ) {
                                                   // A failed request is only logged, and the changed
                                                   // flags stay set.
                                                   Log.d( LOG_TAG, "Ошибка onErrorResponse:" + error.toString() );
                                               }
                                           }
                    );

            queueSave.add( requestJson );
        }

    }
}
