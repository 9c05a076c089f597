/*
 * Checks access control over HTTP. An admin must open every screen as an HTML page, while a user
 * without the permission, or a client without a session, gets a 302 redirect. Guarded actions must
 * change nothing when refused, and both sign-out and a failed sign-in must leave screens
 * redirecting.
 */
package io.v.nutz;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccessTest extends SyrTestBase {
    /**
     * Base path of the info screens, spelled as the routes spell it.
     */
    static final String I = "/platfotm/syr/info/";

    private static boolean html(HttpResponse<String> re) {
        // A screen counts as opened only with status 200, an HTML content type and an html tag in
        // the body, so a redirect to sign-in fails the first check.
        return re.statusCode() == 200 && re.headers().firstValue("Content-Type").orElse("").startsWith("text/html") && re.body().contains("<html");
    }

    @Test
    public void adminOpensEveryScreen() throws Exception {
        List<String> paths = new ArrayList<>(List.of("/platform/syr/basic/pwgl")), failed = new ArrayList<>();
        for (String s : "xtsb mykt yjsh xjsh pwlxps lxresult zqtx zqtb zqsh jtsq pwjtps psjg".split(" "))
            paths.add(I + s);
        for (String s : "dgncx goodkt lxhz statetj yeartj".split(" "))
            paths.add("/platform/syr/cxtj/" + s);
        HttpClient admin = as("admin").http;
        for (String p : paths)
            if (!html(get(admin, p)))
                failed.add(p);
        // One basic path, twelve info paths and five cxtj paths make 18, so an entry dropped from
        // the lists is caught.
        assertEquals(18, paths.size());
        assertEquals(List.of(), failed);
    }

    @Test
    public void screensNeedPermissionAndSession() throws Exception {
        HttpClient t1 = as("t1").http;
        assertTrue(html(get(t1, I + "xtsb")));
        // t1 can open its own application screen but not the school union review, which redirects.
        assertEquals(302, get(t1, I + "xjsh").statusCode());
        // A new client has no session cookie, so even a screen that t1 may open redirects.
        assertEquals(302, get(HttpClient.newHttpClient(), I + "xtsb").statusCode());
    }

    @Test
    public void actionsNeedTheirPermission() {
        String id = project(20, "t1");
        Client t1 = as("t1");
        // Every action gets the same form fields, enough for any of them to change data if it were
        // let through.
        for (String p : ("/platform/syr/basic/pwgl/doAdd /platform/syr/basic/pwgl/doEdit /platform/syr/cxtj/lxhz/pageData /platform/syr/cxtj/lxhz/export "
                + "/platform/syr/cxtj/goodkt/pageData " + I + "lxresult/doHandle " + I + "xjsh/doHandle " + I + "xjsh/doBatchDistribution " + I + "yjsh/doHandle "
                + I + "zqsh/doHandle").split(" "))
            assertEquals(p, 302, t1.send(p, "id", id, "userid", "t1", "state", "120", "lxresult", "true", "year", "2026", "projectIds", id).statusCode());
        // State 20 and an empty syr_pw show that none of the refused actions wrote anything.
        assertEquals(20, state(id));
        assertEquals(0, dao.count("syr_pw"));
    }

    @Test
    public void signInAndOut() throws Exception {
        Client t1 = as("t1");
        assertEquals(0, at(t1.post("/user/logout"), "code"));
        assertEquals(302, get(t1.http, I + "xtsb").statusCode());
        // A wrong password answers code 1, and the session stays signed out.
        assertEquals(1, at(t1.post("/user/login", "loginname", "t1", "password", "wrong"), "code"));
        assertEquals(302, get(t1.http, I + "xtsb").statusCode());
    }
}
