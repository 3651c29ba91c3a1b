/*
 * Shows the strings from the "atov" extra as a plain list. On a tap, it returns the tapped index
 * to the caller and closes.
 */
package ru.galrevex.poinvent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Lists the goods that a stock count lookup found ("atov") and returns the position of the tapped
 * one as text in "ntov".
 */
public class PstTovActivity extends AppCompatActivity {
    final String LOG_TAG = "myLogs";
    ArrayList<String> aTov = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pst_tov);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The list is shown in the order received, so position n here is element n of the
            // caller's list.
            aTov = extras.getStringArrayList("atov");
        }

        ListView lvPstTov = findViewById(R.id.lvPstTov);
        lvPstTov.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, aTov));

        // Обработчик клика: возвращаем номер товара в списке
        lvPstTov.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                // The zero-based position is sent as text, so the second row gives "1". A back
                // press sets no result, so the caller gets RESULT_CANCELED without "ntov".
                intent.putExtra("ntov", Integer.toString(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
