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

/**
 * Lists documents loaded from the server. Tapping a row opens InfTovActivity with that row's
 * id_dtt and inf_post.
 */
public class ListDttActivity extends AppCompatActivity {
    final String LOG_TAG = "myLogs";
    ListView listViewDtt;
    public static final String TAG = "DttTag";
    private static String url_all_dtt = "https://inventory.example/dtt_select_t.php";
    ArrayList<JSONObject> listItems;
    JsonObjectRequest jsObjRequest;
    RequestQueue requestQueue;
    String sIdDtt, sInfPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_dtt);

        listViewDtt = findViewById(R.id.lvListDtt);

        // Получить объект JSONArray из URL
        loadJSONFromURL(url_all_dtt);

        listViewDtt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int posicao, long id) {
                // Событие нажатие на элемент списка
                try {
                    sIdDtt = listItems.get(posicao).getString("id_dtt");
                    sInfPost = listItems.get(posicao).getString("inf_post");
                } catch (JSONException je) {
                    // A row without its ids opens nothing.
                    je.printStackTrace();
                    return;
                }

                Intent intent = new Intent(ListDttActivity.this, InfTovActivity.class);
                intent.putExtra("id_dtt", sIdDtt);
                intent.putExtra("inf_post", sInfPost);
                startActivity(intent);
            }
        });
    }

    // Получение данных с сервера
    private void loadJSONFromURL(String url) {
        final ProgressBar progressBar = findViewById(R.id.pbDtt);
        progressBar.setVisibility(View.VISIBLE);

        //Creating a JsonObjectRequest with the given URL
        jsObjRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // Получить значение ключа "adtts"
                            JSONArray jsonArray = response.getJSONArray("adtts");

                            listItems = getArrayListFromJSONArray(jsonArray);
                            ListAdapter adapterCT = new ListDttAdapter(getApplicationContext(),
                                    R.layout.list_item_dtt, R.id.id_dtt, listItems);
                            listViewDtt.setAdapter(adapterCT);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), error.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });

        //Creating a request queue
        jsObjRequest.setTag(TAG);
        // Each call builds a new queue. requestQueue holds only the latest one, and onDestroy
        // cancels through it.
        requestQueue = Volley.newRequestQueue(this);

        //Adding the request to the queue
        requestQueue.add(jsObjRequest);
    }

    //We are calling this method to get the objects from the JSON array
    private ArrayList<JSONObject> getArrayListFromJSONArray(JSONArray jsonArray){
        ArrayList<JSONObject> aList = new ArrayList<>();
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

    // Перекодировка данных с сервера
    public static String EncodingToUTF8(String response) {
        String response1 = null;
        try {
            byte[] code = response.getBytes("ISO-8859-1");
            response1 = new String(code, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return response1;
    }

    /**
     * The tag set on the request lets this cancel it, and a cancelled Volley request calls neither
     * listener. The load starts only in onCreate, so it is cancelled only when the screen is
     * destroyed: a stopped screen still gets its list, and shows it when it returns.
     */
    @Override
    protected void onDestroy() { // Отмена запросов при закрытии
        super.onDestroy();
        if (requestQueue != null){
            requestQueue.cancelAll(TAG);
        }
    }
}
