/*
 * Drives the picking flow against StubServer. openDelivery walks from the document list through
 * the route and delivery choice to the picking screen. The tests then search lines, change counts,
 * save, and reload to see what the server kept. Answers come in on other threads, so each check of
 * a server answer waits on a toast or a field. A screen opened again with openDelivery reads the
 * counts back fresh. Failures are forced by dropping a table through ServerTest.sql, and the next
 * test's reset restores it.
 */
package ru.galrevex.poinvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** Picking goods for a delivery: ListPbtActivity, PbzActivity, PbsTovActivity. */
public class PickGoodsTest extends ServerTest {

    /**
     * Returns a picking screen whose lines have loaded; called again within a test, it opens a new
     * screen that reads the counts back from the server.
     */
    static PbsTovActivity openDelivery() {
        ListPbtActivity list = start(ListPbtActivity.class, null);
        ListView docs = rows(list, R.id.lvListPbt, 2);
        assertEquals("ООО Книжный мир", cell(docs, 0, R.id.tvPbtPost));
        shadowOf(docs).performItemClick(0);
        PbzActivity pbz = next(list, PbzActivity.class);
        Spinner rn = pbz.findViewById(R.id.sprn);
        Spinner ttn = pbz.findViewById(R.id.spttn);
        // Waits for the two routes and, before any route is chosen, the two deliveries.
        waitFor(() -> rn.getCount() == 2 && ttn.getCount() == 2);
        rn.setSelection(1); // Маршрут Юг: one delivery
        // Choosing the second route narrows the deliveries to one; the change shows only after the
        // main looper idles, hence the wait.
        waitFor(() -> ttn.getCount() == 1);
        assertEquals("ТН-13, Школа №5", ttn.getItemAtPosition(0));
        click(pbz, "Подбор");
        PbsTovActivity pbs = next(pbz, PbsTovActivity.class);
        waitFor(() -> pbs.aTovNPn != null);
        assertEquals("ТН-13, Школа №5", text(pbs, R.id.tvTop));
        return pbs;
    }

    @Test
    public void pickGoodsForADelivery() {
        PbsTovActivity pbs = openDelivery();
        enter(pbs, R.id.etPnIsbn, "нет такого");
        assertEquals("Товар не найден", toast());
        enter(pbs, R.id.etPnIsbn, "9785170001004");
        assertEquals("Мастер и Маргарита", text(pbs, R.id.tvPnInf));
        // Three taps up and one down leave tvPnKolF at 3 - 1 = 2.
        pbs.findViewById(R.id.btnPnKRossFP).performClick();
        pbs.findViewById(R.id.btnPnKRossFP).performClick();
        pbs.findViewById(R.id.btnPnKRossFP).performClick();
        pbs.findViewById(R.id.btnPnKRossFM).performClick();
        assertEquals("2", text(pbs, R.id.tvPnKolF));
        click(pbs, "Сохранить");
        // The expected toast holds 0 for the untouched btnPnKPachF buttons and 2 for the net taps
        // above.
        waitFor(() -> "Ok:0+2".equals(toast()));
        assertEquals("2", text(pbs, R.id.tvPnKolN));

        // a filtered list, and back to the line picked there
        shadowOf(pbs).clickMenuItem(402); // Отклонения
        // The screen the menu item opens lists two lines; tapping the first finishes it, and
        // returnResult makes pbs show that line.
        TtnActivity ttn = next(pbs, TtnActivity.class);
        ListView list = rows(ttn, R.id.lvTtnTov, 2);
        assertEquals("Анна Каренина", cell(list, 0, R.id.tvInf));
        shadowOf(list).performItemClick(0);
        returnResult(pbs, ttn);
        assertEquals("Анна Каренина", text(pbs, R.id.tvPnInf));

        // The summary covers both lines of the delivery: one partly picked by the save above and
        // one still left.
        click(pbs, "Итог");
        assertEquals("0+1+1+0=2;   Всего 2 товаров       Подобрано: 0       Частично: 1       Осталось: 1",
                toast());

        // a later load shows the picked count, then Очистить clears it on the server
        PbsTovActivity again = openDelivery();
        enter(again, R.id.etPnIsbn, "9785170001004");
        assertEquals("2", text(again, R.id.tvPnKolP));
        shadowOf(again).clickMenuItem(401);
        // The menu item only asks a question; no screen may open in its place.
        assertNull("no screen opens over the question", shadowOf(again).getNextStartedActivity());
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        clear.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Ok".equals(toast()));
        // After the positive answer and the server's Ok, the shown line's picked count drops to 0,
        // and a third load reads 0 back from the server.
        assertEquals("0", text(again, R.id.tvPnKolP));
        PbsTovActivity cleared = openDelivery();
        assertTrue(cleared.aTovNPn[1][5] == 0);
    }

