/*
 * Holds one goods record as a mutable value object, with a getter and a setter for each of its
 * data fields. The constructor fills five strings and seven counts. The counts klchk and kpos and
 * the flags lchk and lchg are left at their defaults until their setters are called. The record is
 * Serializable, and FileCacheHelper writes and reads lists of it as JSON through Gson.
 */
package ru.galrevex.poinvent;

import java.io.Serializable;

/**
 * Implementing Serializable lets a list of these records be put into an Intent or Bundle as one
 * serializable value.
 */
public class DataTov implements Serializable {
    final String LOG_TAG = "myLogs";
    private String id, kodtov, inf, isbn, nn;
    /**
     * Only the first seven counts come from the constructor, so klchk and kpos read 0 until
     * setKlchk and setKpos are called.
     */
    private int koln, kpachn, krossn, kolup, kolp, kpachp, krossp, klchk, kpos;
    /**
     * These two flags are package-private and are not set by the constructor, so both start false.
     */
    boolean lchg, lchk;

    // Конструктор класса
    public DataTov(String id, String kodtov, String inf, String isbn, String nn, int koln,
                   int kpachn, int krossn, int kolup, int kolp, int kpachp, int krossp) {
        // The constructor stores the arguments as given, with no null or range checks, so a null
        // string stays null in the record.
        this.id = id;
        this.kodtov = kodtov;
        this.inf = inf;
        this.isbn = isbn;
        this.nn = nn;
        this.koln = koln;
        this.kpachn = kpachn;
        this.krossn = krossn;
        this.kolup = kolup;
        this.kolp = kolp;
        this.kpachp = kpachp;
        this.krossp = krossp;
    }

    // Геттеры
    public String getId() {return id;}
    public String getKodtov() {return kodtov;}
    public String getInf() {return inf;}
    public String getIsbn() {return isbn;}
    public String getNn() {return nn;}
    public int getKoln() {return koln;}
    public int getKolup() {return kolup;}
    public int getKpachn() {return kpachn;}
    public int getKrossn() {return krossn;}
    public int getKolp() {return kolp;}
    public int getKpachp() {return kpachp;}
    public int getKrossp() {return krossp;}
    public boolean getLchk() {return lchk;}
    public boolean getLchg() {return lchg;}
    public int getKlchk() {return klchk;}
    public int getKpos() {return kpos;}

    // Сеттеры
    public void setId(String id) {this.id = id;}
    public void setKodtov(String kodtov) {this.kodtov = kodtov;}
    public void setInf(String inf) {this.inf = inf;}
    public void setIsbn(String isbn) {this.isbn = isbn;}
    public void setNn(String nn) {this.nn = nn;}
    public void setKoln (int koln) {this.koln = koln;}
    public void setKolup (int kolup) {this.kolup = kolup;}
    public void setKpachn (int kpachn) {this.kpachn = kpachn;}
    public void setKrossn (int krossn) {this.krossn = krossn;}
    public void setKolp (int kolp) {this.kolp = kolp;}
    public void setKpachp (int kpachp) {this.kpachp = kpachp;}
    public void setKrossp (int krossp) {this.krossp = krossp;}
    public void setLchk (boolean lchk) {this.lchk = lchk;}
    public void setLchg (boolean lchg) {this.lchg = lchg;}
    public void setKlchk (int klchk) {this.klchk = klchk;}
    public void setKpos (int kpos) {this.kpos = kpos;}
}
