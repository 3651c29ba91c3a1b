/*
 * Builds each row of a list of JSON entries: the inf_post string goes in one text view, and
 * npn_pnt joined to stoim_pnt goes in the other.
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

public class ListPntAdapter extends ArrayAdapter<JSONObject> {

    final String LOG_TAG = "myLogs";

    Context context;
    int listLayout;
    ArrayList<JSONObject> listItems;

    public ListPntAdapter(Context context, int listLayout, int field, ArrayList<JSONObject> listItems) {
        super(context, listLayout, field, listItems);
        this.context = context;
        this.listLayout = listLayout;
        this.listItems = listItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listViewItem = inflater.inflate(listLayout, null, false);
        TextView postinf = listViewItem.findViewById(R.id.tvPntPost);
        TextView stoim = listViewItem.findViewById(R.id.tvPntStoim);

        try {
            postinf.setText(listItems.get(position).getString("inf_post"));
            // Joins the two values with a comma and a space, e.g. npn_pnt 12 and stoim_pnt 300
            // give "12, 300". If either is missing, inf_post stays shown and the second view keeps
            // its layout text.
            String cS = listItems.get(position).getString("npn_pnt").concat(", ");
            cS=cS.concat(listItems.get(position).getString("stoim_pnt"));
            stoim.setText(cS);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return listViewItem;
    }
}
