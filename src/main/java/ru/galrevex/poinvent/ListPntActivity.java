/*
 * Loads a JSON list from a fixed address with Volley when the screen opens and lists it through
 * ListPntAdapter, showing a progress bar until either callback hides it. The success callback
 * keeps the entries in pntListItems. A tap reads id_pnt from the entry at that position and starts
 * PnsTovActivity with it under the same key. onDestroy cancels the request by its tag.
 */
package ru.galrevex.poinvent;

import android.content.Intent;
import android.os.Bundle;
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

public class ListPntActivity extends AppCompatActivity {

    /**
     * The reply is expected to be a JSON object with the entries in an array under apnts.
     */
    private static String url_all_pnt = "https://inventory.example/pnt_select_t.php";

    final String LOG_TAG = "myLogs";

    public static final String TAG = "PntTag";

    /**
     * Stays null until a reply is parsed; ListPntAdapter is built on this list, so row positions
     * and list indexes match.
     */
    ArrayList<JSONObject> pntListItems;
    ListView listViewPnt;

    JsonObjectRequest pntRequest;
    RequestQueue pntRequestQueue;

    String sIdPnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pnt);

        listViewPnt = findViewById(R.id.lvListPnt);

        // The reply reaches the main thread only after onCreate returns, so the tap listener is
        // already attached when rows appear.
        loadJSONFromURL(url_all_pnt);

        // Слушатель выбора отдельного пункта списка (а не всего общего списка!)
        listViewPnt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // по позиции определяем выбранный пункт
                try {
                    // A tap can only happen once pntListItems holds the rows; an entry without
                    // id_pnt is skipped by the catch.
                    sIdPnt = pntListItems.get(position).getString("id_pnt");
                } catch (JSONException je) {
                    // An entry without its id opens nothing.
                    je.printStackTrace();
                    return;
                }
                // переход ко второй Activity
                Intent intent = new Intent(ListPntActivity.this, PnsTovActivity.class);
                intent.putExtra("id_pnt", sIdPnt);
                startActivity(intent);
            }
        });

    }

    private void loadJSONFromURL(String url) {

        // Both the success and the error callback hide it again.
        final ProgressBar progressBar = findViewById(R.id.pbPnt);
        progressBar.setVisibility(View.VISIBLE);

        // Формируем запрос
        pntRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // A missing apnts array throws and is only printed, leaving the list
                            // without rows and the bar hidden.
                            JSONArray jsonArray = response.getJSONArray("apnts");
                            pntListItems = getArrayListFromJSONArray(jsonArray);
                            // The row layout and id_pnt view id go to ArrayAdapter, while
                            // ListPntAdapter fills each row itself in getView.
                            ListAdapter adapter = new ListPntAdapter(getApplicationContext(), R.layout.list_item_pnt, R.id.id_pnt, pntListItems);
                            listViewPnt.setAdapter(adapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        );
        // Ставим тэг для запроса

        pntRequest.setTag(TAG);
        // Помещаем запрос в очередь

        pntRequestQueue = Volley.newRequestQueue(this);
        // Tagged with TAG so onDestroy can cancel it before a late response updates the views.
        pntRequestQueue.add(pntRequest);
    }

    // Метод получения массива из JSon массива
    private ArrayList<JSONObject> getArrayListFromJSONArray(JSONArray jsonArray){
        // Builds a new list from the array in order; null gives an empty list, and the first
        // element that is not an object stops the copy, returning only what came before it.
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
            // Re-encodes each char as a single ISO-8859-1 byte, then reads those bytes as UTF-8,
            // repairing text whose UTF-8 bytes were taken for Latin-1 chars. A null argument
            // throws; null is returned only for an unsupported charset.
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
        // list. The queue is null if loadJSONFromURL has not run.
        if (pntRequestQueue != null) {
            pntRequestQueue.cancelAll(TAG);
        }
    }
}
