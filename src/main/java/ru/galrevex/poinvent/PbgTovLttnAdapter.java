/*
 * Binds each DataTtn in the list to a row inflated from the given layout, showing its info text,
 * three counts and a check box. The check box writes its state back to the same DataTtn through
 * setLchk and marks it changed with setLchg. The checked flag picks the row's highlight colour
 * when the row is drawn.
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

public class PbgTovLttnAdapter extends ArrayAdapter<DataTtn> {

    final String LOG_TAG = "myLogs";
    Context context;
    private List<DataTtn> lTtns;
    private LayoutInflater inflater;
    private int layout;
    /**
     * Hex colours for unchecked (colorN) and checked (colorP) rows, passed to Color.parseColor in
     * getView.
     */
    String colorN = "#FFFFF0";
    String colorP = "#03FAD5";

    public PbgTovLttnAdapter(Context context, int resource, List<DataTtn> lTtns) {
        super(context, resource, lTtns);
        this.context=context;
        this.lTtns = lTtns;
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call with attachToRoot false, so the parent list adds it
        // itself.
        View view=inflater.inflate(this.layout, parent, false);

        TextView tvInf = view.findViewById(R.id.tvInf);
        TextView tvKPachN = view.findViewById(R.id.tvKPachN);
        TextView tvKRossN = view.findViewById(R.id.tvKRossN);
        TextView tvKolN = view.findViewById(R.id.tvKolN);
        TextView tv4 = view.findViewById(R.id.tv4);
        CheckBox cbTtn = view.findViewById(R.id.cbTtn);
        cbTtn.setChecked(lTtns.get(position).getLchk());
        // The listener captures position, so it always edits the DataTtn this row was built for;
        // setLchg(true) runs on every click, whether the box ends up checked or not.
        cbTtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((CheckBox) v).isChecked()) {
                            lTtns.get(position).setLchk(true);
                        } else {
                            lTtns.get(position).setLchk(false);
                        }
                        lTtns.get(position).setLchg(true);
                    }
                });

        DataTtn ttn = lTtns.get(position);
        tvInf.setText(ttn.getInf());
        tvKPachN.setText(Integer.toString(ttn.getKpachn()));
        tvKRossN.setText(Integer.toString(ttn.getKrossn()));
        tvKolN.setText(Integer.toString(ttn.getKoln()));

        // Only tvInf, tvKolN and tv4 take the highlight, while tvKPachN and tvKRossN keep their
        // own background. The colour is fixed when the row is built, so a click changes it only
        // once the row is drawn again.
        if (ttn.getLchk()) {
            tvInf.setBackgroundColor(Color.parseColor(colorP));
            tvKolN.setBackgroundColor(Color.parseColor(colorP));
            tv4.setBackgroundColor(Color.parseColor(colorP));
        } else {
            tvInf.setBackgroundColor(Color.parseColor(colorN));
            tvKolN.setBackgroundColor(Color.parseColor(colorN));
            tv4.setBackgroundColor(Color.parseColor(colorN));
        }
        return view;
    }
}
