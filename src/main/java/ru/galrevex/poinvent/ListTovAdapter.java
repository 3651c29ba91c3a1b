/*
 * Shows one DataTov per row with its text and six counters, then colours the text, both total
 * counts and tv3 by comparing koln with kolp. Each call inflates a new row using the parent's
 * layout parameters without attaching it, and convertView is not reused.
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

public class ListTovAdapter extends ArrayAdapter<DataTov> {

    final String LOG_TAG = "myLogs";

    private LayoutInflater inflater;
    private int layout;
    private List<DataTov> lTovs;
    Context context;

    /**
     * Background colours for the four cases chosen in getView, parsed with Color.parseColor on
     * every use.
     */
    String colorN="#FFFFF0";
    String colorP="#03FAD5";
    String colorC="#FFDE03";
    String colorE="#FA8790";

    public ListTovAdapter(Context context, int resource, List<DataTov> tovs) {
        super(context, resource, tovs);
        this.context=context;
        this.lTovs = tovs;
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view=inflater.inflate(this.layout, parent, false);

        TextView tvInf = view.findViewById(R.id.tvInf);
        TextView tvKPachN = view.findViewById(R.id.tvKPachN);
        TextView tvKRossN = view.findViewById(R.id.tvKRossN);
        TextView tvKolN = view.findViewById(R.id.tvKolN);
        TextView tvKPachP = view.findViewById(R.id.tvKPachP);
        TextView tvKRossP = view.findViewById(R.id.tvKRossP);
        TextView tvKolP = view.findViewById(R.id.tvKolP);

        TextView tv3 = view.findViewById(R.id.tv3);

        // The position indexes the same list given to the constructor, which ArrayAdapter also
        // holds.
        DataTov tov = lTovs.get(position);

        tvInf.setText(tov.getInf());
        tvKPachN.setText(Integer.toString(tov.getKpachn()));
        tvKRossN.setText(Integer.toString(tov.getKrossn()));
        tvKolN.setText(Integer.toString(tov.getKoln()));
        tvKPachP.setText(Integer.toString(tov.getKpachp()));
        tvKRossP.setText(Integer.toString(tov.getKrossp()));
        tvKolP.setText(Integer.toString(tov.getKolp()));


        // The difference of the two totals picks the colour: koln 5 with kolp 5 gives 0 and
        // colorP, kolp 7 gives -2 and colorE, and kolp 3 gives 2 and colorC.
        int nKol=tov.getKoln()-tov.getKolp();
        // Цвета по сравнению с тем, что есть
        if (nKol==0) {
            tvInf.setBackgroundColor(Color.parseColor(colorP));
            tvKolN.setBackgroundColor(Color.parseColor(colorP));
            tvKolP.setBackgroundColor(Color.parseColor(colorP));
            tv3.setBackgroundColor(Color.parseColor(colorP));
        } else if (nKol<0) {
            tvInf.setBackgroundColor(Color.parseColor(colorE));
            tvKolN.setBackgroundColor(Color.parseColor(colorE));
            tvKolP.setBackgroundColor(Color.parseColor(colorE));
            tv3.setBackgroundColor(Color.parseColor(colorE));
        } else if (nKol>0 && tov.getKolp()>0) {
            tvInf.setBackgroundColor(Color.parseColor(colorC));
            tvKolN.setBackgroundColor(Color.parseColor(colorC));
            tvKolP.setBackgroundColor(Color.parseColor(colorC));
            tv3.setBackgroundColor(Color.parseColor(colorC));
        } else {
            // Reached when nKol is positive but kolp is zero or less, e.g. koln 5 and kolp 0 give
            // colorN.
            tvInf.setBackgroundColor(Color.parseColor(colorN));
            tvKolN.setBackgroundColor(Color.parseColor(colorN));
            tvKolP.setBackgroundColor(Color.parseColor(colorN));
            tv3.setBackgroundColor(Color.parseColor(colorN));
        }

        return view;
    }

}
