/*
 * Drives PstActivity, the stock count screen, and PstTovActivity through Robolectric, changing the
 * server's database through sql where a test needs a failure. Goods and addresses load when the
 * screen opens. An address is picked by spinner or by an NFC tag delivered as a new intent, and
 * counts are entered as packs times units per pack plus loose units. Unknown codes go to the
 * server, and several hits are resolved through PstTovActivity.
 */
package ru.galrevex.poinvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Counting stock: PstActivity and PstTovActivity. */
public class CountStockTest extends ServerTest {

    static PstActivity openPst() {
        MainActivity main = start(MainActivity.class, null);
        click(main, "Инвентаризация");
        PstActivity pst = next(main, PstActivity.class);
        // Four goods entries and nTAddr reaching 1 mark the end of the initial loads.
        waitFor(() -> pst.aPst.size() == 4 && pst.nTAddr == 1);
        return pst;
    }

    @Test
    public void countStock() {
        // With NFC reported as present, PstActivity sets up the tag handling that the rest of this
        // test needs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity main = start(MainActivity.class, null);
        click(main, "Инвентаризация");
        // The screen is built through a controller so that a tag can later be delivered with
        // newIntent.
        ActivityController<PstActivity> controller = Robolectric.buildActivity(PstActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        PstActivity pst = controller.get();
        // the system fills the tag into the intent of the foreground dispatch
        assertFalse(shadowOf(pst.pendingIntent).isImmutable());
        waitFor(() -> pst.aPst.size() == 4 && pst.nTAddr == 1);
        assertEquals("Анна Каренина", text(pst, R.id.tvPstInf));
        assertEquals("на 10.12", text(pst, R.id.tvPstDt));
        assertEquals("Прим:угол", text(pst, R.id.tvPstRem));
        // 15 is the count at the first address.
        assertEquals("15", text(pst, R.id.tvPstKolfa));
        assertEquals(Color.parseColor("#03FAD5"), background(pst.findViewById(R.id.tvPstInf)));

        // an NFC tag picks the address "2 5 B 3"
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "addr2"));
        // The text record "addr2" selects address id 2, where nothing has been counted yet.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{tag}));
        assertEquals("2", pst.sIdTAddr);
        assertEquals("0", text(pst, R.id.tvPstKolfa));

        // 1 pack of 10 and 1 loose at this address
        click(pst, "+");
        ((EditText) pst.findViewById(R.id.etPstKRossf)).setText("1");
        assertEquals("11", text(pst, R.id.tvPstKolfa));
        assertEquals("26", text(pst, R.id.tvPstKolf));
        assertEquals(Color.parseColor("#F7ABAB"), background(pst.findViewById(R.id.tvPstInf)));
        click(pst, "Сохранить");
        // "1+1" reports the packs and loose units saved.
        waitFor(() -> "Ok:1+1".equals(toast()));

        // an empty field does nothing; a code is found on the screen
        enter(pst, R.id.etPstIsbn, "");
        assertEquals("", text(pst, R.id.tvPstInf));
        // A code already among the loaded goods is shown without a server call.
        enter(pst, R.id.etPstIsbn, "10001");
        assertEquals("Война и мир. Том 1", text(pst, R.id.tvPstInf));
        assertEquals("25", text(pst, R.id.tvPstKolt));

        // one hit on the server, with counts at addresses, fills the blank entry
        enter(pst, R.id.etPstIsbn, "9785000004001");
        waitFor(() -> "Атлас мира".equals(text(pst, R.id.tvPstInf)));
        assertEquals("1", text(pst, R.id.etPstKPachf));
        assertEquals("7", text(pst, R.id.tvPstKolfa));
        assertEquals(5, pst.aPst.size());

