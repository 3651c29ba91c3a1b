/*
 * Draws each row of a list of JSON entries by inflating listLayout and copying the entry's
 * inf_post string into its one text view.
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

public class ListPbtAdapter extends ArrayAdapter<JSONObject> {

    final String LOG_TAG = "myLogs";

    Context context;
    int listLayout;
    ArrayList<JSONObject> listItems;

    public ListPbtAdapter(Context context, int listLayout, int field, ArrayList<JSONObject> listItems) {
        super(context, listLayout, field, listItems);
        this.context = context;
        this.listLayout = listLayout;
        this.listItems = listItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused; with a null parent
        // the root's layout parameters are not taken from the list.
        View listViewItem = inflater.inflate(listLayout, null, false);
        TextView postinf = listViewItem.findViewById(R.id.tvPbtPost);

        try {
            // If the entry has no inf_post, the exception is printed and the row is returned with
            // the text the layout gives it.
            postinf.setText(listItems.get(position).getString("inf_post"));
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return listViewItem;
    }
}
