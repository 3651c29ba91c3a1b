/*
 * Start screen that shows activity_main and opens one of five other screens from the handlers
 * below, each taking the clicked View. Each handler starts its activity with a plain Intent
 * carrying no extras, so the target screens get no data from here.
 */
package ru.galrevex.poinvent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

    }

    /**
     * The View argument is not read, so any view wired to this handler opens the same screen.
     */
    public void OnClickListPnt(View view) {
        Intent goListPnt = new Intent (this, ListPntActivity.class);
        startActivity(goListPnt);
    }

    public void OnClickListDtt(View view) {
        Intent goListDtt = new Intent (this, ListDttActivity.class);
        startActivity(goListDtt);

    }

    public void OnClickPst(View view) {
        Intent goListPst = new Intent (this, PstActivity.class);
        startActivity(goListPst);
    }

    public void OnClickListPbt(View view) {
        Intent goListPbt = new Intent (this, ListPbtActivity.class);
        startActivity(goListPbt);

    }

    public void OnClickListPbg(View view) {
        Intent goPbg = new Intent (this, PbgActivity.class);
        startActivity(goPbg);

    }


}
