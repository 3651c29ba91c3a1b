/*
 * Shows the goods of one document, read from a cache file whose name arrives in the launching
 * intent, and returns the id of the tapped item to the caller as an "idtov" extra with RESULT_OK.
 * The loaded list is copied into aTovFull once. Each edit of the search field rebuilds aTov from
 * that copy and installs a fresh adapter, so the click handler always reads from the list
 * currently shown. The cache file is deleted in onDestroy only when the activity is really
 * finishing.
 */
package ru.galrevex.poinvent;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class TtnActivity extends AppCompatActivity {
    String sIdT;
    String sTtn;
    private String cacheFileName;
    int kIP;
    int kIV;
    int nPosition;
    /**
     * Starts as an empty list, so without extras or without a cache name the screen opens with no
     * items instead of failing.
     */
    ArrayList<DataTov> aTov = new ArrayList<>();
    private ListTovAdapter listTovAdapter;
    final String LOG_TAG = "myLogs";
    private EditText etSearch;      // Поле ввода для фильтрации
    /**
     * Never changed after onCreate; filtering only reads it, so clearing the search always
     * restores every loaded item.
     */
    private ArrayList<DataTov> aTovFull;  // Полный список для фильтрации
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sIdT = extras.getString("idt");
            sTtn = extras.getString("ttn");
            cacheFileName = extras.getString("cache_file");

            // Загружаем товары из кэша
            if (cacheFileName != null) {
                // This also runs again after a configuration change, which is why onDestroy keeps
                // the file unless the activity is finishing.
                aTov = FileCacheHelper.loadFromCache(this, cacheFileName);
            }

            // A null from the cache helper means the data could not be read; the return skips all
            // view setup.
            if (aTov == null) {
                Toast.makeText(this, "Ошибка загрузки данных", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Counts supplied by the caller are only displayed; they stay 0 when absent.
            kIP = extras.getInt("ip");
            kIV = extras.getInt("iv");
        }
        // Сохраняем полный список
        aTovFull = new ArrayList<>(aTov);

        setContentView(R.layout.activity_ttn);

        TextView tvTtn = findViewById(R.id.tvTtn);
        tvTtn.setText(sTtn);

        TextView tvIP = findViewById(R.id.tvIP);
        tvIP.setText(Integer.toString(kIP));
        TextView tvIV = findViewById(R.id.tvIV);
        tvIV.setText(Integer.toString(kIV));

        // Находим поле ввода для фильтрации
        etSearch = findViewById(R.id.etSearch);
        // Добавляем слушатель изменений текста для фильтрации
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Не используется
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Фильтруем список при каждом изменении текста
                filterList(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Не используется
            }
        });

        ListView lvTtnTov = findViewById(R.id.lvTtnTov);
        // This local adapter is replaced by the one stored in the field on the first filter call.
        ListTovAdapter listTovAdapter = new ListTovAdapter(this, R.layout.list_item_tov, aTov);
        lvTtnTov.setAdapter(listTovAdapter);

        // Обработчик клика: возвращаем idtov обратно
        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Получаем элемент из отфильтрованного списка
                DataTov selectedTov = (DataTov) parent.getItemAtPosition(position);
                // Создаём Intent для возврата результата
                Intent intent = new Intent();
                // The caller reads the id back under the key "idtov".
                intent.putExtra("idtov", selectedTov.getId());
                setResult(RESULT_OK, intent);
                finish(); // закрываем активность
            }
        };
        lvTtnTov.setOnItemClickListener(itemListener);
    }

    /**
     * Фильтрация списка по строке поиска
     */
    private void filterList(String query) {
        // Guards calls made before aTovFull is assigned in onCreate.
        if (aTovFull == null) {
            return;
        }

        // Lowercasing then trimming turns "  Кни " into "кни", which matches an item whose inf is
        // "Книга синяя".
        String lowerQuery = query.toLowerCase().trim();

        // A query of only spaces trims to empty and shows the full list.
        if (lowerQuery.isEmpty()) {
            // Пустой запрос — показываем весь список
            aTov = new ArrayList<>(aTovFull);
        } else {
            // Фильтруем по наименованию товара
            aTov = new ArrayList<>();
            for (DataTov tov : aTovFull) {
                String inf = tov.getInf();
                if (inf != null) {
                    inf = inf.toLowerCase();
                } else {
                    // Items without inf become empty text, so they appear only for an empty query,
                    // which takes the branch above.
                    inf = "";
                }
                if (inf.contains(lowerQuery)) {
                    aTov.add(tov);
                }
            }
        }

        // Обновляем адаптер
        listTovAdapter = new ListTovAdapter(this, R.layout.list_item_tov, aTov);
        // The list view is looked up again because only the adapter is kept in a field.
        ListView lvTtnTov = findViewById(R.id.lvTtnTov);
        lvTtnTov.setAdapter(listTovAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Очищаем кэш при закрытии активности
        if (isFinishing() && cacheFileName != null) {
            FileCacheHelper.clearCache(this, cacheFileName);
            Log.d(LOG_TAG, "Cache file cleared: " + cacheFileName);
        }
    }

}
