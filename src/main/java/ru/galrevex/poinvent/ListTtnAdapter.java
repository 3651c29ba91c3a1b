/*
 * Turns each DataTtn of a list into one row of the given layout. Text fields show the item's info
 * and three counts, and a checkbox mirrors and edits the item's lchk flag. Ticking or unticking
 * the box writes straight into the list element and sets its lchg flag. A screen holding the same
 * list can later use that flag to find the rows the user changed.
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

public class ListTtnAdapter extends ArrayAdapter<DataTtn> {
    final String LOG_TAG = "myLogs";

    Context context;
    private LayoutInflater inflater;
    private int layout;
    private List<DataTtn> lTtns;
    String colorN = "#FFFFF0";
    String colorP = "#03FAD5";


    public ListTtnAdapter(Context context, int resource, List<DataTtn> ttns) {
        super(context, resource, ttns);
        this.context = context;
        this.lTtns = ttns;
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not reused, so each row gets its
        // own listener and freshly set colors.
        convertView = inflater.inflate(this.layout, parent, false);

        final TextView tvInf = convertView.findViewById(R.id.tvInf);
        final TextView tvKPachN = convertView.findViewById(R.id.tvKPachN);
        final TextView tvKRossN = convertView.findViewById(R.id.tvKRossN);
        final TextView tvKolN = convertView.findViewById(R.id.tvKolN);
        final TextView tv4 = convertView.findViewById(R.id.tv4);



        final CheckBox cbTtn = convertView.findViewById(R.id.cbTtn);
        cbTtn.setChecked(lTtns.get(position).getLchk());
        cbTtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    lTtns.get(position).setLchk(true);
                } else {
                    lTtns.get(position).setLchk(false);
                }
                // lchg is set on every click, even when the box is clicked twice and ends where it
                // started.
                lTtns.get(position).setLchg(true);

            }
        });

        final DataTtn ttn = lTtns.get(position);

        tvInf.setText(ttn.getInf());
        tvKPachN.setText(Integer.toString(ttn.getKpachn()));
        tvKRossN.setText(Integer.toString(ttn.getKrossn()));
        tvKolN.setText(Integer.toString(ttn.getKoln()));
        // Backgrounds follow lchk as it was when the row was built. A click changes only the data,
        // so the color changes when getView builds the row again.
        if (ttn.getLchk()) {
            tvInf.setBackgroundColor(Color.parseColor(colorP));
            tvKolN.setBackgroundColor(Color.parseColor(colorP));
            tv4.setBackgroundColor(Color.parseColor(colorP));

        } else {
            tvInf.setBackgroundColor(Color.parseColor(colorN));
            tvKolN.setBackgroundColor(Color.parseColor(colorN));
            tv4.setBackgroundColor(Color.parseColor(colorN));
        }



        return convertView;

    }


}
