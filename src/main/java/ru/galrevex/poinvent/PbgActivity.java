/*
 * Lets the user narrow a list of downloaded rows through four chained spinners and then open the
 * matching rows on another screen. onCreate binds each spinner to its own string list and starts
 * one download. The success callback parses every row into aTtns and then fills the lists from the
 * top down: plan date, then fio, then dtt, then rn. Each list is rebuilt from aTtns, filtered by
 * the selections above it, and picking an item in a spinner rebuilds only the levels below it.
 * onListTtn applies all four selections to aTtns and passes the matches, with a summary string, to
 * LTtngActivity.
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbgActivity extends AppCompatActivity {

    private Spinner spDt, spFio, spDtt, spRn;
    private ArrayAdapter<String> spDtAdapter;
    private ArrayAdapter<String> spFioAdapter;
    private ArrayAdapter<String> spDttAdapter;
    private ArrayAdapter<String> spRnAdapter;

    /**
     * In sFio, sIdDtt and sIdRn an empty string means no filter on that level, because index 0 of
     * the fio, dtt and rn lists is always an empty entry. Before the rows are loaded the labels
     * are empty too, so onListTtn can run at any time.
     */
    String sDtt = "", sRn = "", sFio = "", sIdVFio, sIdDtt, sIdRn;

    private static String url_all_ttn = "https://inventory.example/pbt_select_g.php";

    final String LOG_TAG = "myLogs";

    VolleyService mVolleyService = new VolleyService(this);

    String url;

    JSONArray ajTtn;
    JSONObject tJson;

    /**
     * aTtns holds every downloaded row and is the single source that all four spinner lists and
     * fIniListTtn filter. aTtnp holds the subset picked for the next screen.
     */
    ArrayList<DataTtnList> aTtns = new ArrayList<>();
    ArrayList<DataTtnList> aTtnp = new ArrayList<>();

    String aDPlanS[][];
    String sDPlan = "";

    private List<String> listDt = new ArrayList<>();
    /**
     * Each label list runs in step with its id list: index i of listFio and of listIdFio describe
     * the same entry, so the listeners read both at the spinner position.
     */
    private List<String> listFio = new ArrayList<>();
    private List<String> listIdFio = new ArrayList<>();
    private List<String> listDtt = new ArrayList<>();
    private List<String> listIdDtt = new ArrayList<>();
    private List<String> listRn = new ArrayList<>();
    private List<String> listIdRn = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pbg);
        // The download is asynchronous, so the spinners bound below start on still-empty lists and
        // are filled only when the response arrives.
        loadJSONFromURL(url_all_ttn);

        spDt = findViewById(R.id.spdt);
        spDtAdapter =
                new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, listDt);
        spDtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDt.setAdapter(spDtAdapter);
        spDt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new plan date changes which rows every lower level may draw from, so all three
                // lower lists are rebuilt in top-down order.
                sDPlan = listDt.get(position);
                fIniSpFio();
                fIniSpDtt();
                fIniSpRn();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        spFio = findViewById(R.id.spfio);
        spFioAdapter =
                new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, listFio);
        spFioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFio.setAdapter(spFioAdapter);
        spFio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only dtt and rn depend on the chosen fio, so the plan-date list is left as it
                // is.
                sFio = listFio.get(position);
                sIdVFio = listIdFio.get(position);
                fIniSpDtt();
                fIniSpRn();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        spDtt = findViewById(R.id.spdtt);
        spDttAdapter =
                new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, listDtt);
        spDttAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDtt.setAdapter(spDttAdapter);
        spDtt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only rn depends on dtt. The id is stored because fIniSpRn and fIniListTtn filter
                // by sIdDtt, not by the label.
                sDtt = listDtt.get(position);
                sIdDtt = listIdDtt.get(position);
                fIniSpRn();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        spRn = findViewById(R.id.sprn);
        spRnAdapter =
                new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, listRn);
        spRnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRn.setAdapter(spRnAdapter);
        spRn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // rn is the last level, so a choice here only records the label and id that
                // fIniListTtn later reads.
                sRn = listRn.get(position);
                sIdRn = listIdRn.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void loadJSONFromURL(String url) {

        mVolleyService.getDataVolley(url, new VolleyCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    // A missing attns key or missing row field throws JSONException, which reaches
                    // the outer catch. Rows parsed before it stay in aTtns, and no spinner is
                    // filled.
                    ajTtn = response.getJSONArray("attns");
                    if (ajTtn.length() > 0) {
                        try {
                            for (int i = 0; i < ajTtn.length(); i++) {
                                tJson = ajTtn.getJSONObject(i);

                                // Rows are appended in response order. The four counters go
                                // through Integer.parseInt, so a non-numeric value throws
                                // NumberFormatException and ends the loop at that row.
                                aTtns.add(new DataTtnList(tJson.getString("dplan").trim(),
                                                          tJson.getString("fio").trim(),
                                                          tJson.getString("vfio_id").trim(),
                                                          tJson.getString("dtt_id").trim(),
                                                          tJson.getString("ndt").trim(),
                                                          tJson.getString("post_inf").trim(),
                                                          tJson.getString("rn_inf").trim(),
                                                          tJson.getString("rn_id").trim(),
                                                          tJson.getString("dts_nttn").trim(),
                                                          tJson.getString("dts_id").trim(),
                                                          tJson.getString("dts_stoim").trim(),
                                                          tJson.getString("pol_inf").trim(),
                                                          Integer.parseInt(tJson.getString("kol")),
                                                          Integer.parseInt(tJson.getString("kolp")),
                                                          Integer.parseInt(tJson.getString("klchk")),
                                                          Integer.parseInt(tJson.getString("kpos")))
                                             );
                            }
                            // spinners are filled only when every row was parsed
                            fIniSpDt();
                            fIniSpFio();
                            fIniSpDtt();
                            fIniSpRn();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Log.d(LOG_TAG, "Ошибка обработки " + tJson.toString());
                        }
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                    // String.valueOf prints null when the failure comes before any row was read
                    // into tJson.
                    Log.d(LOG_TAG, "Ошибка загрузки списка ТТН " + String.valueOf(tJson));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Load Ttn", error.toString());
            }
        });
    }

    /**
     * Collects the distinct plan dates of aTtns in first-seen order, with no empty entry, so some
     * date is always chosen once any row exists. For example, rows dated P1, P2, P1 give [P1, P2].
     */
    private void fIniSpDt() {
        String sDt;
        boolean lFound;

        DataTtnList object;
        listDt.clear();
        for (int i = 0; i < aTtns.size(); i++) {
            object = aTtns.get(i);
            sDt = object.getDplan();
            lFound = false;
            Iterator<String> it = listDt.iterator();
            while (it.hasNext()) {
                if (it.next().equals(sDt))
                {lFound = true; break;}
            }
            if (!lFound) {
                listDt.add(sDt);
            }
        }
        // The first date becomes the current plan so that the lower levels, built right after
        // this, have a filter. With no rows, sDPlan falls back to empty.
        if (listDt.size() > 0) {
            sDPlan = listDt.get(0);
            spDt.setSelection(0);
            spDtAdapter.notifyDataSetChanged();
        } else {sDPlan = "";}
    }

    /**
     * Rebuilds the fio list from rows of the current plan date, starting with the empty no-filter
     * entry. Names are deduplicated by label, and each keeps the vfio_id of the first row that
     * carried it.
     */
    private void fIniSpFio() {
        String sDt, sFioItem, sIdFio;
        boolean lFound;

        DataTtnList object;
        listFio.clear(); listIdFio.clear();
        listFio.add(""); listIdFio.add("");
        if (listDt.size() > 0) {
            for (int i = 0; i < aTtns.size(); i++) {
                object = aTtns.get(i);
                sDt = object.getDplan();
                if (sDt.equals(sDPlan)) {
                    sFioItem = object.getFio(); sIdFio = object.getVfio_id();
                    lFound = false;
                    Iterator<String> it = listFio.iterator();
                    while (it.hasNext()) {
                        if (it.next().equals(sFioItem)) {
                            lFound = true;
                            break;
                        }
                    }
                    if (!lFound) {
                        listFio.add(sFioItem);
                        listIdFio.add(sIdFio);
                    }
                }
            }
            if (listFio.size() > 0) {
                // Index 0 is the empty entry, so every rebuild resets fio to no filter.
                sFio = listFio.get(0); sIdVFio = listIdFio.get(0);
                spFio.setSelection(0);
                spFioAdapter.notifyDataSetChanged();
            } else {sFio = ""; sIdVFio = "";}
        }
    }

    /**
     * Lists the distinct dtt labels among rows of the current plan date and, when a fio is chosen,
     * of that fio. The label is post_inf followed by a comma and ndt when ndt is not empty:
     * post_inf A with ndt 12 gives A,12, and with an empty ndt just A. Labels are compared as
     * text, so two dtt_ids with the same label collapse to the first.
     */
    private void fIniSpDtt() {
        String sIdItem, sPost;
        boolean lFound;

        DataTtnList object;

        listDtt.clear(); listIdDtt.clear();
        listDtt.add(""); listIdDtt.add("");
        if (listDt.size() > 0) {
            if (listFio.size() > 0) {
                for (int i = 0; i < aTtns.size(); i++) {
                    object = aTtns.get(i);
                    if (object.getDplan().equals(sDPlan)) {
                        // fio is matched by its name in sFio, not by sIdVFio.
                        if (sFio.isEmpty() || object.getFio().equals(sFio)) {
                            sPost = object.getPost_inf();
                            if (!object.getNdt().isEmpty()) {sPost = sPost + "," + object.getNdt();}
                            sIdItem = object.getDtt_id();
                            lFound = false;
                            Iterator<String> it = listDtt.iterator();
                            while (it.hasNext()) {
                                if (it.next().equals(sPost)) {
                                    lFound = true;
                                    break;
                                }
                            }
                            if (!lFound) {
                                listDtt.add(sPost);
                                listIdDtt.add(sIdItem);
                            }
                        }
                    }

                }
                if (listDtt.size() > 0) {
                    // This resets dtt to the empty entry, which fIniSpRn then reads as no dtt
                    // filter.
                    sDtt = listDtt.get(0); sIdDtt = listIdDtt.get(0);
                    spDtt.setSelection(0);
                    spDttAdapter.notifyDataSetChanged();
                } else {sDtt = ""; sIdDtt = "";}
            }
        }
    }

    /**
     * Lists the distinct rn_inf labels among rows that pass the plan-date, fio and dtt filters,
     * keeping the rn_id of the first row for each label. It reads sIdDtt, so fIniSpDtt must have
     * run before it, as the call order after loading and in the listeners provides.
     */
    private void fIniSpRn() {
        String sIdItem, sRnInf;
        boolean lFound;

        DataTtnList object;

        listRn.clear(); listIdRn.clear();
        listRn.add(""); listIdRn.add("");
        if (listDt.size() > 0) {
            if (listFio.size() > 0) {
                for (int i = 0; i < aTtns.size(); i++) {
                    object = aTtns.get(i);
                    if (object.getDplan().equals(sDPlan)) {
                        if (sFio.isEmpty() || object.getFio().equals(sFio)) {
                            // dtt is matched here by id, while the dtt list itself is deduplicated
                            // by label.
                            if (sIdDtt.isEmpty() || object.getDtt_id().equals(sIdDtt)) {
                                sRnInf = object.getRn_inf(); sIdItem = object.getRn_id();
                                lFound = false;
                                Iterator<String> it = listRn.iterator();
                                while (it.hasNext()) {
                                    if (it.next().equals(sRnInf)) {
                                        lFound = true;
                                        break;
                                    }
                                }
                                if (!lFound) {
                                    listRn.add(sRnInf);
                                    listIdRn.add(sIdItem);
                                }
                            }
                        }
                    }

                }
                if (listRn.size() > 0) {
                    sRn = listRn.get(0); sIdRn = listIdRn.get(0);
                    spRn.setSelection(0);
                    spRnAdapter.notifyDataSetChanged();
                } else {sRn = ""; sIdRn = "";}
            }
        }
    }


    /**
     * Applies all four current selections to aTtns and collects the matches into aTtnp as the same
     * objects, not copies. Each match gets setLchk(true), which stays on that object in aTtns for
     * later calls too.
     */
    private void fIniListTtn() {
        DataTtnList object;

        aTtnp.clear();
        if (listDt.size() > 0) {
            if (listFio.size() > 0) {
                for (int i = 0; i < aTtns.size(); i++) {
                    object = aTtns.get(i);
                    if (object.getDplan().equals(sDPlan)) {
                        if (sFio.isEmpty() || object.getFio().equals(sFio)) {
                            if (sIdDtt.isEmpty() || object.getDtt_id().equals(sIdDtt)) {
                                if (sIdRn.isEmpty() || object.getRn_id().equals(sIdRn)) {
                                    object.setLchk(true);
                                    aTtnp.add(object);
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Builds the filtered rows and sends them as a serializable list in a Bundle, under the key
     * ARRAYLIST inside the extra BUNDLE, together with a readable summary under inf.
     */
    public void onListTtn(View v) {
        Intent intent = new Intent(PbgActivity.this, LTtngActivity.class);

        fIniListTtn();

        Bundle rBundle = new Bundle();
        rBundle.putSerializable("ARRAYLIST", aTtnp);
        intent.putExtra("BUNDLE", rBundle);
        // For example, fio F, plan P, an empty dtt and rn R give F,P,R. With no fio chosen, the
        // summary starts with a comma, as in ,P.
        String sInf = sFio + "," + sDPlan;
        if (!sDtt.isEmpty()) {sInf = sInf + "," + sDtt;}
        if (!sRn.isEmpty()) {sInf = sInf + "," + sRn;}
        intent.putExtra("inf", sInf);
        startActivity(intent);
    }

}
