/*
 * Runs FenrisNative's network methods against a MockWebServer set as the server origin. It covers
 * the link-based sign-in (pairArm, the returned link, the poll claim and its pairDone event), api
 * calls with their headers and limits, https-only get, setServer's origin rules, and logout. Each
 * test launches a fresh activity and points it at the mock server; request reads recorded requests
 * with a five-second limit. pairDone events arrive asynchronously, so the pairDone helper waits
 * for the next one, and pairDonesTaken counts those already consumed.
 */
package io.elrelix.companions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * The origin setServer answers after being given a URL it rejects.
     */
    private static final String DEFAULT = "https://app.acme.example";

    /**
     * The rule starts the mock server before each test and shuts it down after, unless a test has
     * already shut it down.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    private WebLayer web;
    /**
     * The origin setServer kept for the mock server: scheme, host and port only.
     */
    private String origin;
    /**
     * How many pairDone events have been consumed; it is reset when the activity, and with it its
     * event list, is replaced.
     */
    private int pairDonesTaken;

    @Before
    public void startOnTheTestServer() throws Exception {
        web = WebLayer.launch();
        // The path and query are passed on purpose, since setServer keeps only the origin.
        origin = setServer(server.url("/x?y").toString());
    }

    private String setServer(String url) {
        // Reads the url field of the result, which is the origin actually kept.
        return web.resolve("setServer", new JSObject().put("url", url).toString()).optString("url");
    }

    private JSObject api(String options) {
        return web.resolve("api", options);
    }

    private RecordedRequest request() throws InterruptedException {
        // Null if no request reaches the server within five seconds.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    private void arm(String options) {
        web.resolve("pairArm", options);
    }

    /** The browser hands the sign-in link back to the running app. */
    private void link(String uri) {
        web.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** The next pairDone event, waited for. */
    private String pairDone() {
        // Polls up to 5 s for one more pairDone than already taken, then takes that event and
        // advances the count.
        WebLayer.await(() -> pairDones().size() > pairDonesTaken, 5000);
        return pairDones().get(pairDonesTaken++);
    }

    private java.util.List<String> pairDones() {
        return web.events.stream().filter(e -> e.startsWith("pairDone")).collect(java.util.stream.Collectors.toList());
    }

    /** Signs in through the link; answers the claim that the server got. */
    private RecordedRequest signIn(String token) throws InterruptedException {
        // The approved answer is queued before the link, so the claim finds it waiting; the user
        // field comes back in pairDone.
        server.enqueue(new MockResponse().setBody(
            "{\"state\":\"approved\",\"token\":\"" + token + "\",\"user\":{\"name\":\"Ann\"}}"));
        // Handle h1 must match the link's p parameter, and pollToken p1 is what the claim sends.
        arm("{\"handle\":\"h1\",\"pollToken\":\"p1\"}");
        link("io.elrelix.companions://fenris-signin?p=h1&code=c1");
        assertEquals("pairDone {\"ok\":true,\"user\":{\"name\":\"Ann\"}}", pairDone());
        return request();
    }

    private boolean signedIn() {
        return web.resolve("authState", null).optBoolean("signedIn");
    }

    @Test
    public void signInClaimsTheLinkAndSealsTheToken() throws Exception {
        // The claim is a POST to the poll path, carrying poll_token from pairArm and claim_code
        // from the link.
        RecordedRequest claim = signIn("plain-token-1");
        assertEquals("POST /api/app/v1/auth/poll", claim.getMethod() + " " + claim.getPath());
        assertEquals(new JSObject().put("poll_token", "p1").put("claim_code", "c1").toString(),
            claim.getBody().readUtf8());
        assertEquals("{\"signedIn\":true,\"user\":{\"name\":\"Ann\"}}", web.resolve("authState", null).toString());
        // The stored token is non-empty, yet the plain token text cannot be found in it.
        String kept = web.activity.getSharedPreferences("fenris_native", Context.MODE_PRIVATE).getString("token", "");
        assertTrue(!kept.isEmpty() && !kept.contains("plain-token-1"));
    }

    @Test
    public void aColdStartWithTheSignInLinkFinishesTheSignIn() throws Exception {
        // The arming outlives the destroyed activity; the link then arrives as the launch intent
        // of a new one.
        arm("{\"handle\":\"h1\",\"pollToken\":\"p1\"}");
        web.controller.pause().stop().destroy();
        server.enqueue(new MockResponse().setBody("{\"state\":\"approved\",\"token\":\"t1\"}"));
        web = WebLayer.start(new Intent(Intent.ACTION_VIEW, Uri.parse("io.elrelix.companions://fenris-signin?p=h1&code=c1")));
        // The new activity has its own event list, so counting starts over.
        pairDonesTaken = 0;
        assertEquals("pairDone {\"ok\":true}", pairDone());
        assertEquals("/api/app/v1/auth/poll", request().getPath());
    }

    @Test
    public void apiSendsTheCallAndAnswersTheResponse() throws Exception {
        // Signs in first, so the api call carries a bearer token.
        signIn("t1");
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain")
            .setHeader("Content-Disposition", "attachment").setBody("made"));
        // want b64 asks for the body base64-encoded, filename becomes X-Filename, and present true
        // becomes X-Fenris-Present 1.
        JSObject answer = api("{\"method\":\"post\",\"path\":\"/items/1\",\"query\":\"a=1\",\"body\":\"hi\","
            + "\"contentType\":\"text/plain\",\"filename\":\"my résumé.txt\",\"present\":true,\"want\":\"b64\"}");
        assertEquals("{\"status\":201,\"contentType\":\"text\\/plain\",\"disposition\":\"attachment\","
            + "\"b64\":\"bWFkZQ==\"}", answer.toString());
        RecordedRequest sent = request();
        // The api path is appended under /api/app/v1 and the query is kept; the lowercase post
        // goes out as POST.
        assertEquals("POST /api/app/v1/items/1?a=1 hi", sent.getMethod() + " " + sent.getPath() + " " + sent.getBody().readUtf8());
        assertEquals("Bearer t1", sent.getHeader("Authorization"));
        assertEquals("1", sent.getHeader("X-Fenris-Present"));
        // X-Filename is the name percent-encoded as UTF-8.
        assertEquals("my r%C3%A9sum%C3%A9.txt", sent.getHeader("X-Filename"));
        // An error's body comes back as text, even when b64 is wanted; auth:false sends no token.
        server.enqueue(new MockResponse().setResponseCode(400).setBody("bad"));
        // bodyB64 sends the decoded bytes, two of them here, and the 400 answer comes back as
        // text.
        assertEquals("bad", api("{\"method\":\"PATCH\",\"path\":\"/x\",\"want\":\"b64\",\"auth\":false,\"bodyB64\":\"AQI=\"}").optString("text"));
        sent = request();
        assertEquals(null, sent.getHeader("Authorization"));
        assertEquals(2, sent.getBodySize());
    }

    @Test
    public void apiRefusesBadPathsAndMethodsWithoutARequest() throws Exception {
        // Every path is refused before a request: no leading slash, a second host, query or
        // fragment marks, backslash, space, dot segments, and encoded dots, slashes or
        // backslashes.
        String[] paths = {"", "items", "//evil.example/x", "/a?b", "/a#b", "/a\\b", "/a b", "/a/../b",
            "/./a", "/%2E%2e/x", "/a%2fb", "/a%5Cb"};
        for (String path : paths) {
            assertEquals(path, "network", api(new JSObject().put("path", path).toString()).optString("error"));
        }
        // PUT is refused too, while post and PATCH above are sent.
        assertEquals("network", api("{\"path\":\"/a\",\"method\":\"PUT\"}").optString("error"));
        // None of these reached the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void exchangeFailuresAnswerStatusZero() throws Exception {
        // Redirects are not followed: the 302 answers status 0 with error redirect and null type
        // and disposition.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "https://elsewhere.example/"));
        // Too large by its declared length alone: the body is never read.
        server.enqueue(new MockResponse().setBody("01").setHeader("Content-Length", "1000"));
        // Twelve chunked bytes go past maxBytes 10 while the body is read.
        server.enqueue(new MockResponse().setChunkedBody("0123456789ab", 4));
        // Exactly ten bytes still fits maxBytes 10.
        server.enqueue(new MockResponse().setBody("0123456789"));
        // The server takes the request but never answers, so the 1000 ms timeout ends the /slow
        // call.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        assertEquals("{\"status\":0,\"error\":\"redirect\",\"contentType\":null,\"disposition\":null}",
            api("{\"path\":\"/r\"}").toString());
        assertEquals("too_large", api("{\"path\":\"/declared\",\"maxBytes\":10,\"timeoutMs\":1000}").optString("error"));
        assertEquals("too_large", api("{\"path\":\"/chunked\",\"maxBytes\":10}").optString("error"));
        assertEquals(200, (int) api("{\"path\":\"/fits\",\"maxBytes\":10}").getInteger("status", 0));
        assertEquals("timeout", api("{\"path\":\"/slow\",\"timeoutMs\":1000}").optString("error"));
        // With the server gone, the connection fails and is reported as network.
        server.shutdown();
        assertEquals("network", api("{\"path\":\"/gone\"}").optString("error"));
    }

    @Test
    public void getFetchesOnlyHttpsAsBase64() throws Exception {
        // A certificate for the server's own host name, so the https handshake can match it.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        // The device trusts the test's certificate; the app takes its trust when it starts.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", localhost.certificate());
        File file = File.createTempFile("trusted", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trusted.store(out, "secret".toCharArray());
        }
        // The properties are cleared in finally, so they apply only while this launch runs and do
        // not reach later tests in the same JVM.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        try {
            web = WebLayer.launch();
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
        server.enqueue(new MockResponse().setBody("png"));
        // get answers the body base64-encoded, with null type and disposition when the server
        // sends neither.
        assertEquals("{\"status\":200,\"contentType\":null,\"disposition\":null,\"b64\":\"cG5n\"}",
            web.resolve("get", new JSObject().put("url", server.url("/f.png").toString()).toString()).toString());
        // Plain http and a URL with user info are both refused as network without a request, so
        // the count stays at one.
        String http = server.url("/f.png").toString().replace("https:", "http:");
        assertEquals("network", web.resolve("get", new JSObject().put("url", http).toString()).optString("error"));
        String withUser = server.url("/f.png").toString().replace("https://", "https://user@");
        assertEquals("network", web.resolve("get", new JSObject().put("url", withUser).toString()).optString("error"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void setServerCleansTheOriginAndAChangeDropsTheToken() throws Exception {
        // The mock server's origin keeps http and its port, though other http hosts are refused
        // below.
        assertEquals("http://" + server.getHostName() + ":" + server.getPort(), origin);
        signIn("t1");
        // Another path on the same origin keeps the sign-in.
        setServer(origin + "/other/path");
        assertTrue(signedIn());
        // Surrounding spaces, path, query and fragment are stripped, and a changed origin signs
        // out.
        assertEquals("https://host.example:8443", setServer(" https://host.example:8443/a?b#c "));
        assertTrue(!signedIn());
        // Going back to the old origin does not bring the token back.
        setServer(origin);
        assertTrue(!signedIn());
        // Empty, plain http, user info, other schemes and unparsable input all fall back to
        // DEFAULT.
        for (String bad : new String[] {"", "http://host.example", "https://user@host.example", "ftp://host.example", "nonsense"}) {
            assertEquals(bad, DEFAULT, setServer(bad));
        }
    }

    @Test
    public void linksThatDoNotMatchTheArmedSignInAreIgnored() throws Exception {
        arm("{\"handle\":\"h1\",\"pollToken\":\"p1\"}");
        String longCode = "c".repeat(201);
        // Each link differs from the armed one in its scheme, host, handle, empty code or a
        // 201-character code.
        for (String uri : new String[] {"other://fenris-signin?p=h1&code=c1", "io.elrelix.companions://other?p=h1&code=c1",
            "io.elrelix.companions://fenris-signin?p=h2&code=c1", "io.elrelix.companions://fenris-signin?p=h1&code=",
            "io.elrelix.companions://fenris-signin?p=h1&code=" + longCode}) {
            link(uri);
        }
        // A bare 200 ms wait, giving any background claim time to show up before the counts are
        // checked.
        WebLayer.await(() -> false, 200);
        assertEquals(0, server.getRequestCount());
        assertTrue(web.events.isEmpty());
        // The armed sign-in still stands.
        signIn("t1");
        // Cancelled, or used once, a sign-in claims nothing more.
        arm("{\"handle\":\"h2\",\"pollToken\":\"p2\"}");
        // Neither the cancelled h2 nor the used h1 makes a claim, so only the earlier sign-in's
        // request is counted.
        web.resolve("pairCancel", null);
        link("io.elrelix.companions://fenris-signin?p=h2&code=c2");
        link("io.elrelix.companions://fenris-signin?p=h1&code=c1");
        WebLayer.await(() -> false, 200);
        assertEquals(1, server.getRequestCount());
        // pairArm with no pollToken rejects with pair_arm.
        assertEquals("pair_arm", web.call("pairArm", "{\"handle\":\"h3\"}").getErrorCode());
    }

    @Test
    public void anExpiredOrMovedSignInEndsWithoutAClaim() throws Exception {
        // expiresAt lies one millisecond in the past, so the link ends the sign-in at once.
        arm("{\"handle\":\"h1\",\"pollToken\":\"p1\",\"expiresAt\":" + (System.currentTimeMillis() - 1) + "}");
        link("io.elrelix.companions://fenris-signin?p=h1&code=c1");
        assertEquals("pairDone {\"ok\":false,\"message\":\"The sign-in expired. Start again.\"}", pairDone());
        arm("{\"handle\":\"h2\",\"pollToken\":\"p2\"}");
        // Changing the server after arming also ends the sign-in as expired, without a claim.
        setServer("https://host.example");
        link("io.elrelix.companions://fenris-signin?p=h2&code=c2");
        assertEquals("pairDone {\"ok\":false,\"message\":\"The sign-in expired. Start again.\"}", pairDone());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void theClaimsOtherAnswersEndTheSignIn() throws Exception {
        // Each answer pairs with the message at the same index: expired, still pending, a 500 even
        // with an approved body, and no server at all.
        MockResponse[] answers = {
            new MockResponse().setBody("{\"state\":\"expired\"}"),
            new MockResponse().setBody("{\"state\":\"pending\"}"),
            new MockResponse().setResponseCode(500).setBody("{\"state\":\"approved\",\"token\":\"t\"}"),
            null};
        String[] messages = {"The sign-in expired. Start again.", "Sign-in failed. Start again.",
            "Sign-in failed. Start again.", "The app could not reach the server to finish signing in. Start again."};
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] != null) server.enqueue(answers[i]);
            else server.shutdown();
            arm("{\"handle\":\"h\",\"pollToken\":\"p\"}");
            link("io.elrelix.companions://fenris-signin?p=h&code=c");
            assertEquals(new JSObject().put("ok", false).put("message", messages[i]).toString(),
                pairDone().substring("pairDone ".length()));
        }
        // None of these outcomes left a token behind.
        assertTrue(!signedIn());
    }

    @Test
    public void logoutForgetsTheTokenAndTellsTheServer() throws Exception {
        signIn("t1");
        // An empty 200 for the remote logout.
        server.enqueue(new MockResponse());
        web.resolve("logout", "{\"remote\":true}");
        RecordedRequest sent = request();
        assertEquals("POST /api/app/v1/auth/logout Bearer t1",
            sent.getMethod() + " " + sent.getPath() + " " + sent.getHeader("Authorization"));
        assertEquals("{\"signedIn\":false,\"user\":null}", web.resolve("authState", null).toString());
        signIn("t2");
        // Without remote, logout sends nothing: the three requests are two claims and one remote
        // logout.
        web.resolve("logout", null);
        assertTrue(!signedIn());
        assertEquals(3, server.getRequestCount());
    }
}
