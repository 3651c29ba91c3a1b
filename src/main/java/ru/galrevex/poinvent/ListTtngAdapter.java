/*
 * Builds list rows for DataTtnList items: three text fields, a checkbox bound to the item's lchk
 * flag, and a background color chosen from the item's counters. Clicking the checkbox updates lchk
 * and marks the item changed through lchg. Clicking the first text field hands the item to the
 * hosting LTtngActivity through fListTov. A row is inflated anew for each position, and the
 * listeners capture the item itself, so they act on the list element and not on a copy.
 */
package ru.galrevex.poinvent;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class ListTtngAdapter extends ArrayAdapter<DataTtnList> {
    final String LOG_TAG = "myLogs";

    Context context;
    private LayoutInflater inflater;
    private int layout;
    private List<DataTtnList> lTtns;
    String colorN = "#FFFFF0";
    String colorP = "#03FAD5";
    String colorC = "#FFDE03";
    String colorE = "#FA8790";
    private Context mContext;

    public ListTtngAdapter(Context context, int resource, List<DataTtnList> ttns) {
        super(context, resource, ttns);
        this.context = context;
        this.lTtns = ttns;
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listViewItem = inflater.inflate(layout, null, false);

        TextView polinf = listViewItem.findViewById(R.id.tvDtsPol);
        TextView nttn = listViewItem.findViewById(R.id.tvDtsNttn);
        TextView nstoim = listViewItem.findViewById(R.id.tvDtsStoim);
        CheckBox cbTtn = listViewItem.findViewById(R.id.cbTtn);

        final DataTtnList ttn = lTtns.get(position);

        polinf.setText(ttn.getPol_inf());
        nttn.setText(ttn.getDts_nttn());
        nstoim.setText(ttn.getDts_stoim());
        cbTtn.setChecked(ttn.getLchk());


        cbTtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    ttn.setLchk(true);
                } else {
                    ttn.setLchk(false);
                }
                ttn.setLchg(true);

            }
        });

        // The cast needs the adapter to be built with an LTtngActivity as its context; with any
        // other context this click throws ClassCastException.
        polinf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LTtngActivity)context).fListTov(ttn);
            }
        });

        // The first matching test wins. With getKpos() at 4: getKlchk() 4 gives colorP, 0 gives
        // colorN and 2 gives colorC. A getKlchk() of 5 gives colorE only if getKol() exceeds
        // getKolp(); otherwise no background is set. With both at 0 the equality test comes first,
        // so the row gets colorP.
        if (ttn.getKlchk() == ttn.getKpos()) {
            polinf.setBackgroundColor(Color.parseColor(colorP));
            nttn.setBackgroundColor(Color.parseColor(colorP));
            nstoim.setBackgroundColor(Color.parseColor(colorP));
        } else if (ttn.getKlchk() == 0) {
            polinf.setBackgroundColor(Color.parseColor(colorN));
            nttn.setBackgroundColor(Color.parseColor(colorN));
            nstoim.setBackgroundColor(Color.parseColor(colorN));
        } else if (ttn.getKlchk() < ttn.getKpos()) {
            polinf.setBackgroundColor(Color.parseColor(colorC));
            nttn.setBackgroundColor(Color.parseColor(colorC));
            nstoim.setBackgroundColor(Color.parseColor(colorC));
        } else if (ttn.getKol() > ttn.getKolp()) {
            polinf.setBackgroundColor(Color.parseColor(colorE));
            nttn.setBackgroundColor(Color.parseColor(colorE));
            nstoim.setBackgroundColor(Color.parseColor(colorE));
        }


        return listViewItem;

    }


}