    @Test
    public void searchRules() {
        PbsTovActivity pbs = openDelivery();
        // five or six digits: the goods code, else the warehouse code
        enter(pbs, R.id.etPnIsbn, "20003");
        assertEquals("Анна Каренина", text(pbs, R.id.tvPnInf));
        assertEquals("20003", text(pbs, R.id.tvPnKodtov));
        enter(pbs, R.id.etPnIsbn, "51004");
        assertEquals("Мастер и Маргарита", text(pbs, R.id.tvPnInf));
        // fewer digits: a pattern on the warehouse code; a name pattern
        enter(pbs, R.id.etPnIsbn, "1003");
        // Prev walks the pattern's matches back from the line the Enter search left, reaching Анна
        // Каренина.
        click(pbs, "<");
        assertEquals("Анна Каренина", text(pbs, R.id.tvPnInf));
        enter(pbs, R.id.etPnIsbn, "мастер");
        assertEquals("Мастер и Маргарита", text(pbs, R.id.tvPnInf));
        assertEquals(Color.parseColor("#FFFFF0"), background(pbs.findViewById(R.id.tvPnInf)));
        // Остаток fills tvPnKolF for the shown line, 4 here.
        click(pbs, "Остаток");
        assertEquals("4", text(pbs, R.id.tvPnKolF));
        // a capital and a '*' in the typed pattern, searched back
        ((EditText) pbs.findViewById(R.id.etPnIsbn)).setText("Ан*Кар");
        click(pbs, "<");
        assertEquals("Анна Каренина", text(pbs, R.id.tvPnInf));
        // other characters are matched as typed
        enter(pbs, R.id.etPnIsbn, "мастер (");
        // A failed search shows a toast and leaves the shown line as it was.
        assertEquals("Товар не найден", toast());
        assertEquals("Анна Каренина", text(pbs, R.id.tvPnInf));
    }

    @Test
    public void savesGoToTheirLineAndFailuresAreShown() {
        PbsTovActivity pbs = openDelivery();
        // no line yet: Save and Остаток do nothing
        click(pbs, "Сохранить");
        click(pbs, "Остаток");
        // With no line found yet there is nothing to save or fill, so tvPnInf stays empty.
        assertEquals("", text(pbs, R.id.tvPnInf));

        enter(pbs, R.id.etPnIsbn, "20003");
        pbs.findViewById(R.id.btnPnKRossFP).performClick();
        click(pbs, "Сохранить");
        // the next line is shown before the answer comes
        ((EditText) pbs.findViewById(R.id.etPnIsbn)).setText("");
        click(pbs, ">");
        // The answer lands after Мастер и Маргарита is shown, yet its count goes to Анна Каренина,
        // the line that was saved, as "<" then shows.
        waitFor(() -> "Ok:0+1".equals(toast()));
        assertEquals("Мастер и Маргарита", text(pbs, R.id.tvPnInf));
        assertEquals("0", text(pbs, R.id.tvPnKolP));
        click(pbs, "<");
        assertEquals("1", text(pbs, R.id.tvPnKolP));

        // the server fails: the screen says so and keeps what the server has
        sql("DROP TABLE dtsk");
        // The save now meets a missing table, so StubServer answers with status 500.
        pbs.findViewById(R.id.btnPnKRossFP).performClick();
        click(pbs, "Сохранить");
        waitFor(() -> "Ошибка".equals(toast()));
        // The progress bar is hidden again after the failure, and tvPnKolP keeps the last saved 1
        // instead of counting the failed tap.
        assertEquals(View.INVISIBLE, pbs.findViewById(R.id.pbPbsTov).getVisibility());
        assertEquals("1", text(pbs, R.id.tvPnKolP));
    }

    @Test
    public void theListLoadGoesOnWhileTheScreenIsAway() {
        ActivityController<ListPbtActivity> list;
        // StubServer handles each request while holding the lock on its class, so holding it here
        // keeps the list's request waiting until the screen has been created, paused and stopped.
        synchronized (StubServer.class) { // the stand-in answers once the screen has stopped
            list = Robolectric.buildActivity(ListPbtActivity.class).setup().pause().stop();
        }
        // Back on screen, the two rows must appear: the answer that arrived while the screen was
        // stopped still fills the list.
        list.restart().resume();
        rows(list.get(), R.id.lvListPbt, 2);
    }
}
