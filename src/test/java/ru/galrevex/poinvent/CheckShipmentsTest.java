/*
 * Drives the shipment-check screens through Robolectric. PbgActivity's four spinners filter the
 * deliveries and LTtngActivity lists them. From there the goods of one delivery, the goods across
 * all listed deliveries, and the delivery lines of one goods item are ticked and saved. Each step
 * waits for the server's answer with waitFor, and database changes made through sql produce bad or
 * failed answers.
 */
package ru.galrevex.poinvent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

/** Checking shipments: PbgActivity, LTtngActivity, TtngActivity, TtnvActivity, PbgTovLttnActivity. */
public class CheckShipmentsTest extends ServerTest {

    /**
     * Row colours: N means nothing ticked, C partly ticked and P all ticked.
     */
    static final int N = Color.parseColor("#FFFFF0"), P = Color.parseColor("#03FAD5"), C = Color.parseColor("#FFDE03");

    static PbgActivity openPbg() {
        PbgActivity pbg = start(PbgActivity.class, null);
        Spinner dt = pbg.findViewById(R.id.spdt);
        // The date spinner holds two items once the dates have loaded.
        waitFor(() -> dt.getCount() == 2);
        return pbg;
    }

    static String items(PbgActivity pbg, int id) {
        Spinner sp = pbg.findViewById(id);
        StringBuilder s = new StringBuilder();
        // Items are joined with "|", so an empty first item shows as a leading "|", as in "|A|B".
        for (int i = 0; i < sp.getCount(); i++) s.append(i > 0 ? "|" : "").append(sp.getItemAtPosition(i));
        return s.toString();
    }

    /** Chooses item i of a spinner and waits until the spinner below it is filled anew. */
    static void choose(PbgActivity pbg, int id, int i, int below, String expected) {
        ((Spinner) pbg.findViewById(id)).setSelection(i);
        // Selecting an item reloads the spinner below from the server, so only its new contents
        // show that the answer has arrived.
        waitFor(() -> items(pbg, below).equals(expected));
    }

    @Test
    public void checkShipments() {
        PbgActivity pbg = openPbg();
        click(pbg, "Список ТТН");
        LTtngActivity lttng = next(pbg, LTtngActivity.class);
        // The header joins the chosen filters with commas, and an unchosen filter still leaves its
        // comma.
        assertEquals(",2026-12-15", text(lttng, R.id.tvTtn));
        ListView ttns = rows(lttng, R.id.lvLttng, 3);
        assertEquals("ТН-21", cell(ttns, 2, R.id.tvDtsNttn));
        // coloured by progress: one line of three ticked, none ticked
        assertEquals(C, background(ttns.getAdapter().getView(0, null, ttns).findViewById(R.id.tvDtsPol)));
        assertEquals(N, background(ttns.getAdapter().getView(1, null, ttns).findViewById(R.id.tvDtsPol)));

        // a tap on a delivery: its goods, ticks and Save
        ttns.getAdapter().getView(0, null, ttns).findViewById(R.id.tvDtsPol).performClick();
        TtngActivity ttng = next(lttng, TtngActivity.class);
        assertEquals("ТН Н-1,Магазин на Ленина,5000.00", text(ttng, R.id.tvTtn));
        ListView goods = rows(ttng, R.id.lvTtnTov, 3);
        assertEquals("1", text(ttng, R.id.tvIP));
        assertEquals("3", text(ttng, R.id.tvIV));
        // Ticking goods row 0 and saving reports one saved line, "Ok:1".
        tick(goods, 0, R.id.cbTov);
        click(ttng, "Сохранить");
        waitFor(() -> "Ok:1".equals(toast()));

        // goods over the chosen deliveries, with totals
        click(lttng, "Товары");
        TtnvActivity ttnv = next(lttng, TtnvActivity.class);
        assertEquals("ТТН: ТН-11,ТН-12,ТН-21", text(ttnv, R.id.tvTtn));
        // Six goods rows cover seven delivery lines because one item appears in two deliveries, as
        // its two lines below show; tvIP counts the ticked lines.
        ListView all = rows(ttnv, R.id.lvTtnvTov, 6);
        assertEquals("2", text(ttnv, R.id.tvIP));
        assertEquals("7", text(ttnv, R.id.tvIV));
        assertEquals("Война и мир. Том 1", cell(all, 3, R.id.tvInf));
        assertEquals(C, background(all.getAdapter().getView(3, null, all).findViewById(R.id.tvInf)));
        assertEquals(P, background(all.getAdapter().getView(1, null, all).findViewById(R.id.tvInf)));

        // a tap on a name: its lines in those deliveries, ticks and Save
        all.getAdapter().getView(3, null, all).findViewById(R.id.tvInf).performClick();
        PbgTovLttnActivity lines = next(ttnv, PbgTovLttnActivity.class);
        waitFor(() -> lines.findViewById(R.id.lvLttn) != null);
        ListView list = rows(lines, R.id.lvLttn, 2);
        assertEquals("Магазин на Мира", cell(list, 1, R.id.tvInf));
        tick(list, 1, R.id.cbTtn);
        click(lines, "Сохранить");
        waitFor(() -> "Ok:1".equals(toast()));

        // Starting again with the same intent reloads the list, and the ticked count goes from 2
        // to 3 after the save above.
        TtnvActivity again = start(TtnvActivity.class, ttnv.getIntent());
        rows(again, R.id.lvTtnvTov, 6);
        assertEquals("3", text(again, R.id.tvIP));
    }

