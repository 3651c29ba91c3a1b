/*
 * Holds one goods item of a stock count with its per-address counts, kept in aPsta as DataPsta
 * entries keyed by id_taddr. Reads by address go through getPsta, which finds an entry or makes a
 * throwaway one, so reading never grows the list. Writes go through psta, which also stores the
 * entry, so a setter always lands in the listed entry. addPsta keeps at most one entry per address
 * by replacing in place.
 */
package ru.galrevex.poinvent;

import java.util.ArrayList;

/**
 * One goods item of a stock count: the stock by the books (kolt, koltr, koltm), the figures of the
 * last saved count (kols, kolsr, kolsm), the counted total kolf and one DataPsta per storage
 * address.
 */
public class DataPst {
    final String LOG_TAG = "myLogs";
    private String kodtov, inf, dt, tm, isbn, akol, rem;
    private int kolt, koltr, koltm, kols, kolsr, kolsm, kolf, kolup;
    /**
     * Holds one entry per id_taddr, in the order addresses were first written; addPsta is what
     * keeps the ids unique.
     */
    private ArrayList<DataPsta> aPsta = new ArrayList<>();

    // Геттеры
    public String getKodtov() {return kodtov;}
    public String getInf() {return inf;}
    public String getDt() {return dt;}
    public String getIsbn() {return isbn;}
    public String getAkol() {return akol;}
    public String getRem() {return rem;}
    public int getKolt() {return kolt;}
    public int getKoltr() {return koltr;}
    public int getKoltm() {return koltm;}
    public int getKols() {return kols;}
    public int getKolsr() {return kolsr;}
    public int getKolsm() {return kolsm;}
    public int getKolf() {return kolf;}
    public int getKolup() {return kolup;}
    // Остаток по учёту и по последнему пересчёту
    public int getKolti() {return kolt + koltr + koltm;}
    public int getKolsi() {return kols + kolsr + kolsm;}

    // Сеттеры
    public void setKodtov(String kodtov) {this.kodtov = kodtov;}
    public void setInf(String inf) {this.inf = inf;}
    public void setDt(String dt) {this.dt = dt;}
    public void setTm(String tm) {this.tm = tm;}
    public void setIsbn(String isbn) {this.isbn = isbn;}
    public void setRem(String rem) {this.rem = rem;}
    public void setKolt (int kolt) {this.kolt = kolt;}
    public void setKoltr (int koltr) {this.koltr = koltr;}
    public void setKoltm (int koltm) {this.koltm = koltm;}
    public void setKols (int kols) {this.kols = kols;}
    public void setKolsr (int kolsr) {this.kolsr = kolsr;}
    public void setKolsm (int kolsm) {this.kolsm = kolsm;}
    public void setKolf (int kolf) {this.kolf = kolf;}
    public void setKolup (int kolup) {this.kolup = kolup;}

    public void setAkol(String akol) {this.akol = akol;}

    /**
     * akolt is akol read as a whole number (empty or not a number counts as 0) plus kolf, both as
     * they are when it is read.
     */
    public String getAkolt() {
        int nAkol = 0;
        try {
            // If the trimmed text is not a whole number, such as "" or "2.5", nAkol stays 0. For
            // example, akol " 5 " with kolf 3 gives "8".
            nAkol = Integer.parseInt(akol.trim());
        } catch (NumberFormatException eNum) {
        }
        return Integer.toString(nAkol + kolf);
    }

    // Количество по адресам хранения
    public DataPsta getPsta(String id) {
        // This is a linear search by id. An id not yet listed gets a fresh DataPsta with zero
        // counts that is never added, so getters such as getKpachfa return 0 for it.
        for (DataPsta psta : aPsta) {
            if (psta.getId_taddr().equals(id)) return psta;
        }
        DataPsta psta = new DataPsta();
        psta.setId_taddr(id);
        return psta;
    }

    public void addPsta(DataPsta psta) {
        for (int i = 0; i < aPsta.size(); i++) {
            // Replacing at index i keeps the address in its place and prevents a second entry for
            // the same id.
            if (aPsta.get(i).getId_taddr().equals(psta.getId_taddr())) {
                aPsta.set(i, psta);
                return;
            }
        }
        aPsta.add(psta);
    }

    /**
     * Makes sure the id has an entry; an entry that is already listed is set back onto itself, so
     * nothing changes.
     */
    public void iniPsta(String id) {
        addPsta(getPsta(id));
    }

    public int getKpachfa(String id) {return getPsta(id).getKpachf();}
    public int getKrossfa(String id) {return getPsta(id).getKrossf();}

    // "" - всего по всем адресам
    public int getKolfa(String id) {
        // An unlisted id gives 0 through the throwaway entry. With entries holding kolf 10 and 5,
        // the empty id gives 15.
        if (!id.equals("")) return getPsta(id).getKolf();
        int kolfa = 0;
        for (DataPsta psta : aPsta) kolfa += psta.getKolf();
        return kolfa;
    }

    /**
     * Gets or creates the entry and also stores it, so the setters below never write into an
     * object that is thrown away.
     */
    private DataPsta psta(String id) {
        DataPsta psta = getPsta(id);
        addPsta(psta);
        return psta;
    }

    public void setKpachfa(String id, int kpachf) {psta(id).setKpachf(kpachf);}
    public void setKrossfa(String id, int krossf) {psta(id).setKrossf(krossf);}
    public void setKolfa(String id, int kolf) {psta(id).setKolf(kolf);}
    public void setKolsa(String id, int kols) {psta(id).setKols(kols);}
    public void setKolsra(String id, int kolsr) {psta(id).setKolsr(kolsr);}
    public void setKolsma(String id, int kolsm) {psta(id).setKolsm(kolsm);}
}
