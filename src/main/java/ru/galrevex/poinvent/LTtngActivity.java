/*
 * Shows a list of marked TTN records passed in from the previous screen, and opens further screens
 * from them. onCreate reads an "inf" caption and a serializable ArrayList of DataTtnList from the
 * Intent and binds them to a list view. fListTov opens TtngActivity for one record. onTtng joins
 * the ids of all records and opens TtnvActivity. Both methods write the shared sIdDts field before
 * starting their activity.
 */
package ru.galrevex.poinvent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class LTtngActivity extends AppCompatActivity {
    final String LOG_TAG = "myLogs";
    ListView lvLttng, listViewTtn;
    TextView tvTtn;
    String sIdDts, sInfs;
    ArrayList<DataTtnList> aTtnp = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Получить переданные данные
        Intent intent = getIntent();
        // The Intent must carry both an "inf" extra and a "BUNDLE" bundle holding "ARRAYLIST". If
        // either is absent, onCreate fails on a null value.
        String sInf = intent.getExtras().get("inf").toString();
        Bundle b = intent.getBundleExtra("BUNDLE");
        aTtnp = (ArrayList<DataTtnList>) b.getSerializable("ARRAYLIST");

        setContentView(R.layout.activity_lttng);

        tvTtn = findViewById(R.id.tvTtn);
        tvTtn.setText(sInf);

        // Создание списка отмеченных ТТН
        lvLttng = findViewById(R.id.lvLttng);
        // The adapter gets this activity as its context and the same list that onTtng reads later,
        // so both see the same records.
        ListTtngAdapter listTtngAdapter = new ListTtngAdapter(this, R.layout.list_item_pbg, aTtnp);
        lvLttng.setAdapter(listTtngAdapter);
    }

    // Открыть список товаров ТТН
    public void fListTov(DataTtnList ttn) {
        Intent intent = new Intent(this, TtngActivity.class);
        sIdDts = ttn.getDts_id();
        // With ndt "15", pol_inf "A" and dts_stoim "100", the caption becomes "ТН 15,A,100".
        final String sInf = "ТН " + ttn.getNdt() + "," + ttn.getPol_inf()
                + "," + ttn.getDts_stoim();
        intent.putExtra("id_dts", sIdDts);
        intent.putExtra("inf", sInf);
        startActivity(intent);
    }

    // Нажатие кнопки
    public void onTtng(View v) {
        Intent intent = new Intent(this, TtnvActivity.class);

        // With no marked TTN, the user only sees a message and no screen is opened.
        if (aTtnp.size() == 0)          // Если список пуст
            Toast.makeText(getApplicationContext(),
                    "Нет отмеченных ТТН!", Toast.LENGTH_LONG).show();
        else {
            // Both strings are reset here because sIdDts may still hold a single id left by
            // fListTov.
            sIdDts = "";
            sInfs = "";
            DataTtnList ttn;
            for (int n = 0; n < aTtnp.size(); n++){
                ttn = aTtnp.get(n);
                // The separators come before every item after the first. Ids "7" and "9" with nttn
                // "a" and "b" give "7-9" and "a,b".
                if (n > 0) {
                    sIdDts += "-";
                    sInfs += ",";
                }
                sIdDts += ttn.getDts_id();
                sInfs += ttn.getDts_nttn();
            }
            intent.putExtra("id_dts", sIdDts);
            intent.putExtra("infs", sInfs);
            startActivity(intent);
        }
    }
}
