/*
 * Every subclass shares one started program: the static block picks a port, boots the app and
 * loads the SQL scripts before any test reads ioc, dao or base. Before each test, clearProjects
 * empties the project tables and resets the changed fixture rows, so tests do not see each other's
 * data. Tests then seed rows with project, read them back with state, and drive the HTTP actions
 * through a Client from as, reading the JSON answers with at.
 */
package io.v.nutz;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.v.nutz.login.LoginRealm;

import org.junit.Before;
import org.nutz.boot.NbApp;
import org.nutz.dao.Chain;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.Ioc;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.mapl.Mapl;

import static org.junit.Assert.assertEquals;

/**
 * Starts the program once for the whole run (as MainLauncher does, on a free port, against the
 * database and FTP server of scripts/services.sh), reloads the schema with the test users, and
 * signs users in over HTTP.
 */
public abstract class SyrTestBase {
    /**
     * U1 and D1 are the ghid and dwid that project gives every user except t2, who gets u2 and d2.
     */
    protected static final String U1 = "bc44572ba511459eaa9f6d3a935c76a9", D1 = "a0202261c7ad45819632f50da92d99a3";
    protected static Ioc ioc;
    protected static Dao dao;
    protected static String base;

    static {
        try {
            int port;
            // Port 0 makes the OS choose a free port; the socket is closed right after reading it
            // so the program can bind that port.
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                port = s.getLocalPort();
            }
            System.setProperty("server.port", String.valueOf(port));
            base = "http://127.0.0.1:" + port;
            NbApp app = new NbApp().setMainClass(MainLauncher.class);
            if (!app.execute())
                throw new IllegalStateException("the program did not start");
            ioc = app.getAppContext().getIoc();
            dao = ioc.get(Dao.class);
            // Both paths resolve against src/test relative to the working directory, so tests must
            // run from the project root; the schema goes first so the test data finds its tables.
            for (String file : new String[]{"../main/resources/db/syr.sql", "../test/resources/testdata.sql"})
                for (String stmt : new String(Files.readAllBytes(Paths.get("src/test", file)), StandardCharsets.UTF_8).split(";\\s*\n"))
                    if (!stmt.isBlank())
                        dao.execute(Sqls.create(stmt));
        } catch (Exception e) {
            // A startup failure surfaces as ExceptionInInitializerError on first use of the class,
            // and later uses in the same JVM then fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void clearProjects() {
        for (String table : new String[]{"syr_xx", "syr_xx_lxps", "syr_xx_jtps", "syr_xx_jtbgs", "syr_xx_yjsjcg", "syr_pw"})
            dao.clear(table);
        // Only that one role's assignments are removed; other user roles stay.
        dao.clear("sys_user_role", org.nutz.dao.Cnd.where("roleId", "=", "001078f4a0564b19bef04fb02fd2bea7"));
        // charAt(1) makes the mobile 13800000001 for t1 and 13800000002 for t2.
        for (String t : new String[]{"t1", "t2"})
            dao.update("sys_user", Chain.make("mobile", "1380000000" + t.charAt(1)), org.nutz.dao.Cnd.where("id", "=", t));
        // Roles were just changed, and the realm caches authorization per user id, so stale roles
        // would otherwise survive into the next test.
        if (ioc.get(LoginRealm.class).getAuthorizationCache() != null)
            ioc.get(LoginRealm.class).getAuthorizationCache().clear();
    }

    /** A project of user at state, applied for on 2026-03-01 in the union and unit of that user; more columns as name, value pairs. */
    protected static String project(int state, String userid, Object... more) {
        String id = R.UU32();
        // True for every userid but "t2", including null.
        boolean one = !"t2".equals(userid);
        Chain chain = Chain.make("id", id).add("userid", userid).add("state", state).add("sbrq", "2026-03-01")
                .add("xmmc", "项目" + id.substring(0, 6)).add("ghid", one ? U1 : "u2").add("dwid", one ? D1 : "d2");
        // more is read as name, value pairs; an odd length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2)
            chain.add((String) more[i], more[i + 1]);
        dao.insert("syr_xx", chain);
        return id;
    }

    protected static Object state(String id) {
        return dao.fetch("syr_xx", org.nutz.dao.Cnd.where("id", "=", id)).get("state");
    }

    /** A browser with its own session. */
    protected static class Client {
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        Client(String loginname, String password) {
            // A login answer whose code is not 0 fails the test while the Client is being built.
            assertEquals(0, at(post("/user/login", "loginname", loginname, "password", password), "code"));
        }

        HttpResponse<byte[]> send(String path, String... form) {
            StringBuilder sb = new StringBuilder();
            // Pairs are joined as a=1&b=2 with values URL-encoded in UTF-8; names are not encoded.
            for (int i = 0; i < form.length; i += 2)
                sb.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            try {
                return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(sb.toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
            } catch (Exception e) {
                // Checked exceptions are wrapped so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }

        Object post(String path, String... form) {
            HttpResponse<byte[]> re = send(path, form);
            // The path is the assertion message, so a failure names the action.
            assertEquals(path, 200, re.statusCode());
            return Json.fromJson(new String(re.body(), StandardCharsets.UTF_8));
        }
    }

    protected static Client as(String loginname) {
        // admin signs in with admin123, every other loginname with pw.
        return new Client(loginname, "admin".equals(loginname) ? "admin123" : "pw");
    }

    /** A GET of path in that browser's session, as a page is opened. */
    protected static HttpResponse<String> get(HttpClient http, String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The value at a path such as data.list[0].state in a JSON answer. */
    protected static Object at(Object json, String path) {
        return Mapl.cell(json, path);
    }
}
