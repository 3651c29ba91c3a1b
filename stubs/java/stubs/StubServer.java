// Stand-in for the app's server, which can't be had here: see the class comment below and README.md.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.h2.tools.RunScript;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's server (https://inventory.example/*.php and https://server.example/*.php),
 * which can't be had here. It answers every endpoint the app calls, on 127.0.0.1:443, from an H2
 * database seeded from stubs/data.sql, and stores what the app posts. Values travel as strings.
 * The hosts file and trust store that point the app at it are settings of the test JVM (pom.xml).
 */
public class StubServer {
    static final String DIR = System.getProperty("stubs.dir", "stubs");
    static final String LINES = "SELECT k.dtsk_id, k.kodtov, s.pol_inf, k.isbn, s.dts_nttn, s.dts_id, k.kodtp,"
            + " k.koln, k.kpachn, k.krossn, k.kolup, k.kolp, k.kpachp, k.krossp, k.lchk"
            + " FROM dtsk k JOIN dts s ON s.dts_id = k.dts_id";

    static HttpsServer server;
    static Connection db;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on https://127.0.0.1:443 (inventory.example, server.example)");
    }

    /** Starts the server once per JVM; a later call does nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        db = DriverManager.getConnection("jdbc:h2:mem:poinvent;DB_CLOSE_DELAY=-1", "sa", "");
        reset();
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "/inventory.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    /** Seeds the database anew from stubs/data.sql. */
    public static synchronized void reset() throws Exception {
        try (Statement st = db.createStatement(); Reader script = new FileReader(DIR + "/data.sql", StandardCharsets.UTF_8)) {
            st.execute("DROP ALL OBJECTS");
            RunScript.execute(db, script);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceAll("^/|\\.php$", "");
        byte[] out;
        int status = 200;
        try {
            JSONObject answer;
            synchronized (StubServer.class) {
                answer = answer(name, query(ex.getRequestURI().getRawQuery()),
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("error", "no endpoint " + name);
            }
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (SQLException | JSONException e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static JSONObject answer(String name, Map<String, String> q, String body) throws SQLException, JSONException {
        JSONObject p = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject ok = new JSONObject().put("success", "1");
        switch (name) {
            case "dtt_select_t":
                return new JSONObject().put("adtts", rows("SELECT id_dtt, inf_post, stoim_dtt FROM dtt ORDER BY id_dtt"));
            case "dttk_select_k":
                return new JSONObject().put("adttk", rows("SELECT id, inf, nn, code, rem, isbn, kpach, kross, kol,"
                        + " kpachp, krossp, kolp, kolup, kbrakp FROM dttk WHERE id_dtt = ? ORDER BY id", q.get("id_dtt")));
            case "dttk_update_k":
                update("UPDATE dttk SET kpachp = ?, krossp = ?, kolp = ?, kolup = ? WHERE id = ?",
                        p.get("kpachp"), p.get("krossp"), p.get("kolp"), p.get("kolup"), p.get("id"));
                return ok;
            case "dttk_update_b":
                update("UPDATE dttk SET kbrakp = ? WHERE id = ?", p.get("kbrakp"), p.get("id"));
                return ok;
            case "dttk_select_n":
                return new JSONObject().put("attns", rows(LINES + " WHERE s.dtt_id = ? AND k.isbn = ? ORDER BY k.dtsk_id",
                        q.get("id_dtt"), q.get("isbn")));
            case "dttk_select_t":
            case "dtsk_select_t": {
                String[] ids = q.getOrDefault("id_dts", "").split("-");
                String sql = LINES + " WHERE s.dts_id IN (" + marks(ids.length) + ")";
                Object[] args = ids;
                for (String key : new String[]{"isbn", "kodtov"}) {
                    if (q.containsKey(key)) {
                        sql += " AND k." + key + " = ?";
                        args = append(args, q.get(key));
                    }
                }
                return new JSONObject().put("attns", rows(sql + " ORDER BY k.dtsk_id", args));
            }
            case "dt_save_dtsk_lchk":
                for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                    String id = it.next();
                    update("UPDATE dtsk SET lchk = ? WHERE dtsk_id = ?", p.get(id), id);
                }
                return ok;
            case "pnt_select_t":
                return new JSONObject().put("apnts", rows("SELECT id_pnt, inf_post, npn_pnt, stoim_pnt FROM pnt ORDER BY id_pnt"));
            case "pns_select":
                return new JSONObject().put("apnss", rows("SELECT id, inf, nn, kodtov, kodtp, isbn, kpach, kross, kol,"
                        + " kpachp, krossp, kolp, kolup FROM pns WHERE id_pnt = ? ORDER BY id", q.get("id_pnt")));
            case "pns_update":
                update("UPDATE pns SET kpachp = ?, krossp = ?, kolp = ?, kolup = ? WHERE id = ?",
                        p.get("kpachp"), p.get("krossp"), p.get("kolp"), p.get("kolup"), p.get("id"));
                return ok;
            case "pbt_select_t":
                return new JSONObject().put("adtts", rows("SELECT id_dtt, inf_post FROM dtt"
                        + " WHERE id_dtt IN (SELECT dtt_id FROM dts) ORDER BY id_dtt"));
            case "pbt_select_z":
                return new JSONObject()
                        .put("arns", rows("SELECT DISTINCT r.rn_id, r.rn_inf FROM rn r JOIN dts s ON s.rn_id = r.rn_id"
                                + " WHERE s.dtt_id = ? ORDER BY r.rn_id", q.get("id_dtt")))
                        .put("attns", rows("SELECT s.rn_id, r.rn_inf, s.dts_id, s.dts_nttn, s.pol_inf FROM dts s"
                                + " JOIN rn r ON r.rn_id = s.rn_id WHERE s.dtt_id = ? ORDER BY s.dts_id", q.get("id_dtt")));
            case "pbs_select":
                return new JSONObject().put("apbss", rows("SELECT dtsk_id AS id, inf, nn, kodtov, kodtp, isbn,"
                        + " kpachn AS kpach, krossn AS kross, koln AS kol, kpachp, krossp, kolp, kolup"
                        + " FROM dtsk WHERE dts_id = ? ORDER BY dtsk_id", q.get("id_pbs")));
            case "pbs_update":
                update("UPDATE dtsk SET kpachp = ?, krossp = ?, kolp = ?, kolup = ? WHERE dtsk_id = ?",
                        p.get("kpachp"), p.get("krossp"), p.get("kolp"), p.get("kolup"), p.get("id"));
                return ok;
            case "pbs_clear":
                update("UPDATE dtsk SET kpachp = 0, krossp = 0, kolp = 0 WHERE dts_id = ?", p.get("id_dts"));
                return ok;
            case "pbt_select_g":
                return new JSONObject().put("attns", rows("SELECT s.dplan, f.fio, s.vfio_id, s.dtt_id, d.ndt,"
                        + " d.inf_post AS post_inf, r.rn_inf, s.rn_id, s.dts_nttn, s.dts_id, s.dts_stoim, s.pol_inf,"
                        + " COALESCE(SUM(k.koln), 0) AS kol, COALESCE(SUM(k.kolp), 0) AS kolp,"
                        + " COUNT(CASE WHEN k.lchk = '1' THEN 1 END) AS klchk, COUNT(k.dtsk_id) AS kpos"
                        + " FROM dts s JOIN dtt d ON d.id_dtt = s.dtt_id JOIN fio f ON f.vfio_id = s.vfio_id"
                        + " JOIN rn r ON r.rn_id = s.rn_id LEFT JOIN dtsk k ON k.dts_id = s.dts_id"
                        + " GROUP BY s.dplan, f.fio, s.vfio_id, s.dtt_id, d.ndt, d.inf_post, r.rn_inf, s.rn_id,"
                        + " s.dts_nttn, s.dts_id, s.dts_stoim, s.pol_inf ORDER BY s.dplan, s.dts_id"));
            case "dtsk_select_s":
                return new JSONObject().put("atovs", rows("SELECT dtsk_id AS id, kodtov, inf, isbn, nn, koln, kpachn,"
                        + " krossn, kolup, kolp, kpachp, krossp, lchk FROM dtsk WHERE dts_id = ? ORDER BY dtsk_id",
                        q.get("id_dts")));
            case "dtsk_select_v": {
                String[] ids = q.getOrDefault("id_dts", "").split("-");
                return new JSONObject().put("atovs", rows("SELECT kodtov AS id, kodtov, MIN(inf) AS inf,"
                        + " MIN(isbn) AS isbn, MIN(nn) AS nn, SUM(koln) AS koln, SUM(kpachn) AS kpachn,"
                        + " SUM(krossn) AS krossn, MIN(kolup) AS kolup, COUNT(CASE WHEN lchk = '1' THEN 1 END) AS klchk,"
                        + " COUNT(*) AS kpos FROM dtsk WHERE dts_id IN (" + marks(ids.length) + ")"
                        + " GROUP BY kodtov ORDER BY MIN(inf)", (Object[]) ids));
            }
            case "dt_select_pst": {
                String mol = q.get("mol");
                JSONArray items = rows("SELECT t.kodtov, t.inf, COALESCE(p.dt, '') AS dt, COALESCE(p.tm, '') AS tm,"
                        + " t.isbn, COALESCE(p.akol, '') AS akol, COALESCE(p.rem, '') AS rem, o.kolt, o.koltr, o.koltm,"
                        + " COALESCE(p.kolf, 0) AS kolf, COALESCE(p.kolup, t.kolup) AS kolup"
                        + " FROM ost o JOIN tov t ON t.kodtov = o.kodtov"
                        + " LEFT JOIN pst p ON p.mol = o.mol AND p.kodtov = o.kodtov WHERE o.mol = ? ORDER BY t.inf", mol);
                addresses(items, "SELECT id_taddr, kpachf, krossf, kolf, kols", mol);
                return new JSONObject()
                        .put("ataddrs", rows("SELECT id, nn, inf, room, trow, sect, lvl FROM taddr WHERE mol = ? ORDER BY nn", mol))
                        .put("apsts", items);
            }
            case "dt_pst_new": {
                String mol = q.get("mol");
                String find = q.getOrDefault("isbn", "");
                JSONArray items = rows("SELECT t.kodtov, t.inf, t.isbn, COALESCE(p.akol, '') AS akol,"
                        + " COALESCE(p.dt, '') AS dt, COALESCE(p.tm, '') AS tm, COALESCE(p.rem, '') AS rem,"
                        + " COALESCE(o.kolt, 0) AS kolt, COALESCE(o.koltr, 0) AS koltr, COALESCE(o.koltm, 0) AS koltm,"
                        + " COALESCE(p.kols, 0) AS kols, COALESCE(p.kolsr, 0) AS kolsr, COALESCE(p.kolsm, 0) AS kolsm,"
                        + " COALESCE(p.kolf, 0) AS kolf, COALESCE(p.kolup, t.kolup) AS kolup FROM tov t"
                        + " LEFT JOIN ost o ON o.kodtov = t.kodtov AND o.mol = ?"
                        + " LEFT JOIN pst p ON p.kodtov = t.kodtov AND p.mol = ?"
                        + " WHERE " + (find.length() <= 6 ? "t.kodtov" : "t.isbn") + " = ? ORDER BY t.kodtov",
                        mol, mol, find);
                if (items.length() == 0) return new JSONObject().put("success", "0");
                addresses(items, "SELECT id_taddr, kpachf, krossf, kolf, kols, kolsr, kolsm, dt, tm", mol);
                return ok.put("atovs", items);
            }
            case "dt_save_pst":
                update("MERGE INTO pst (mol, kodtov, akol, kols, kolsr, kolsm, kolf, kolup, dt, tm) KEY (mol, kodtov)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", p.get("mol"), p.get("kodtov"), p.get("akol"),
                        p.get("kols"), p.get("kolsr"), p.get("kolsm"), p.get("kolf"), p.get("kolup"), p.get("dt"), p.get("tm"));
                update("MERGE INTO psta (mol, kodtov, id_taddr, kpachf, krossf, kolf, kols, kolsr, kolsm, dt, tm)"
                                + " KEY (mol, kodtov, id_taddr) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        p.get("mol"), p.get("kodtov"), p.get("id_taddr"), p.get("kpachfa"), p.get("krossfa"),
                        p.get("kolfa"), p.get("kolsa"), p.get("kolsra"), p.get("kolsma"), p.get("dt"), p.get("tm"));
                return ok;
            case "dt_save_rem":
                update("MERGE INTO pst (mol, kodtov, rem) KEY (mol, kodtov) VALUES (?, ?, ?)",
                        p.get("mol"), p.get("kodtov"), p.get("rem"));
                return ok;
            default:
                return null;
        }
    }

    /** Puts into each item its counts at the storage addresses, as "apsta". */
    static void addresses(JSONArray items, String select, String mol) throws SQLException, JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.put("apsta", rows(select + " FROM psta WHERE mol = ? AND kodtov = ? ORDER BY id_taddr",
                    mol, item.getString("kodtov")));
        }
    }

    static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    static Object[] append(Object[] args, Object arg) {
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = arg;
        return all;
    }

    /** The rows of a query, each an object of its column labels (lower case) to text values. */
    static JSONArray rows(String sql, Object... args) throws SQLException, JSONException {
        JSONArray rows = new JSONArray();
        try (PreparedStatement st = prepare(sql, args); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    String v = rs.getString(c);
                    row.put(md.getColumnLabel(c).toLowerCase(), v == null ? "" : v);
                }
                rows.put(row);
            }
        }
        return rows;
    }

    static void update(String sql, Object... args) throws SQLException {
        try (PreparedStatement st = prepare(sql, args)) {
            st.executeUpdate();
        }
    }

    static PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement st = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            st.setString(i + 1, args[i] == null ? null : args[i].toString());
        }
        return st;
    }
}
