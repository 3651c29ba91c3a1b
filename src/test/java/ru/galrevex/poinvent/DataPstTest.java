/*
 * Checks the counts DataPst derives from its setters: stock totals, totals over address entries,
 * and getAkolt, which the expected values show as akol added to kolf when akol holds a number.
 */
package ru.galrevex.poinvent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The totals that DataPst carries for the stock count. */
public class DataPstTest {

    @Test
    public void totalsOverStockAndAddresses() {
        DataPst pst = new DataPst();
        pst.setKolt(20);
        pst.setKoltr(3);
        pst.setKoltm(2);
        pst.setKols(4);
        pst.setKolsr(1);
        // Expects 25 = 20 + 3 + 2 from the three kolt values, and 5 = 4 + 1 from the two kols
        // values.
        assertEquals(25, pst.getKolti());
        assertEquals(5, pst.getKolsi());

        pst.setKolfa("1", 15);
        pst.setKpachfa("2", 1);
        pst.setKolfa("2", 11);
        // The empty id asks for the total over all addresses: 15 + 11 = 26.
        assertEquals(26, pst.getKolfa(""));
        assertEquals(1, pst.getKpachfa("2"));
        assertEquals(0, pst.getKrossfa("3"));

        // an address entry of the same id replaces the old one; iniPsta keeps an existing one
        DataPsta psta = new DataPsta();
        psta.setId_taddr("1");
        psta.setKolf(4);
        pst.addPsta(psta);
        pst.iniPsta("2");
        pst.iniPsta("3");
        // Entry 1 now holds 4, so the total is 4 + 11 = 15, and address 3, added by iniPsta,
        // contributes 0.
        assertEquals(15, pst.getKolfa(""));
        assertEquals(11, pst.getKolfa("2"));
    }

    @Test
    public void akoltAddsTheCountedTotal() {
        DataPst pst = new DataPst();
        // the screen's loaders set akol before kolf
        pst.setAkol("2");
        pst.setKolf(7);
        // Akol "2" and kolf 7 give "9". An empty or non-numeric akol leaves kolf as it is, and a
        // later kolf change shows through.
        assertEquals("9", pst.getAkolt());
        pst.setAkol("");
        assertEquals("7", pst.getAkolt());
        pst.setAkol("нет");
        assertEquals("7", pst.getAkolt());
        pst.setKolf(8);
        assertEquals("8", pst.getAkolt());
    }
}
