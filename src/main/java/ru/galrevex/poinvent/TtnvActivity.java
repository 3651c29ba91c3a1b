/*
 * Loads per-item totals for one document from a second endpoint and lists them with
 * ListTovvAdapter. Each item carries klchk and kpos counts from the reply, and the header shows
 * their sums over all items. fListTtn opens PbgTovLttnActivity for one item, passing the document
 * id, the item's code and isbn, and a built text label.
 */
package ru.galrevex.poinvent;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TtnvActivity extends AppCompatActivity {

    String sIdDts;
    String sInfs;

    int kPos;
    int kTtn;
    int kPosP;
    int kTtnP;

    String url;

    JSONObject tJson;
    JSONArray ajTov;

    private static String url_tov = "https://server.example/dtsk_select_v.php";

    VolleyService mVolleyService = new VolleyService(this);

    ArrayList<DataTov> aTovs = new ArrayList<>();

    final String LOG_TAG = "myLogs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        sIdDts = extras.get("id_dts").toString();
        // Both the id_dts and infs extras are required; the header shows infs after "ТТН: ".
        sInfs = extras.get("infs").toString();

        // Uses the same query form as the check screen, so id "7" gives
        // "...dtsk_select_v.php?id_dts=7".
        url = url_tov + "?id_dts=" + sIdDts;

        setContentView(R.layout.activity_ttnv);
        TextView tvTtn = findViewById(R.id.tvTtn);
        tvTtn.setText("ТТН: "+sInfs);
        loadJSONFromURL(url);

    }

    private void loadJSONFromURL(String url) {
        mVolleyService.getDataVolley(url, new VolleyCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    ajTov = response.getJSONArray("atovs");
                    aTovs.clear();

                    // An empty array returns before the adapter is set, leaving the list and
                    // totals untouched.
                    if (ajTov.length()<=0) return;
                    try {
                        for (int i = 0,klen = ajTov.length(); i < klen ; i++) {
                            tJson = ajTov.getJSONObject(i);

                            // The three counters after kolup are fixed at 0; this screen reads
                            // klchk and kpos instead. A non-numeric value in either ends the loop
                            // through the NumberFormatException handler.
                            DataTov dTov = new DataTov(tJson.getString("id").trim(),
                                    tJson.getString("kodtov").trim(), tJson.getString("inf").trim(),
                                    tJson.getString("isbn").trim(), tJson.getString("nn").trim(),
                                    Integer.parseInt(tJson.getString("koln")),
                                    Integer.parseInt(tJson.getString("kpachn")),
                                    Integer.parseInt(tJson.getString("krossn")),
                                    Integer.parseInt(tJson.getString("kolup")),0,0,0);

                            // The check and change flags are cleared, since nothing is saved from
                            // this screen.
                            dTov.setLchk(false);
                            dTov.setLchg(false);
                            dTov.setKlchk(Integer.parseInt(tJson.getString("klchk")));
                            dTov.setKpos(Integer.parseInt(tJson.getString("kpos")));

                            aTovs.add(dTov);
                        }

                        // по окончанию загрузки показываем список и итоги
                        ListView lvTtnvTov = findViewById(R.id.lvTtnvTov);

                        ListTovvAdapter listTovvAdapter = new ListTovvAdapter(TtnvActivity.this,
                                R.layout.list_item_tovv, aTovs);
                        lvTtnvTov.setAdapter(listTovvAdapter);

                        // These are sums, not counts: items with klchk 2 and 3 and kpos 5 and 4
                        // show 5 and 9.
                        int kIP = 0;
                        int kIV = 0;
                        for (int i=0, kl = aTovs.size(); i < kl; i++) {
                            kIP += aTovs.get(i).getKlchk();
                            kIV += aTovs.get(i).getKpos();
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
                    Log.d(LOG_TAG, "Ошибка загрузки ТТН "+tJson);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Load Ttn", error.toString());
            }
        });
    }

    public void fListTtn(DataTov tov) {
        Intent intent = new Intent(this, PbgTovLttnActivity.class);
        // With inf "Книга", kodtov "K1", isbn "978" and id "10-20", the label becomes "ТН
        // Книга,K1,978,NN:10,20".
        String sInf = "ТН "+tov.getInf()+
                "," +tov.getKodtov()+","+tov.getIsbn()+
                "," +"NN:";
        // Hyphens in the id become commas only in the label; the raw id is passed unchanged as
        // id_dts.
        sInf += sIdDts.replace('-',',');
        intent.putExtra("id_dts", sIdDts);
        intent.putExtra("tov",sInf);
        intent.putExtra("kodtov",tov.getKodtov());
        intent.putExtra("isbn",tov.getIsbn());
        startActivity(intent);
    }

}
