/*
 * Shows one DataTov per row with its text and three counters, colours it by comparing klchk with
 * kpos, and hands the item to TtnvActivity.fListTtn when its text is tapped.
 */
package ru.galrevex.poinvent;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ListTovvAdapter extends ArrayAdapter<DataTov> {

    final String LOG_TAG = "myLogs";

    private LayoutInflater inflater;
    private int layout;
    private List<DataTov> lTovs;
    Context context;

    String colorN="#FFFFF0";
    String colorP="#03FAD5";
    String colorC="#FFDE03";
    String colorE="#FA8790";

    public ListTovvAdapter(Context context, int resource, List<DataTov> tovs) {
        super(context, resource, tovs);
        this.context=context;
        this.lTovs = tovs;
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final View view=inflater.inflate(this.layout, parent, false);

        TextView tvInf = view.findViewById(R.id.tvInf);
        TextView tvKPachN = view.findViewById(R.id.tvKPachN);
        TextView tvKRossN = view.findViewById(R.id.tvKRossN);
        TextView tvKolN = view.findViewById(R.id.tvKolN);

        TextView tv3 = view.findViewById(R.id.tv3);

        // final so the click listener can keep this item after getView returns.
        final DataTov tov = lTovs.get(position);

        tvInf.setText(tov.getInf());
        tvKPachN.setText(Integer.toString(tov.getKpachn()));
        tvKRossN.setText(Integer.toString(tov.getKrossn()));
        tvKolN.setText(Integer.toString(tov.getKoln()));

        // The cast needs the context given to the constructor to be a TtnvActivity; any other
        // context throws ClassCastException on tap.
        tvInf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TtnvActivity)context).fListTtn(tov);
            }
        });

        // Цвета по полю Klchk
        if (tov.getKlchk()==tov.getKpos()) {
            // Equal counts, e.g. klchk 4 of kpos 4, give colorP; klchk 0 gives colorN, and 2 of 4
            // gives colorC. Equality is tested first, so kpos 0 with klchk 0 gets colorP.
            tvInf.setBackgroundColor(Color.parseColor(colorP));
            tvKolN.setBackgroundColor(Color.parseColor(colorP));
            tv3.setBackgroundColor(Color.parseColor(colorP));
        } else if (tov.getKlchk()==0) {
            tvInf.setBackgroundColor(Color.parseColor(colorN));
            tvKolN.setBackgroundColor(Color.parseColor(colorN));
            tv3.setBackgroundColor(Color.parseColor(colorN));
        } else if (tov.getKlchk()<tov.getKpos()) {
            tvInf.setBackgroundColor(Color.parseColor(colorC));
            tvKolN.setBackgroundColor(Color.parseColor(colorC));
            tv3.setBackgroundColor(Color.parseColor(colorC));
        }

        return view;
    }

}
