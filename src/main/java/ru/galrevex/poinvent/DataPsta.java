/*
 * Holds the counts for one goods item at one storage address: packs kpachf, loose units krossf and
 * the counted kolf, plus the last saved figures. It is a plain holder, and DataPst finds, replaces
 * and creates these entries by id_taddr.
 */
package ru.galrevex.poinvent;

/**
 * The count of one goods item at one storage address (id_taddr) of a stock count.
 */
public class DataPsta {
    final String LOG_TAG = "myLogs";
    private String id_taddr, kodtov, dt, tm;
    private int kpachf, krossf, kolf, kols, kolsr, kolsm;

    // Геттеры
    public String getId_taddr() {return id_taddr;}
    public int getKpachf() {return kpachf;}
    public int getKrossf() {return krossf;}
    public int getKolf() {return kolf;}

    // Сеттеры
    public void setId_taddr(String id_taddr) {this.id_taddr = id_taddr;}
    public void setKodtov(String kodtov) {this.kodtov = kodtov;}
    public void setDt(String dt) {this.dt = dt;}
    public void setTm(String tm) {this.tm = tm;}
    public void setKpachf (int kpachf) {this.kpachf = kpachf;}
    public void setKrossf (int krossf) {this.krossf = krossf;}
    public void setKolf (int kolf) {this.kolf = kolf;}
    public void setKols (int kols) {this.kols = kols;}
    public void setKolsr (int kolsr) {this.kolsr = kolsr;}
    public void setKolsm (int kolsm) {this.kolsm = kolsm;}
}