        // several hits: chosen in PstTovActivity
        enter(pst, R.id.etPstIsbn, "9785000003001");
        waitFor(() -> "Выберите товар из списка".equals(text(pst, R.id.tvPstInf)));
        // Several hits leave a prompt in the name field; tapping it opens the choice list with
        // both hits.
        pst.findViewById(R.id.tvPstInf).performClick();
        PstTovActivity choose = next(pst, PstTovActivity.class);
        shadowOf(rows(choose, R.id.lvPstTov, 2)).performItemClick(1);
        // Choosing row 1 sends back "1" as ntov, and the second hit becomes the current entry.
        returnResult(pst, choose);
        assertEquals("Словарь русского языка, мягкая обложка", text(pst, R.id.tvPstInf));
        assertEquals("70002", text(pst, R.id.tvPstKodtov));

        // nothing found
        enter(pst, R.id.etPstIsbn, "9780000000000");
        // A failed lookup only shows a toast, and < still goes back to the entry shown before it.
        waitFor(() -> "Товар не найден".equals(toast()));
        click(pst, "<");
        assertEquals("Словарь русского языка, мягкая обложка", text(pst, R.id.tvPstInf));

        // the note
        pst.findViewById(R.id.tvPstRem).performClick();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(note.getWindow().getDecorView(), v -> v instanceof EditText)).setText("на полке");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Ok".equals(toast()));

        // a later load shows what was saved
        PstActivity again = openPst();
        assertEquals("26", text(again, R.id.tvPstKolf));
        ((android.widget.Spinner) again.findViewById(R.id.spAddr)).setSelection(1);
        waitFor(() -> "2".equals(again.sIdTAddr));
        assertEquals("11", text(again, R.id.tvPstKolfa));
        enter(again, R.id.etPstIsbn, "70002");
        waitFor(() -> "Словарь русского языка, мягкая обложка".equals(text(again, R.id.tvPstInf)));
        assertEquals("на полке", text(again, R.id.tvPstRem));
    }

    @Test
    public void fromStockAndPacksFollowUnitsPerPack() {
        PstActivity pst = openPst();
        click(pst, ">");
        assertEquals("Война и мир. Том 1", text(pst, R.id.tvPstInf));
        // Из остатка puts the book stock of 25 into the loose units field, so the count equals the
        // stock and the name shows #03FAD5.
        click(pst, "Из остатка");
        assertEquals("25", text(pst, R.id.tvPstKolfa));
        assertEquals("25", text(pst, R.id.etPstKRossf));
        assertEquals(Color.parseColor("#03FAD5"), background(pst.findViewById(R.id.tvPstInf)));
        click(pst, "+");
        ((EditText) pst.findViewById(R.id.etPstKolup)).setText("12");
        assertEquals("37", text(pst, R.id.tvPstKolfa));
        assertEquals(Color.parseColor("#F7ABAB"), background(pst.findViewById(R.id.tvPstInf)));
        click(pst, "<");
        assertEquals("Анна Каренина", text(pst, R.id.tvPstInf));
    }

    @Test
    public void failedAnswersLeaveTheScreenUsable() {
        // a save that fails is reported
        PstActivity pst = openPst();
        // Without the count table the save fails, and the progress bar must be hidden again
        // afterwards.
        sql("DROP TABLE psta");
        click(pst, "Сохранить");
        waitFor(() -> "Ошибка".equals(toast()));
        assertEquals(View.INVISIBLE, pst.findViewById(R.id.pbPst).getVisibility());

        // a load that fails leaves a blank entry to count into; a tag waits for the addresses
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Without the stock table the goods load fails, and aPsta is left with a single entry.
        sql("DROP TABLE ost");
        ActivityController<PstActivity> controller = Robolectric.buildActivity(PstActivity.class, pst.getIntent()).setup();
        PstActivity failed = controller.get();
        waitFor(() -> failed.aPst.size() == 1);
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createTextRecord("en", "addr2"))}));
        // Counting still works on that entry: + sets the pack field to 1.
        click(failed, "+");
        assertEquals("1", text(failed, R.id.etPstKPachf));
    }
}
