/*
 * Fetches a JSON list from a fixed address with Volley as the screen is created and shows it
 * through ListPbtAdapter, with a progress bar visible while the request runs. The success callback
 * stores the parsed entries in listItems and attaches the adapter. A tap then reads id_dtt from
 * the entry at the tapped position and starts PbzActivity with it. listItems links the two
 * callbacks, and onDestroy cancels the tagged request.
 */
package ru.galrevex.poinvent;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPbtActivity extends AppCompatActivity {

    /**
     * Queried once from onCreate; the reply must be a JSON object holding an array under adtts.
     */
    private static String url_all_pbt = "https://inventory.example/pbt_select_t.php";

    final String LOG_TAG = "myLogs";

    public static final String TAG = "PbtTag";

    /**
     * Null until the first successful reply; the adapter wraps this same list, so a tapped row's
     * position indexes it directly.
     */
    ArrayList<JSONObject> listItems;
    ListView listViewPbt;

    JsonObjectRequest jsObjRequest;
    RequestQueue requestQueue;

    /**
     * Id of the last tapped entry, overwritten on each tap.
     */
    String sIdDtt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pbt);

        listViewPbt = findViewById(R.id.lvListPbt);

        // Volley hands its reply to the main thread after onCreate returns, so the click listener
        // below is set before any row exists.
        loadJSONFromURL(url_all_pbt);

        // Слушатель выбора отдельного пункта списка (а не всего общего списка!)
        listViewPbt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // по позиции определяем выбранный пункт
                try {
                    // Rows exist only after listItems is set, so the list is not null here; only a
                    // missing id_dtt makes this throw.
                    sIdDtt = listItems.get(position).getString("id_dtt");
                } catch (JSONException je) {
                    // An entry without its id opens nothing.
                    je.printStackTrace();
                    return;
                }

                // переход ко второй Activity
                Intent intent = new Intent(ListPbtActivity.this, PbzActivity.class);
                intent.putExtra("id_dtt", sIdDtt);
                startActivity(intent);
            }
        });

    }

    private void loadJSONFromURL(String url) {

        final ProgressBar progressBar = findViewById(R.id.pbPbt);
        progressBar.setVisibility(View.VISIBLE);

        Log.d(LOG_TAG,"0");

        // Формируем запрос
        jsObjRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // A reply without an adtts array throws here; the catch leaves the
                            // list with no adapter while the spinner is already hidden.
                            JSONArray jsonArray = response.getJSONArray("adtts");
                            listItems = getArrayListFromJSONArray(jsonArray);
                            ListAdapter adapter = new ListPbtAdapter(getApplicationContext(), R.layout.list_item_pbt, R.id.id_dtt, listItems);
                            listViewPbt.setAdapter(adapter);
                        } catch (JSONException e) {
                            Log.d(LOG_TAG, e.toString());
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(LOG_TAG,"Ошибка при загрузке доставок"+error.getMessage());
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        );
        // Ставим тэг для запроса

        jsObjRequest.setTag(TAG);
        // Помещаем запрос в очередь

        requestQueue = Volley.newRequestQueue(this);
        // The tag set above lets onDestroy cancel this request, so no callback reaches the views
        // after the activity is gone.
        requestQueue.add(jsObjRequest);
    }

    // Метод получения массива из JSon массива
    private ArrayList<JSONObject> getArrayListFromJSONArray(JSONArray jsonArray){
        // Copies the elements in order; a null array gives an empty list. An element that is not a
        // JSON object ends the loop and the earlier ones are kept, e.g. a bad third element
        // returns two entries.
        ArrayList<JSONObject> aList=new ArrayList<JSONObject>();
        if (jsonArray != null) {
            try {
                for (int i=0;i<jsonArray.length();i++){
                    aList.add(jsonArray.getJSONObject(i));
                }
            } catch (JSONException js) {
                js.printStackTrace();
            }
        }
        return aList;
    }

    public static String EncodingToUTF8(String response) {
        try {
            // Turns each char into one ISO-8859-1 byte and decodes the bytes as UTF-8, so text
            // whose UTF-8 bytes were read as Latin-1 chars regains its letters: a two-byte letter
            // seen as two chars becomes one again. The argument must not be null; null comes back
            // only if a charset is unsupported.
            byte[] b = response.getBytes("ISO-8859-1");
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The load is cancelled only when the screen closes, so a stopped screen still gets its
        // list. The queue is null only if loadJSONFromURL has not created it.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

}
