/*
 * Shows one DataTov per row with its text and three counters. A checkbox writes lchk and lchg back
 * into the DataTov held in the list. The row colour follows lchk as it was when the row was built.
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

public class ListTovgAdapter extends ArrayAdapter<DataTov> {

    final String LOG_TAG = "myLogs";

    private LayoutInflater inflater;
    private int layout;
    private List<DataTov> lTovs;
    Context context;

    String colorN="#FFFFF0";
    String colorP="#03FAD5";
    String colorC="#FFDE03";
    String colorE="#FA8790";

    public ListTovgAdapter(Context context, int resource, List<DataTov> tovs) {
        super(context, resource, tovs);
        this.context=context;
        this.lTovs = tovs;
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * position is final because the click listener below reads it after getView returns.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view=inflater.inflate(this.layout, parent, false);

        TextView tvInf = view.findViewById(R.id.tvInf);
        TextView tvKPachN = view.findViewById(R.id.tvKPachN);
        TextView tvKRossN = view.findViewById(R.id.tvKRossN);
        TextView tvKolN = view.findViewById(R.id.tvKolN);

        TextView tv3 = view.findViewById(R.id.tv3);

        DataTov tov = lTovs.get(position);

        tvInf.setText(tov.getInf());
        tvKPachN.setText(Integer.toString(tov.getKpachn()));
        tvKRossN.setText(Integer.toString(tov.getKrossn()));
        tvKolN.setText(Integer.toString(tov.getKoln()));

        // Цвета по полю Lchk
        boolean lchk = tov.getLchk();
        // A true lchk gives colorP to the text, the count and tv3, and false gives colorN; ticking
        // the box does not recolour the row until it is drawn again.
        if (lchk==true) {
            tvInf.setBackgroundColor(Color.parseColor(colorP));
            tvKolN.setBackgroundColor(Color.parseColor(colorP));
            tv3.setBackgroundColor(Color.parseColor(colorP));
        } else {
            tvInf.setBackgroundColor(Color.parseColor(colorN));
            tvKolN.setBackgroundColor(Color.parseColor(colorN));
            tv3.setBackgroundColor(Color.parseColor(colorN));
        }

        CheckBox cbTov = view.findViewById(R.id.cbTov);
        cbTov.setChecked(lTovs.get(position).getLchk());
        // A click listener, not a change listener, so setChecked above does not fire it. Each
        // click copies the box state into lchk and sets lchg true, even when the box is ticked
        // back to its earlier state.
        cbTov.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                boolean chk = cb.isChecked();
                if (chk==true) {
                    lTovs.get(position).setLchk(true);
                } else {
                    lTovs.get(position).setLchk(false);
                }
                lTovs.get(position).setLchg(true);
            }
        });

        return view;
    }

}
