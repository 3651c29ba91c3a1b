/*
 * Holds the header of one TTN document as a mutable record of twelve strings, four counts and two
 * flags, each with a getter and setter. LTtngActivity receives a serializable ArrayList of these
 * in a Bundle and shows it in a list. It reads dts_id, ndt, pol_inf, dts_stoim and dts_nttn from
 * the records to build the extras for the next screen. All sixteen non-flag fields come from the
 * constructor, and both flags start false.
 */
package ru.galrevex.poinvent;

import java.io.Serializable;

/**
 * Serializable is required because LTtngActivity gets the list back with Bundle.getSerializable,
 * which needs each element to be serializable as well.
 */
public class DataTtnList implements Serializable {
    final String LOG_TAG = "myLogs";
    private String dplan, fio, vfio_id, dtt_id, ndt, post_inf, rn_inf, rn_id, dts_nttn,
                   dts_id, dts_stoim, pol_inf;
    private int kol, kolp, klchk, kpos;
    /**
     * Neither flag is a constructor argument, so both are false until setLchk or setLchg is
     * called.
     */
    boolean lchg, lchk;


    // Конструктор класса
    public DataTtnList(String dplan, String fio, String vfio_id, String dtt_id, String ndt,
                        String post_inf, String rn_inf, String rn_id, String dts_nttn,
                       String dts_id, String dts_stoim, String pol_inf, int kol, int kolp,
                       int klchk, int kpos) {
        this.dplan = dplan;
        this.fio = fio;
        this.vfio_id = vfio_id;
        this.dtt_id = dtt_id;
        this.ndt = ndt;
        this.post_inf = post_inf;
        this.rn_inf = rn_inf;
        this.rn_id = rn_id;
        // dts_id identifies the document for the next screen: LTtngActivity sends it alone for one
        // TTN, or joins several with "-".
        this.dts_nttn = dts_nttn;
        this.dts_id = dts_id;
        this.dts_stoim = dts_stoim;
        // pol_inf and dts_stoim end up in the "inf" caption that LTtngActivity.fListTov builds,
        // after the ndt number.
        this.pol_inf = pol_inf;
        this.kol = kol;
        this.kolp = kolp;
        this.klchk = klchk;
        this.kpos = kpos;
    }

    // Геттеры
    public String getDplan() {return dplan;}
    public String getFio() {return fio;}
    public String getVfio_id() {return vfio_id;}
    public String getDtt_id() {return dtt_id;}
    public String getNdt() {return ndt;}
    public String getPost_inf() {return post_inf;}
    public String getRn_inf() {return rn_inf;}
    public String getRn_id() {return rn_id;}
    /**
     * LTtngActivity.onTtng joins this value across all listed records with commas into the "infs"
     * extra.
     */
    public String getDts_nttn() {return dts_nttn;}
    public String getDts_id() {return dts_id;}
    public String getDts_stoim() {return dts_stoim;}
    public String getPol_inf() {return pol_inf;}
    public int getKol() {return kol;}
    public int getKolp() {return kolp;}
    public int getKlchk() {return klchk;}
    public int getKpos() {return kpos;}
    public boolean getLchk() {return lchk;}
    public boolean getLchg() {return lchg;}

    // Сеттеры
    public void setDplan(String dplan) {this.dplan = dplan;}
    public void setFio(String fio) {this.fio = fio;}
    public void setVfio_id(String vfio_id) {this.vfio_id = vfio_id;}
    public void setDtt_id(String dtt_id) {this.dtt_id = dtt_id;}
    public void setNdt(String ndt) {this.ndt = ndt;}
    public void setPost_inf(String post_inf) {this.post_inf = post_inf;}
    public void setRn_inf(String rn_inf) {this.rn_inf = rn_inf;}
    public void setRn_id(String rn_id) {this.rn_id = rn_id;}
    public void setDts_nttn(String dts_nttn) {this.dts_nttn = dts_nttn;}
    public void setDts_id(String dts_id) {this.dts_id = dts_id;}
    public void setDts_stoim(String dts_stoim) {this.dts_stoim = dts_stoim;}
    public void setPol_inf(String pol_inf) {this.pol_inf = pol_inf;}
    public void setKol (int kol) {this.kol = kol;}
    public void setKolp (int kolp) {this.kolp = kolp;}
    public void setKlchk (int klchk) {this.klchk = klchk;}
    public void setKpos (int kpos) {this.kpos = kpos;}
    public void setLchk (boolean lchk) {this.lchk = lchk;}
    public void setLchg (boolean lchg) {this.lchg = lchg;}
}