    @Test
    public void spinnersCascade() {
        PbgActivity pbg = openPbg();
        // Each list starts with an empty item, which means no filter.
        assertEquals("|Иванов И.И.|Сидорова А.А.", items(pbg, R.id.spfio));
        assertEquals("|ООО Книжный мир,Н-1|ИП Петров,Н-2", items(pbg, R.id.spdtt));
        assertEquals("|Маршрут Север|Маршрут Юг", items(pbg, R.id.sprn));

        // Choosing a document narrows the routes to that document's, and the delivery list then
        // shows only its one delivery.
        choose(pbg, R.id.spdtt, 2, R.id.sprn, "|Маршрут Юг");
        click(pbg, "Список ТТН");
        LTtngActivity lttng = next(pbg, LTtngActivity.class);
        assertEquals(",2026-12-15,ИП Петров,Н-2", text(lttng, R.id.tvTtn));
        assertEquals("ТН-21", cell(rows(lttng, R.id.lvLttng, 1), 0, R.id.tvDtsNttn));

        // Choosing a person narrows both the documents and the routes below it.
        choose(pbg, R.id.spfio, 1, R.id.spdtt, "|ООО Книжный мир,Н-1");
        assertEquals("|Маршрут Север", items(pbg, R.id.sprn));

        // Choosing the other date refills everything below it, down to the routes.
        choose(pbg, R.id.spdt, 1, R.id.spfio, "|Иванов И.И.");
        assertEquals("|Маршрут Юг", items(pbg, R.id.sprn));
        click(pbg, "Список ТТН");
        assertEquals("ТН-13", cell(rows(next(pbg, LTtngActivity.class), R.id.lvLttng, 1), 0, R.id.tvDtsNttn));
    }

    @Test
    public void deliveryLinesReadOnly() {
        // kodtov is given and isbn is empty, so the lines are looked up by goods code.
        Intent intent = new Intent().putExtra("tov", "Анна Каренина").putExtra("id_dts", "11-13")
                .putExtra("isbn", "").putExtra("kodtov", "20003");
        LttntActivity lttnt = start(LttntActivity.class, intent);
        waitFor(() -> lttnt.findViewById(R.id.lvLttn) != null);
        assertEquals("Анна Каренина", text(lttnt, R.id.tvTov));
        ListView lines = rows(lttnt, R.id.lvLttn, 2);
        assertEquals("Школа №5", cell(lines, 1, R.id.tvInf));
        assertEquals(P, background(lines.getAdapter().getView(1, null, lines).findViewById(R.id.tvInf)));

        // Here the ISBN is given and the code is empty, so the lookup goes by ISBN instead.
        intent.putExtra("isbn", "9785170001004").putExtra("kodtov", "");
        LttntActivity byIsbn = start(LttntActivity.class, intent);
        waitFor(() -> byIsbn.findViewById(R.id.lvLttn) != null);
        assertEquals("Магазин на Ленина", cell(rows(byIsbn, R.id.lvLttn, 2), 0, R.id.tvInf));
    }

    @Test
    public void badOrFailedAnswers() {
        // a line with a bad count is left out, the others still show
        sql("ALTER TABLE dtsk ALTER COLUMN koln VARCHAR(10)");
        sql("UPDATE dtsk SET koln = 'x' WHERE dtsk_id = 1101");
        Intent intent = new Intent().putExtra("tov", "Война и мир. Том 1").putExtra("id_dts", "11-12")
                .putExtra("isbn", "").putExtra("kodtov", "10001");
        PbgTovLttnActivity lines = start(PbgTovLttnActivity.class, intent);
        waitFor(() -> lines.findViewById(R.id.lvLttn) != null);
        assertEquals("Магазин на Мира", cell(rows(lines, R.id.lvLttn, 1), 0, R.id.tvInf));

        // when the lines can't be loaded, the screen says so and closes
        sql("DROP TABLE dtsk");
        PbgTovLttnActivity failed = start(PbgTovLttnActivity.class, intent);
        waitFor(failed::isFinishing);
        assertEquals("Ошибка", toast());

        // with no deliveries loaded, the list opens empty
        sql("DROP TABLE dts");
        PbgActivity pbg = start(PbgActivity.class, null);
        click(pbg, "Список ТТН");
        rows(next(pbg, LTtngActivity.class), R.id.lvLttng, 0);
    }
}
