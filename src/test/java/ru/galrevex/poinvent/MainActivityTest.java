/*
 * Checks that each MainActivity button opens its own screen, and that ListDttActivity shows the
 * documents StubServer serves.
 */
package ru.galrevex.poinvent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ServerTest {

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[][] buttons = {{"Поступления", "ListPntActivity"}, {"Приёмка", "ListDttActivity"},
                {"Инвентаризация", "PstActivity"}, {"Подбор", "ListPbtActivity"}, {"Проверка отгрузки", "PbgActivity"}};
        for (String[] b : buttons) {
            click(main, b[0]);
            // Taking the next started intent removes it, so each pass sees only the screen its own
            // button opened.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(getClass().getPackage().getName() + "." + b[1], opened.getComponent().getClassName());
        }
    }

    @Test
    public void documentsListShowsTheServersDocuments() {
        ListDttActivity list = Robolectric.buildActivity(ListDttActivity.class).setup().get();
        // Waits until all three documents have arrived, then reads cells from the first two rows.
        android.widget.ListView rows = rows(list, R.id.lvListDtt, 3);
        assertEquals("ООО Книжный мир", cell(rows, 0, R.id.tvDttPost));
        assertEquals("8300.50", cell(rows, 1, R.id.tvDttStoim));
    }
}
