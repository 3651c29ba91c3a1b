package ru.galrevex.poinvent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import org.junit.Test;

/** Job "Receive goods": ListPntActivity, then PnsTovActivity. */
public class ReceiveGoodsTest extends ServerTest {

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
        assertEquals("", text(pns, R.id.tvPnInf));
        enter(pns, R.id.etPnIsbn, "50002");
        assertEquals("Идиот", text(pns, R.id.tvPnInf));
        assertEquals(Color.parseColor("#FFFFF0"), background(pns.findViewById(R.id.tvPnInf)));

        pns.findViewById(R.id.btnPnKPachFP).performClick();
        pns.findViewById(R.id.btnPnKPachFP).performClick();
        pns.findViewById(R.id.btnPnKPachFM).performClick();
        pns.findViewById(R.id.btnPnKRossFP).performClick();
        pns.findViewById(R.id.btnPnKRossFM).performClick();
        assertEquals("16", text(pns, R.id.tvPnKolF));
        click(pns, "Сохранить");
        waitFor(() -> "Ok:1+0".equals(toast()));
        assertEquals("16", text(pns, R.id.tvPnKolP));
        assertEquals("0", text(pns, R.id.tvPnKolN));
        assertEquals(Color.parseColor("#03FAD5"), background(pns.findViewById(R.id.tvPnInf)));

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
        click(pns, ">");
        assertEquals("Идиот", text(pns, R.id.tvPnInf));
    }
}
