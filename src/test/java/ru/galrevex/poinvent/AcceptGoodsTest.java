/*
 * Drives InfTovActivity and the screens it opens through Robolectric, checking what each action
 * shows and what a later reload brings back. Server answers come asynchronously, so every step
 * that needs one waits with waitFor on a toast or on a field being filled. Failures are produced
 * by changing the database through sql before the action. Options-menu ids 101 to 104 open the
 * filtered goods lists.
 */
package ru.galrevex.poinvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Accepting the goods of a document, their list, and the delivery lines of one goods item. */
public class AcceptGoodsTest extends ServerTest {

    /** Opens document row i from the documents list, as the app does, and waits for its lines. */
    static InfTovActivity openDocument(int i) {
        ListDttActivity list = start(ListDttActivity.class, null);
        // The documents list must show its three rows before row i can be tapped; that tap is what
        // starts InfTovActivity for the document.
        shadowOf(rows(list, R.id.lvListDtt, 3)).performItemClick(i);
        InfTovActivity inf = next(list, InfTovActivity.class);
        // aTovN is set once the document's lines have loaded; searching or clicking before that
        // would find no lines.
        waitFor(() -> inf.aTovN != null);
        return inf;
    }

    @Test
    public void acceptGoodsOfADocument() {
        InfTovActivity inf = openDocument(0);

        // Text that does not start with a digit searches names regardless of case. The > and <
        // buttons move between matches, and text that matches nothing keeps the line already
        // shown.
        enter(inf, R.id.etIsbn, "война");
        assertEquals("Война и мир. Том 1", text(inf, R.id.tvInf));
        click(inf, ">");
        assertEquals("Война и мир. Том 2", text(inf, R.id.tvInf));
        click(inf, "<");
        assertEquals("Война и мир. Том 1", text(inf, R.id.tvInf));
        enter(inf, R.id.etIsbn, "нет такого");
        assertEquals("Война и мир. Том 1", text(inf, R.id.tvInf));
        enter(inf, R.id.etIsbn, "");
        assertEquals("Война и мир. Том 1", text(inf, R.id.tvInf));

        // the scanner's answer
        click(inf, "Скан");
        Intent scan = shadowOf(inf).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scan result is trimmed before use. The 13-digit code selects the line with that
        // ISBN, which has 20 remaining.
        shadowOf(inf).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " 9785170001003 "));
        assertEquals("Анна Каренина", text(inf, R.id.tvInf));
        assertEquals("20", text(inf, R.id.tvKolN));

        // 2 packs of 10 and 1 loose
        click(inf, "+");
        click(inf, "+");
        click(inf, "+");
        inf.findViewById(R.id.btnKRossFP).performClick();
        inf.findViewById(R.id.btnKPachFM).performClick();
        assertEquals("21", text(inf, R.id.tvKolF));
        click(inf, "Сохранить");
        // The toast reports packs and loose units saved, here "2+1".
        waitFor(() -> "Ok:2+1".equals(toast()));
        // After the save the accepted total rises by 21 to 31, and the remaining 20 − 21 becomes
        // −1, which colours the name #FA8790.
        assertEquals("31", text(inf, R.id.tvKolP));
        assertEquals("-1", text(inf, R.id.tvKolN));
        assertEquals(Color.parseColor("#FA8790"), background(inf.findViewById(R.id.tvInf)));

        // Остаток copies the remaining quantity into the count, here −1.
        click(inf, "Остаток");
        assertEquals("-1", text(inf, R.id.tvKolF));

        click(inf, "Брак");
        AlertDialog defects = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(defects).getView()).setText("3");
        defects.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Ok".equals(toast()));
        assertEquals("3", text(inf, R.id.tvBrak));

        // a later load shows what was saved
        InfTovActivity again = openDocument(0);
        enter(again, R.id.etIsbn, "9785170001003");
        assertEquals("31", text(again, R.id.tvKolP));
        assertEquals("3", text(again, R.id.tvBrak));
    }

    @Test
    public void goodsListFiltersAndLeadsBackToTheLine() {
        InfTovActivity inf = openDocument(0);
        // Menu item 104 opens the whole goods list, whose header shows the supplier and two
        // totals.
        shadowOf(inf).clickMenuItem(104); // Список
        TtnActivity ttn = next(inf, TtnActivity.class);
        assertEquals("ООО Книжный мир", text(ttn, R.id.tvTtn));
        assertEquals("1", text(ttn, R.id.tvIP));
        assertEquals("4", text(ttn, R.id.tvIV));
        // sorted by name
        ListView list = rows(ttn, R.id.lvTtnTov, 4);
        assertEquals("Анна Каренина", cell(list, 0, R.id.tvInf));
        // coloured by what remains: partly accepted, nothing accepted, all accepted
        assertEquals(Color.parseColor("#FFDE03"), background(list.getAdapter().getView(0, null, list).findViewById(R.id.tvInf)));
        assertEquals(Color.parseColor("#FFFFF0"), background(list.getAdapter().getView(1, null, list).findViewById(R.id.tvInf)));
        assertEquals(Color.parseColor("#03FAD5"), background(list.getAdapter().getView(3, null, list).findViewById(R.id.tvInf)));

        ((EditText) ttn.findViewById(R.id.etSearch)).setText(" ТОМ ");
        list = rows(ttn, R.id.lvTtnTov, 2);
        assertEquals("Война и мир. Том 2", cell(list, 1, R.id.tvInf));
        // Row 1 of the filtered list, not of the full one, is the line that InfTovActivity shows
        // afterwards.
        shadowOf(list).performItemClick(1);
        returnResult(inf, ttn);
        assertEquals("Война и мир. Том 2", text(inf, R.id.tvInf));
    }

    @Test
    public void goodsListFiltersByProgress() {
        InfTovActivity inf = openDocument(0);
        // Each pair is a menu id and the row count its filter must give.
        int[][] menu = {{101, 3}, {102, 1}, {103, 2}}; // Отклонения, Принято, Не принято
        for (int[] item : menu) {
            shadowOf(inf).clickMenuItem(item[0]);
            TtnActivity ttn = next(inf, TtnActivity.class);
            rows(ttn, R.id.lvTtnTov, item[1]);
        }
        // The single row under the accepted filter is checked by name.
        shadowOf(inf).clickMenuItem(102);
        ListView accepted = rows(next(inf, TtnActivity.class), R.id.lvTtnTov, 1);
        assertEquals("Мастер и Маргарита", cell(accepted, 0, R.id.tvInf));
    }

    @Test
    public void deliveryLinesOfOneItemAreTickedAndSaved() {
        InfTovActivity inf = openDocument(0);
        click(inf, "ТТН");
        assertTrue("nothing is opened without a current line", shadowOf(inf).getNextStartedActivity() == null);
        enter(inf, R.id.etIsbn, "9785170001001");
        click(inf, "ТТН");
        LttnActivity lttn = next(inf, LttnActivity.class);
        // The list view exists only after the delivery lines have loaded, so this waits for the
        // answer.
        waitFor(() -> lttn.findViewById(R.id.lvLttn) != null);
        assertEquals("Война и мир. Том 1", text(lttn, R.id.tvTov));
        ListView lines = rows(lttn, R.id.lvLttn, 2);
        assertEquals("Магазин на Мира", cell(lines, 1, R.id.tvInf));
        tick(lines, 1, R.id.cbTtn);
        click(lttn, "Сохранить");
        waitFor(() -> "Ok:1".equals(toast()));

        click(inf, "ТТН");
        LttnActivity again = next(inf, LttnActivity.class);
        waitFor(() -> again.findViewById(R.id.lvLttn) != null);
        ListView saved = rows(again, R.id.lvLttn, 2);
        assertTrue(again.aTtns.get(1).getLchk());
        assertEquals(Color.parseColor("#FFFFF0"), background(saved.getAdapter().getView(0, null, saved).findViewById(R.id.tvInf)));

        // when the lines can't be loaded, the screen says so and closes
        sql("DROP TABLE dtsk");
        click(inf, "ТТН");
        LttnActivity failed = next(inf, LttnActivity.class);
        waitFor(failed::isFinishing);
        assertEquals("Ошибка", toast());
    }

    @Test
    public void searchAndColourRules() {
        InfTovActivity inf = openDocument(0);
        // a leading digit searches the code column; Enter goes on to the next match
        enter(inf, R.id.etIsbn, "100");
        assertEquals("Война и мир. Том 1", text(inf, R.id.tvInf));
        enter(inf, R.id.etIsbn, "100");
        assertEquals("Война и мир. Том 2", text(inf, R.id.tvInf));
        // fewer than 13 digits is a pattern on the code, not an ISBN
        enter(inf, R.id.etIsbn, "0004");
        assertEquals("Мастер и Маргарита", text(inf, R.id.tvInf));
        assertEquals(Color.parseColor("#03FAD5"), background(inf.findViewById(R.id.tvInf)));
        // with an empty field Prev steps by line
        ((EditText) inf.findViewById(R.id.etIsbn)).setText("");
        click(inf, "<");
        assertEquals("Анна Каренина", text(inf, R.id.tvInf));
        assertEquals(Color.parseColor("#FFDE03"), background(inf.findViewById(R.id.tvInf)));
        click(inf, "<");
        assertEquals("Война и мир. Том 2", text(inf, R.id.tvInf));
        assertEquals(Color.parseColor("#FFFFF0"), background(inf.findViewById(R.id.tvInf)));
        // the typed pattern is lowercased as the names are, and '*' is a wildcard
        enter(inf, R.id.etIsbn, "Анна");
        assertEquals("Анна Каренина", text(inf, R.id.tvInf));
        // other characters are matched as typed
        enter(inf, R.id.etIsbn, "мир. (том");
        assertEquals("Анна Каренина", text(inf, R.id.tvInf));
        // '*' stands for any run of characters between "мас" and "марг".
        enter(inf, R.id.etIsbn, "мас*марг");
        assertEquals("Мастер и Маргарита", text(inf, R.id.tvInf));

        // a line with defects
        InfTovActivity second = openDocument(1);
        enter(second, R.id.etIsbn, "букварь");
        assertEquals("1", text(second, R.id.tvBrak));
        assertEquals(Color.parseColor("#FFDE03"), background(second.findViewById(R.id.tvInf)));
        assertEquals(Color.parseColor("#FFC8C8"), background(second.findViewById(R.id.tvBrak)));
    }

    @Test
    public void actionsNeedALineOnTheScreen() {
        InfTovActivity inf = openDocument(0);
        // no line yet: Save, Defects, Остаток and Next with a search that finds nothing do nothing
        click(inf, "Сохранить");
        click(inf, "Брак");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(inf, "Остаток");
        ((EditText) inf.findViewById(R.id.etIsbn)).setText("нет такого");
        click(inf, ">");
        assertEquals("", text(inf, R.id.tvInf));

        // a scan that matches nothing keeps the line on the screen current
        enter(inf, R.id.etIsbn, "анна");
        click(inf, "Скан");
        Intent scan = shadowOf(inf).getNextStartedActivity();
        shadowOf(inf).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780000000000"));
        assertEquals("Анна Каренина", text(inf, R.id.tvInf));
        click(inf, "+");
        click(inf, "Сохранить");
        // "1+0" is one pack and no loose units, so the accepted total grows by one pack of 10, to
        // 20.
        waitFor(() -> "Ok:1+0".equals(toast()));
        assertEquals("20", text(inf, R.id.tvKolP));
        // Enter on an empty field goes back to the first line and shows it
        enter(inf, R.id.etIsbn, "");
        assertEquals("Война и мир. Том 1", text(inf, R.id.tvInf));

        // a document without lines: an empty list, and Next does nothing
        sql("DELETE FROM dttk WHERE id_dtt = 3");
        ListDttActivity list = start(ListDttActivity.class, null);
        shadowOf(rows(list, R.id.lvListDtt, 3)).performItemClick(2);
        InfTovActivity empty = next(list, InfTovActivity.class);
        waitFor(() -> empty.aTov != null);
        click(empty, ">");
        shadowOf(empty).clickMenuItem(104);
        rows(next(empty, TtnActivity.class), R.id.lvTtnTov, 0);
    }

    @Test
    public void savesGoToTheirLineAndFailuresAreShown() {
        InfTovActivity inf = openDocument(0);
        enter(inf, R.id.etIsbn, "9785170001001");
        click(inf, "+");
        click(inf, "Сохранить");
        // the next line is shown before the answer comes
        ((EditText) inf.findViewById(R.id.etIsbn)).setText("");
        click(inf, ">");
        waitFor(() -> "Ok:1+0".equals(toast()));
        // The answer is applied to the line that was saved: the line now shown still reads 0, and
        // going back shows 10 accepted and 15 remaining.
        assertEquals("Война и мир. Том 2", text(inf, R.id.tvInf));
        assertEquals("0", text(inf, R.id.tvKolP));
        click(inf, "<");
        assertEquals("10", text(inf, R.id.tvKolP));
        assertEquals("15", text(inf, R.id.tvKolN));

        // the server fails: the screen says so and keeps what the server has
        sql("DROP TABLE dttk");
        click(inf, "+");
        click(inf, "Сохранить");
        waitFor(() -> "Ошибка".equals(toast()));
        assertEquals(View.INVISIBLE, inf.findViewById(R.id.pbInfTov).getVisibility());
        assertEquals("10", text(inf, R.id.tvKolP));
        // Clears the earlier Ошибка so that the wait below sees only the toast from the defect
        // save.
        ShadowToast.reset();
        click(inf, "Брак");
        AlertDialog defects = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(defects).getView()).setText("2");
        defects.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Ошибка".equals(toast()));
        // A failed defect save leaves tvBrak empty instead of showing the typed 2.
        assertEquals("", text(inf, R.id.tvBrak));
    }

    @Test
    public void loadsGoOnWhileTheScreenIsAway() {
        // The extras name the document in the same way the documents list passes them.
        Intent intent = new Intent().putExtra("id_dtt", "1").putExtra("inf_post", "ООО Книжный мир");
        ActivityController<ListDttActivity> list;
        ActivityController<InfTovActivity> inf;
        synchronized (StubServer.class) { // the stand-in answers once both screens have stopped
            list = Robolectric.buildActivity(ListDttActivity.class).setup().pause().stop();
            inf = Robolectric.buildActivity(InfTovActivity.class, intent).setup().pause().stop();
        }
        // After the restart, the answers that arrived while the screens were stopped must still
        // show: three documents and the loaded lines.
        list.restart().resume();
        rows(list.get(), R.id.lvListDtt, 3);
        inf.restart().resume();
        waitFor(() -> inf.get().aTovN != null);
    }
}
