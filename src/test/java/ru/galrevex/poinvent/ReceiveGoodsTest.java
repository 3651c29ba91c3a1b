/*
 * Drives the receiving flow against StubServer. openReceipt opens a receipt from ListPntActivity
 * and waits for its lines, and the tests then search, count, save and reload. Counts set on a
 * screen reach the server only through Save, and a reopened receipt shows what was stored.
 * Failures come from dropping or emptying tables through ServerTest.sql.
 */
package ru.galrevex.poinvent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/** Receiving goods: ListPntActivity, then PnsTovActivity. */
public class ReceiveGoodsTest extends ServerTest {

    /**
     * Returns the receiving screen for row i of the list once its lines have loaded. The first
     * row's tvPntStoim cell joins the number and the sum.
     */
    static PnsTovActivity openReceipt(int i) {
        ListPntActivity list = start(ListPntActivity.class, null);
        assertEquals("ПН-101, 15000.00", cell(rows(list, R.id.lvListPnt, 2), 0, R.id.tvPntStoim));
        shadowOf(rows(list, R.id.lvListPnt, 2)).performItemClick(i);
        PnsTovActivity pns = next(list, PnsTovActivity.class);
        waitFor(() -> pns.aTovNPn != null);
        return pns;
    }

    @Test
    public void receiveGoods() {
        PnsTovActivity pns = openReceipt(0);
        enter(pns, R.id.etPnIsbn, "нет такого");
        // Unlike picking, an unknown code is checked here only by tvPnInf staying empty.
        assertEquals("", text(pns, R.id.tvPnInf));
        enter(pns, R.id.etPnIsbn, "50002");
        assertEquals("Идиот", text(pns, R.id.tvPnInf));
        assertEquals(Color.parseColor("#FFFFF0"), background(pns.findViewById(R.id.tvPnInf)));

        // A net +1 on btnPnKPachF and 0 on btnPnKRossF give tvPnKolF 16.
        pns.findViewById(R.id.btnPnKPachFP).performClick();
        pns.findViewById(R.id.btnPnKPachFP).performClick();
        pns.findViewById(R.id.btnPnKPachFM).performClick();
        pns.findViewById(R.id.btnPnKRossFP).performClick();
        pns.findViewById(R.id.btnPnKRossFM).performClick();
        assertEquals("16", text(pns, R.id.tvPnKolF));
        click(pns, "Сохранить");
        // The toast pairs the net taps, 1 and 0. After it, tvPnKolP takes the 16, tvPnKolN shows 0
        // and the background turns #03FAD5.
        waitFor(() -> "Ok:1+0".equals(toast()));
        assertEquals("16", text(pns, R.id.tvPnKolP));
        assertEquals("0", text(pns, R.id.tvPnKolN));
        assertEquals(Color.parseColor("#03FAD5"), background(pns.findViewById(R.id.tvPnInf)));

        // A fresh screen, found by ISBN, shows the stored 16.
        PnsTovActivity again = openReceipt(0);
        enter(again, R.id.etPnIsbn, "9785040001002");
        assertEquals("16", text(again, R.id.tvPnKolP));
    }

    @Test
    public void searchRules() {
        PnsTovActivity pns = openReceipt(0);
        // a name pattern, in any case, with spaces as wildcards
        enter(pns, R.id.etPnIsbn, "ПРЕСТ  НАКАЗ");
        assertEquals("Преступление и наказание", text(pns, R.id.tvPnInf));
        // other characters are matched as typed
        enter(pns, R.id.etPnIsbn, "идиот (");
        // There is no match, so the screen keeps the line it had.
        assertEquals("Преступление и наказание", text(pns, R.id.tvPnInf));
        // a short number is a pattern on kodtp; Enter, Next and Prev walk its matches from the current line
        enter(pns, R.id.etPnIsbn, "700");
        assertEquals("Идиот", text(pns, R.id.tvPnInf));
        click(pns, ">");
        assertEquals("Бесы", text(pns, R.id.tvPnInf));
        click(pns, "<");
        assertEquals("Идиот", text(pns, R.id.tvPnInf));
        // a long number is an ISBN; without a code the code field stays empty
        enter(pns, R.id.etPnIsbn, "9785040001003");
        assertEquals("Бесы", text(pns, R.id.tvPnInf));
        assertEquals("", text(pns, R.id.tvPnKodtov));
        // with an empty field Next and Prev step by line
        enter(pns, R.id.etPnIsbn, "");
        // With the field empty, ">" steps from Бесы by line instead of searching.
        click(pns, ">");
        assertEquals("Идиот", text(pns, R.id.tvPnInf));
    }

    @Test
    public void savesGoToTheirLineAndFailuresAreShown() {
        PnsTovActivity pns = openReceipt(0);
        enter(pns, R.id.etPnIsbn, "50001");
        pns.findViewById(R.id.btnPnKRossFP).performClick();
        click(pns, "Сохранить");
        // the next line is shown before the answer comes
        ((EditText) pns.findViewById(R.id.etPnIsbn)).setText("");
        click(pns, ">");
        // The answer arrives while Идиот is shown, but its count lands on the 50001 line, as "<"
        // then shows.
        waitFor(() -> "Ok:0+1".equals(toast()));
        assertEquals("Идиот", text(pns, R.id.tvPnInf));
        assertEquals("0", text(pns, R.id.tvPnKolP));
        click(pns, "<");
        assertEquals("1", text(pns, R.id.tvPnKolP));

        // the server fails: the screen says so and keeps what the server has
        sql("DROP TABLE pns");
        // The save now meets a missing table: the screen shows Ошибка, hides pbPnsTov and keeps 1
        // in tvPnKolP.
        pns.findViewById(R.id.btnPnKRossFP).performClick();
        click(pns, "Сохранить");
        waitFor(() -> "Ошибка".equals(toast()));
        assertEquals(View.INVISIBLE, pns.findViewById(R.id.pbPnsTov).getVisibility());
        assertEquals("1", text(pns, R.id.tvPnKolP));
    }

    @Test
    public void loadsGoOnWhileTheScreenIsAwayAndNextWaitsForLines() {
        ActivityController<ListPntActivity> list;
        // Holding StubServer's class lock stalls its request handling, so the list's answer comes
        // only after the screen has stopped.
        synchronized (StubServer.class) { // the stand-in answers once the screen has stopped
            list = Robolectric.buildActivity(ListPntActivity.class).setup().pause().stop();
        }
        list.restart().resume();
        rows(list.get(), R.id.lvListPnt, 2);

        // a receipt without lines
        sql("DELETE FROM pns WHERE id_pnt = 2");
        shadowOf(rows(list.get(), R.id.lvListPnt, 2)).performItemClick(1);
        PnsTovActivity pns = next(list.get(), PnsTovActivity.class);
        // Waits on aTovPn; ">" with no lines must leave tvPnInf empty rather than fail.
        waitFor(() -> pns.aTovPn != null);
        click(pns, ">");
        assertEquals("", text(pns, R.id.tvPnInf));
    }
}
