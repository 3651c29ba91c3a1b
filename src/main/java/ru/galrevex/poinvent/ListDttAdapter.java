/*
 * Binds each JSON object of a list to a row that shows its "inf_post" and "stoim_dtt" values.
 * ListDttActivity builds it with the objects from the server's "adtts" array.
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

public class ListDttAdapter extends ArrayAdapter<JSONObject> {
    final String LOG_TAG = "myLogs";
    Context context;
    int listLayout;
    ArrayList<JSONObject> listItems;

    public ListDttAdapter(Context context, int listLayout, int textViewResourceId, ArrayList<JSONObject> listItems) {
        super(context, listLayout, textViewResourceId, listItems);
        this.context = context;
        this.listLayout = listLayout;
        this.listItems = listItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so rows always start
        // blank.
        View listViewItem = inflater.inflate(listLayout, null, false);
        TextView postinf =  listViewItem.findViewById(R.id.tvDttPost);
        TextView stoim =  listViewItem.findViewById(R.id.tvDttStoim);
        // If "inf_post" is missing, getString throws before stoim is set, leaving both text views
        // with their layout text.
        try {
            postinf.setText(listItems.get(position).getString("inf_post"));
            stoim.setText(listItems.get(position).getString("stoim_dtt"));
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return listViewItem;
    }
}
