/*
 * Holds one line of a TTN as a mutable record: seven strings, seven counts and two flags, each
 * with a getter and setter. It extends the goods fields of DataTov with nttn, dts_id and kodtp. It
 * drops klchk and kpos. The constructor also takes lchk, so callers set the checked state at
 * creation, while lchg starts false.
 */
package ru.galrevex.poinvent;

import java.io.Serializable;

/**
 * Serializable lets lists of these records be passed between activities inside a Bundle or Intent
 * extra.
 */
public class DataTtn implements Serializable {
    final String LOG_TAG = "myLogs";
    private String id, kodtov, inf, isbn, nttn, dts_id, kodtp;
    private int koln, kpachn, krossn, kolup, kolp, kpachp, krossp;
    /**
     * lchk is assigned by the constructor, but lchg is not, so lchg is false on every new record
     * until setLchg runs.
     */
    boolean lchg, lchk;


    // Конструктор класса
    public DataTtn (String id, String kodtov, String inf, String isbn, String nttn, String dts_id,
                   String kodtp, int koln, int kpachn, int krossn, int kolup, int kolp,
                   int kpachp, int krossp, boolean lchk) {
        this.id = id;
        this.kodtov = kodtov;
        this.inf = inf;
        this.isbn = isbn;
        this.nttn = nttn;
        this.dts_id = dts_id;
        this.kodtp = kodtp;
        this.koln = koln;
        this.kpachn = kpachn;
        this.krossn = krossn;
        this.kolup = kolup;
        this.kolp = kolp;
        this.kpachp = kpachp;
        this.krossp = krossp;
        // Unlike DataTov, the checked flag is part of construction, so a record can be rebuilt
        // with its prior checked state.
        this.lchk = lchk;
    }

    // Геттеры
    public String getId() {return id;}
    public String getKodtov() {return kodtov;}
    public String getKodtp() {return kodtp;}
    public String getInf() {return inf;}
    public String getIsbn() {return isbn;}
    public String getNttn() {return nttn;}
    public String getDts_id() {return dts_id;}
    public int getKoln() {return koln;}
    public int getKolup() {return kolup;}
    public int getKpachn() {return kpachn;}
    public int getKrossn() {return krossn;}
    public int getKolp() {return kolp;}
    public int getKpachp() {return kpachp;}
    public int getKrossp() {return krossp;}
    public boolean getLchk() {return lchk;}
    public boolean getLchg() {return lchg;}

    // Сеттеры
    public void setId(String id) {this.id = id;}
    public void setKodtov(String kodtov) {this.kodtov = kodtov;}
    public void setKodtp(String kodtp) {this.kodtp = kodtp;}
    public void setInf(String inf) {this.inf = inf;}
    public void setIsbn(String isbn) {this.isbn = isbn;}
    public void setNttn(String nttn) {this.nttn = nttn;}
    public void setDts_id(String dts_id) {this.dts_id = dts_id;}
    public void setKoln (int koln) {this.koln = koln;}
    public void setKolup (int kolup) {this.kolup = kolup;}
    public void setKpachn (int kpachn) {this.kpachn = kpachn;}
    public void setKrossn (int krossn) {this.krossn = krossn;}
    public void setKolp (int kolp) {this.kolp = kolp;}
    public void setKpachp (int kpachp) {this.kpachp = kpachp;}
    public void setKrossp (int krossp) {this.krossp = krossp;}
    public void setLchk (boolean lchk) {this.lchk = lchk;}
    public void setLchg (boolean lchg) {this.lchg = lchg;}
}
