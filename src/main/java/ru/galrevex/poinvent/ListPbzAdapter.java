/*
 * Fills each list row from one JSON entry, putting its pol_inf, dts_nttn and dts_stoim strings
 * into three text views.
 */
package ru.galrevex.poinvent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListPbzAdapter extends ArrayAdapter<JSONObject> {

    final String LOG_TAG = "myLogs";

    Context context;
    int listLayout;
    ArrayList<JSONObject> listItems;

    public ListPbzAdapter(Context context, int listLayout, int field, ArrayList<JSONObject> listItems) {
        super(context, listLayout, field, listItems);
        this.context = context;
        this.listLayout = listLayout;
        this.listItems = listItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated for each position; convertView is ignored, so rows are never
        // recycled.
        View listViewItem = inflater.inflate(listLayout, null, false);
        TextView polinf = listViewItem.findViewById(R.id.tvDtsPol);
        TextView nttn = listViewItem.findViewById(R.id.tvDtsNttn);
        TextView nstoim = listViewItem.findViewById(R.id.tvDtsStoim);

        try {
            // The three reads share one try block, so a missing key stops the rest: with no
            // dts_nttn, pol_inf is shown and both later views keep their layout text.
            polinf.setText(listItems.get(position).getString("pol_inf"));
            nttn.setText(listItems.get(position).getString("dts_nttn"));
            nstoim.setText(listItems.get(position).getString("dts_stoim"));
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return listViewItem;
    }
}
