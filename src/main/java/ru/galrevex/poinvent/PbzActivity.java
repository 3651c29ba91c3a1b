/*
 * Lets the user pick a group and then one ttn row of that group, and opens PbsTovActivity for that
 * row. onCreate requests JSON for the id_dtt extra and wires two spinners. The response fills the
 * group spinner from "arns" and keeps every "attns" row in aTtnAll. Choosing a group refilters
 * aTtnAll into listTtn and the parallel lists aTtnId and aTtnInf, whose indexes match the ttn
 * spinner's positions. LoadPbs then reads the last chosen ttn id and label.
 */
package ru.galrevex.poinvent;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbzActivity extends AppCompatActivity {
    VolleyService mVolleyService = new VolleyService(this);
    private Spinner spRn, spTtn;
    /**
     * Backing lists of the two spinner adapters; they are changed in place and the adapters
     * notified, so they must stay the same objects.
     */
    private List<String> listRn,listTtn;
    private ArrayAdapter<String> spRnAdapter, spTtnAdapter;
    private static String url_all_ttn = "https://inventory.example/pbt_select_z.php";
    String sIdDtt;
    private String sTtnInf;
    // aTtnAll starts empty, so a group chosen before any ttn row is loaded lists none.
    String[][] aTtnAll = new String[0][],aRnS;
    String url,sRnId;
    final String LOG_TAG = "myLogs";
    JSONObject tJson = null;
    JSONArray ajRn,ajTtn;
    String sTtnId = "";
    ArrayList<String> aTtnId = new ArrayList<>();
    ArrayList<String> aTtnInf = new ArrayList<>();

    public PbzActivity() {
        listRn= new ArrayList<>();
        listTtn= new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pbz);
        Bundle arguments = getIntent().getExtras();
        // Without extras no request is made and both spinners stay empty.
        if (arguments != null) {
            sIdDtt=arguments.get("id_dtt").toString();
            url = url_all_ttn+"?id_dtt="+sIdDtt;
            loadJSONFromURL(url);
        }
        spRn = findViewById(R.id.sprn);
        spRnAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listRn);
        spRnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRn.setAdapter(spRnAdapter);
        spRn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // aRnS rows are stored in the same order as listRn, so spinner position i maps
                // straight to the group id.
                sRnId = aRnS[i][0];
                listTtn.clear();
                aTtnId.clear();
                aTtnInf.clear();
                for (int j = 0; j< aTtnAll.length; j++) {
                    if (aTtnAll[j][0].equals(sRnId)) {
                        // The label joins the ttn number and pol_inf, e.g. dts_nttn "12" and
                        // pol_inf "A" give "12, A"; the same string goes to the spinner and to
                        // aTtnInf.
                        String sInf = aTtnAll[j][3] + ", " + aTtnAll[j][4];
                        listTtn.add(sInf);
                        aTtnId.add(aTtnAll[j][2]);
                        aTtnInf.add(sInf);
                    }
                }
                // If the chosen group has no rows, sTtnId and sTtnInf keep their previous values.
                if (aTtnId.size() > 0) {
                    sTtnId = aTtnId.get(0);
                    sTtnInf = aTtnInf.get(0);
                }
                spTtn.setSelection(0);
                spTtnAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spTtn = findViewById(R.id.spttn);
        spTtnAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listTtn);
        spTtnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTtn.setAdapter(spTtnAdapter);
        spTtn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // aTtnId and aTtnInf are filled in the same order as listTtn, so i indexes all
                // three.
                sTtnId = aTtnId.get(i);
                sTtnInf = aTtnInf.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    private void loadJSONFromURL(String url){
        // The callback uses spRn and spRnAdapter, which onCreate assigns only after calling this
        // method.
        mVolleyService.getDataVolley(url,new VolleyCallback() {

            @Override
            public void onSuccessResponse(JSONObject response) {
                // A JSON error stops all parsing; a number error only skips its own section
                try {
                    ajRn = response.getJSONArray("arns");
                    if (ajRn.length() > 0) {
                        try {
                            // Column 0 holds rn_id for matching ttn rows, column 1 holds rn_inf
                            // for display.
                            aRnS=new String[ajRn.length()][2];
                            for (int i = 0; i < aRnS.length; i++) {
                                tJson = ajRn.getJSONObject(i);
                                aRnS[i][0] = tJson.getString("rn_id").trim();
                                aRnS[i][1] = tJson.getString("rn_inf").trim();
                                listRn.add(aRnS[i][1]);
                            }
                            spRn.setSelection(0);
                            spRnAdapter.notifyDataSetChanged();
                            // Setting the first group here, before "attns" is parsed, makes the
                            // loop below keep only that group's ttn rows, matching what the group
                            // spinner shows first.
                            sRnId=aRnS[0][0];
                        } catch (NumberFormatException e) {
                            Log.d(LOG_TAG,"1.Ошибка обработки "+ tJson.toString());
                        }
                    }
                    ajTtn = response.getJSONArray("attns");
                    if (ajTtn.length() > 0) {
                        try {
                            // Columns are 0 rn_id, 1 rn_inf, 2 dts_id, 3 dts_nttn, 4 pol_inf;
                            // every row is kept so a later group choice can refilter without
                            // another request.
                            aTtnAll=new String[ajTtn.length()][5];
                            aTtnId.clear();
                            aTtnInf.clear();
                            for (int i = 0; i < aTtnAll.length; i++) {
                                tJson = ajTtn.getJSONObject(i);
                                aTtnAll[i][0] = tJson.getString("rn_id").trim();
                                aTtnAll[i][1] = tJson.getString("rn_inf").trim();
                                aTtnAll[i][2] = tJson.getString("dts_id").trim();
                                aTtnAll[i][3] = tJson.getString("dts_nttn").trim();
                                aTtnAll[i][4] = tJson.getString("pol_inf").trim();
                                if (aTtnAll[i][0].equals(sRnId)) {
                                    sTtnInf = aTtnAll[i][3] + ", " + aTtnAll[i][4];
                                    listTtn.add(sTtnInf);
                                    aTtnId.add(aTtnAll[i][2]);
                                    aTtnInf.add(sTtnInf);
                                }
                            }
                            // Defaults the chosen ttn to the first match, since the ttn spinner
                            // shows position 0.
                            if (aTtnId.size() > 0) {
                                sTtnId = aTtnId.get(0);
                                sTtnInf = aTtnInf.get(0);
                            }
                            spRn.setSelection(0);
                            spRnAdapter.notifyDataSetChanged();
                            sRnId=aRnS[0][0];
                        } catch (NumberFormatException e) {
                            Log.d(LOG_TAG,"1.Ошибка обработки "+ tJson.toString());
                        }
                    }
                } catch (JSONException e) {
                    Log.d(LOG_TAG,"Ошибка:"+ e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Load Ttn", error.toString());
            }

        });
    }
    /**
     * Opens PbsTovActivity for the chosen ttn row, passing its dts_id as "id_pbs" and its label as
     * "inf_pbs"; both stay "" and null if no row was ever chosen.
     */
    public void LoadPbs (View view) {
        Intent go_view_pbs = new Intent(this, PbsTovActivity.class);
        go_view_pbs.putExtra("id_pbs", sTtnId);
        go_view_pbs.putExtra("inf_pbs", sTtnInf);
        startActivity(go_view_pbs);
    }
}
