/*
 * Connects the web layer to native Android features, with every result sent back through the call
 * object or a plugin event. Server requests are built on a background executor and run through one
 * OkHttp client. A bearer token is attached when the stored token was saved for the current server
 * and can be decrypted with an Android keystore AES-GCM key. Sign-in is armed by the web layer,
 * then finished when the app is opened through a link that matches the armed handle, and the app
 * claims the token from the server. Text to speech and speech recognition keep their state on the
 * main thread and report progress through events. SharedPreferences holds the server origin, the
 * sealed token and the pairing entries, and load must run before any method because it creates the
 * preferences and the HTTP client.
 */
package io.elrelix.companions;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Native operations for the web layer.
 *
 * Server calls go over HTTPS; a debuggable build may also use plain HTTP,
 * but only to localhost or 127.0.0.1.
 */
@CapacitorPlugin(
    name = "FenrisNative",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    }
)
public class FenrisNativePlugin extends Plugin {

    // Used when setServer gets a blank or rejected address, and by server() when no origin has
    // been stored yet.
    private static final String DEFAULT_SERVER = "https://app.acme.example";
    // Placed between the server origin and the request path by api, logout and claim, so callers
    // pass only the part after it.
    private static final String API_ROOT = "/api/app/v1";
    // Default cap on a response body, 32 × 1024 × 1024 = 33,554,432 bytes, used when a call gives
    // no maxBytes.
    private static final int DEFAULT_MAX_BYTES = 32 * 1024 * 1024;

    // Preference file holding the keys server, token, token_server, user, pair_poll, pair_handle,
    // pair_until and pair_server.
    private static final String PREFS = "fenris_native";
    // Keystore alias of the single AES key that seal and unseal use for both the login token and
    // the pairing poll token.
    private static final String KEY_ALIAS = "fenris_token";

    // Together with SIGNIN_HOST, a link must carry this scheme before signinFrom does anything
    // with it.
    private static final String SIGNIN_SCHEME = "io.elrelix.companions";
    private static final String SIGNIN_HOST = "fenris-signin";
    // Intent extra carrying the route of a tapped notification; it is handed
    // to the web layer as a notificationClick event.
    private static final String EXTRA_ROUTE = "fenris_route";

    // Assigned in load; every method that reads it relies on load having run first.
    private SharedPreferences prefs;
    // Base client: exchange derives a client per call from it with newBuilder, so the redirect and
    // connect settings carry over and only the timeouts change.
    private OkHttpClient http;
    // Runs network requests, sign-in claims and file writes off the bridge thread; a cached pool
    // adds threads as concurrent tasks need them.
    private final ExecutorService io = Executors.newCachedThreadPool();
    // Every TTS and speech recognizer step is posted through this handler, which keeps that state
    // on the main thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    // Stays "0.0.0" if the package lookup in load fails, and is sent in the User-Agent and
    // X-Fenris-App headers.
    private String version = "0.0.0";

    @Override
    public void load() {
        prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With both redirect options off, a 3xx response reaches exchange unchanged, and exchange
        // turns it into a "redirect" failure, so OkHttp does not resend a request with its
        // Authorization header to another location.
        http = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15L, TimeUnit.SECONDS)
            .build();
        // If the package lookup fails, the default version string is kept and loading carries on.
        try {
            version = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        // On a cold start, the intent that launched the activity may already carry a notification
        // route or a sign-in link; there is no intent to check when no activity is attached.
        Intent start = getActivity() != null ? getActivity().getIntent() : null;
        if (start != null) {
            routeFrom(start);
            signinFrom(start);
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Intents that arrive while the activity is running, such as a tapped notification with
        // SINGLE_TOP, come here rather than through load.
        super.handleOnNewIntent(intent);
        routeFrom(intent);
        signinFrom(intent);
    }

    private void routeFrom(Intent intent) {
        // The extra is removed once it has been read, so the same intent cannot report the click
        // twice; passing true to notifyListeners holds the event until the web layer has a
        // listener.
        String route = intent.getStringExtra(EXTRA_ROUTE);
        if (route == null || route.isEmpty()) return;
        intent.removeExtra(EXTRA_ROUTE);
        JSObject data = new JSObject();
        data.put("route", route);
        notifyListeners("notificationClick", data, true);
    }

    @PluginMethod
    public void appInfo(PluginCall call) {
        // build comes from the long version code on Android 9 and later, and from the int field on
        // older releases; it stays 0 if the lookup throws.
        JSObject info = new JSObject();
        long build = 0;
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception ignored) {}
        info.put("version", version);
        info.put("build", build);
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("model", Build.MODEL == null ? "" : Build.MODEL);
        call.resolve(info);
    }

    private String server() {
        // This is read on every request, so a new origin from setServer applies to the next call
        // without a reload.
        return prefs.getString("server", DEFAULT_SERVER);
    }

    // Keeps only the scheme, host and any port. For example, an https address with port 8443, a
    // path and a query becomes the https scheme, the host and :8443, without the path or query.
    // The result is null when parsing fails, when there is no host, when user info is present, or
    // when the scheme is not https outside the debuggable loopback case.
    private String cleanServer(String raw) {
        if (raw == null || raw.trim().isEmpty()) return DEFAULT_SERVER;
        try {
            Uri uri = Uri.parse(raw.trim());
            // Uri.getPort returns -1 when no port is given, which is why only a positive value
            // adds the port part.
            if (uri.getHost() == null || uri.getUserInfo() != null) return null;
            boolean localDebug = (getContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && "http".equals(uri.getScheme())
                && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()));
            if (!"https".equals(uri.getScheme()) && !localDebug) return null;
            return uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        } catch (Exception ignored) {
            return null;
        }
    }

    private String userAgent() {
        // Built from the app version, the Android release and the device model; api, get, logout
        // and claim all send it.
        return "AcmeHelper/" + version + " (Android " + Build.VERSION.RELEASE
            + "; " + Build.MODEL + ")";
    }

    @PluginMethod
    public void setServer(PluginCall call) {
        // An address that cleanServer rejects does not reject the call; it quietly falls back to
        // the default server, and the resolved url shows which origin took effect.
        String server = cleanServer(call.getString("url"));
        if (server == null) server = DEFAULT_SERVER;
        // The stored token is dropped before the origin changes, so a token issued by one server
        // is not sent to the next; when the origin stays the same, the token is kept.
        if (!server.equals(server())) {
            forgetToken();
            prefs.edit().putString("server", server).apply();
        }
        JSObject out = new JSObject();
        out.put("url", server);
        call.resolve(out);
    }

    /** Accepts only absolute API paths without query, fragment or dot-segment escapes. */
    private static boolean goodPath(String path) {
        // The path is appended straight after API_ROOT. A leading "//" or a backslash could change
        // how the address is read, and the segment checks lowercase before matching. For example,
        // "/chats/12" passes, "/a/../b" fails on "..", and "/a/%2E%2E/b" fails because it becomes
        // "%2e" once lowercased. Empty segments from a leading or doubled slash in the middle are
        // allowed.
        if (path == null || !path.startsWith("/") || path.startsWith("//")
            || path.contains("?") || path.contains("#") || path.contains("\\")
            || path.contains(" ")) return false;
        for (String segment : path.split("/")) {
            if (segment.toLowerCase(Locale.ROOT).equals(".")
                || segment.toLowerCase(Locale.ROOT).equals("..")
                || segment.toLowerCase(Locale.ROOT).contains("%2e")
                || segment.toLowerCase(Locale.ROOT).contains("%2f")
                || segment.toLowerCase(Locale.ROOT).contains("%5c")) return false;
        }
        return true;
    }

    // Status 0 marks "no HTTP response". The keys match a normal result, so the web layer reads
    // one shape, and claim treats status 0 as "server unreachable".
    private static JSObject fail(String code) {
        JSObject response = new JSObject();
        response.put("status", 0);
        response.put("error", code);
        response.put("contentType", JSONObject.NULL);
        response.put("disposition", JSONObject.NULL);
        return response;
    }

    private JSObject exchange(Request request, long timeoutMs,
                              String want, int maxBytes) {
        // Both timeouts are clamped to between 1 s and 180 s. For example, 500 ms becomes 1000 ms
        // and 300000 ms becomes 180000 ms. The call is blocking, so each caller runs it on the io
        // executor.
        OkHttpClient client = http.newBuilder()
            .callTimeout(Math.max(1000L, Math.min(180000L, timeoutMs)), TimeUnit.MILLISECONDS)
            .readTimeout(Math.max(1000L, Math.min(180000L, timeoutMs)), TimeUnit.MILLISECONDS)
            .build();
        try (Response response = client.newCall(request).execute()) {
            int status = response.code();
            // OkHttp does not follow redirects here, so any 3xx ends the exchange without a body.
            if (status >= 300 && status < 400) return fail("redirect");
            ResponseBody body = response.body();
            byte[] bytes = new byte[0];
            if (body != null) {
                // contentLength is -1 when the server sends no length, so this early check skips
                // it, and the byte count in the loop below enforces the cap.
                if (body.contentLength() > maxBytes) return fail("too_large");
                try (InputStream in = body.byteStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16 * 1024];
                    long read = 0;
                    int n;
                    // The limit is checked after each 16 KiB read. With maxBytes 1000, the first
                    // full read of 16384 bytes already fails, so a body is rejected as soon as the
                    // running total goes over the cap.
                    while ((n = in.read(buffer)) > 0) {
                        read += n;
                        if (read > maxBytes) return fail("too_large");
                        out.write(buffer, 0, n);
                    }
                    bytes = out.toByteArray();
                }
            }
            JSObject out = new JSObject();
            out.put("status", status);
            String type = response.header("Content-Type");
            String disposition = response.header("Content-Disposition");
            out.put("contentType", type == null ? JSONObject.NULL : type);
            out.put("disposition", disposition == null ? JSONObject.NULL : disposition);
            // Base64 is returned only for a 2xx response when it is asked for; error responses
            // always come back as UTF-8 text so their message can be read.
            if ("b64".equals(want) && status >= 200 && status < 300) {
                out.put("b64", Base64.encodeToString(bytes, Base64.NO_WRAP));
            } else {
                out.put("text", new String(bytes, StandardCharsets.UTF_8));
            }
            return out;
        } catch (InterruptedIOException error) {
            return fail("timeout");
        } catch (IOException error) {
            return fail("network");
        }
    }

    @PluginMethod
    public void api(PluginCall call) {
        // The method name is uppercased before the allowlist check, so "post" is accepted; any
        // other verb, like a bad path, resolves with the "network" failure shape rather than
        // rejecting.
        String method = call.getString("method", "GET").toUpperCase(Locale.ROOT);
        String path = call.getString("path", "");
        if (!goodPath(path) || !(method.equals("GET") || method.equals("POST")
            || method.equals("PATCH") || method.equals("DELETE"))) {
            call.resolve(fail("network"));
            return;
        }
        // All parameters are read from the call on the bridge thread before the work moves to the
        // executor; the query string is appended as given, without encoding.
        String query = call.getString("query");
        String body = call.getString("body");
        String bodyB64 = call.getString("bodyB64");
        String contentType = call.getString("contentType");
        String filename = call.getString("filename");
        String accept = call.getString("accept", "application/json");
        long timeoutMs = call.getLong("timeoutMs", 30000L);
        // auth defaults to true, but the request still goes out unauthenticated when no usable
        // token is stored.
        boolean auth = Boolean.TRUE.equals(call.getBoolean("auth", true));
        boolean present = Boolean.TRUE.equals(call.getBoolean("present", false));
        String want = call.getString("want", "text");
        int maxBytes = call.getInt("maxBytes", DEFAULT_MAX_BYTES);

        // The address and token are worked out on the executor because server() reads preferences
        // and token() uses the keystore.
        io.execute(() -> {
            String url = server() + API_ROOT + path
                + (query != null && !query.isEmpty() ? "?" + query : "");
            Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", accept)
                .header("User-Agent", userAgent())
                .header("X-Fenris-App", version)
                .header("Cache-Control", "no-store");
            String token = auth ? token() : null;
            if (token != null) {
                builder.header("Authorization", "Bearer " + token);
                // X-Fenris-Present is sent only with a token, as "1" or "0" depending on the
                // present flag.
                builder.header("X-Fenris-Present", present ? "1" : "0");
            }
            // A header carries only printable ASCII, so other characters of the name go
            // percent-encoded as UTF-8.
            if (filename != null && !filename.isEmpty()) {
                // Letters, digits, the unreserved marks and the characters in the allow list pass
                // unchanged. For example, a name containing é is sent as %C3%A9, while a space or
                // a quote stays as it is.
                builder.header("X-Filename", Uri.encode(filename, " \"#$%&+,/:;<=>?@[\\]^`{|}"));
            }
            RequestBody payload = null;
            // MediaType.parse returns null for text it cannot parse, and the body is then sent
            // without a Content-Type.
            MediaType mime = contentType == null ? null : MediaType.parse(contentType);
            // bodyB64 takes precedence, so binary uploads avoid the UTF-8 round trip that body
            // goes through.
            if (bodyB64 != null) {
                payload = RequestBody.create(Base64.decode(bodyB64, Base64.DEFAULT), mime);
            } else if (body != null) {
                payload = RequestBody.create(body.getBytes(StandardCharsets.UTF_8), mime);
            }
            // OkHttp requires a body for POST and PATCH, so an empty body with no type is supplied
            // when none was given.
            if (payload == null && (method.equals("POST") || method.equals("PATCH"))) {
                payload = RequestBody.create(new byte[0], null);
            }
            builder.method(method, payload);
            call.resolve(exchange(builder.build(), timeoutMs, want, maxBytes));
        });
    }

    @PluginMethod
    public void get(PluginCall call) {
        // A missing url defaults to the empty string, which has no https scheme and so fails the
        // check below.
        String url = call.getString("url", "");
        long timeoutMs = call.getLong("timeoutMs", 30000L);
        int maxBytes = call.getInt("maxBytes", DEFAULT_MAX_BYTES);
        Uri uri = Uri.parse(url);
        // Only https without user info is fetched, and no Authorization header is added, since the
        // host is arbitrary. An address OkHttp cannot parse fails here. The result is always Base64
        // for 2xx.
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
            || HttpUrl.parse(url) == null) {
            call.resolve(fail("network"));
            return;
        }
        // Runs through the same exchange as api, so the timeout clamp, the size cap, the redirect
        // refusal and the failure codes all apply here too.
        io.execute(() -> call.resolve(exchange(new Request.Builder()
            .url(url)
            .header("User-Agent", userAgent())
            .get()
            .build(), timeoutMs, "b64", maxBytes)));
    }

    private SecretKey key() throws Exception {
        // AndroidKeyStore needs load(null) before lookups; the key material stays inside the
        // keystore.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The existing key is reused, so values sealed earlier can still be opened. If the alias
        // is lost, a new key is generated, older sealed values no longer open, and token() then
        // forgets the token.
        if (store.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // A 256-bit AES key limited to GCM with no padding, for both encryption and decryption,
        // matching the transformation used in seal and unseal.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    private String seal(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the keystore generates a fresh nonce on each init, and getIV
            // reads it back.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] nonce = cipher.getIV();
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is the nonce followed by the ciphertext with its tag. For a 5-byte value,
            // that is 12 + 5 + 16 = 33 bytes, which NO_WRAP turns into 44 Base64 characters on one
            // line.
            byte[] output = new byte[nonce.length + encrypted.length];
            System.arraycopy(nonce, 0, output, 0, nonce.length);
            System.arraycopy(encrypted, 0, output, nonce.length, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception ignored) {
            // Any failure returns null; callers read that as "could not store" and do not keep the
            // plain value.
            return null;
        }
    }

    private String unseal(String value) {
        try {
            byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are taken as the nonce and the rest as ciphertext plus a 128-bit
            // tag, the layout seal writes. Input that is too short, altered, or sealed with
            // another key throws, and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, decoded, 0, 12));
            return new String(cipher.doFinal(decoded, 12, decoded.length - 12),
                StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Synchronized on the plugin with token() and forgetToken, so a save from the claim thread and
    // a read from a request thread do not interleave. The token is tied to the origin that is
    // current when it is saved.
    private synchronized void saveToken(String token, String user) {
        String sealed = seal(token);
        // If sealing fails, any older token is removed too, so the app does not stay signed in
        // with a stale token.
        if (sealed == null) {
            forgetToken();
            return;
        }
        prefs.edit()
            .putString("token", sealed)
            .putString("token_server", server())
            .putString("user", user)
            .apply();
    }

    private synchronized String token() {
        String sealed = prefs.getString("token", null);
        // A token saved for a different origin is ignored. For example, with token_server set to
        // origin A and server() now B, this returns null without decrypting anything.
        if (sealed == null || !server().equals(prefs.getString("token_server", ""))) return null;
        String token = unseal(sealed);
        // A token that can no longer be decrypted is removed, so later calls do not try again.
        if (token == null) forgetToken();
        return token;
    }

    private synchronized void forgetToken() {
        // Only sign-in data is removed; the pairing entries and the server origin stay as they
        // are.
        prefs.edit().remove("token").remove("token_server").remove("user").apply();
    }

    @PluginMethod
    public void authState(PluginCall call) {
        JSObject out = new JSObject();
        // signedIn means a token was saved for the current origin and can still be decrypted, not
        // that the server still accepts it.
        boolean signedIn = token() != null;
        out.put("signedIn", signedIn);
        Object user = JSONObject.NULL;
        if (signedIn) {
            try {
                // If the stored user text does not parse, user stays JSON null; a missing entry
                // gives an empty object.
                user = JSObject.fromJSONObject(new JSONObject(prefs.getString("user", "{}")));
            } catch (Exception ignored) {}
        }
        out.put("user", user);
        call.resolve(out);
    }

    @PluginMethod
    public void logout(PluginCall call) {
        // The token is read before it is forgotten, so the remote logout can still send it, while
        // the local sign-out happens whether or not the server is reached.
        boolean remote = Boolean.TRUE.equals(call.getBoolean("remote", false));
        String token = token();
        forgetToken();
        if (!remote || token == null) {
            call.resolve();
            return;
        }
        io.execute(() -> {
            // The server's answer is ignored; the call resolves once the exchange returns or
            // fails, with a 10 s timeout and a 64 KiB body cap.
            exchange(new Request.Builder()
                .url(server() + API_ROOT + "/auth/logout")
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", userAgent())
                .post(RequestBody.create(new byte[0], null))
                .build(), 10000L, "text", 64 * 1024);
            call.resolve();
        });
    }

    @PluginMethod
    public void pairArm(PluginCall call) {
        String handle = call.getString("handle");
        // Without expiresAt, the deadline is ten minutes ahead, 600000 ms, in device time.
        long expiresAt = call.getLong("expiresAt", System.currentTimeMillis() + 600000L);
        String pollToken = call.getString("pollToken");
        String sealedPollToken = pollToken == null ? null : seal(pollToken);
        // The call is rejected if no poll token is given, if sealing it fails, or if the handle is
        // empty, so an armed pairing always has both values.
        if (sealedPollToken == null || handle == null || handle.isEmpty()) {
            call.reject("The app could not keep the sign-in.", "pair_arm");
            return;
        }
        // Arming again overwrites any earlier pairing. The current origin is recorded so that
        // signinFrom can refuse a link that arrives after the server has changed.
        prefs.edit()
            .putString("pair_poll", sealedPollToken)
            .putString("pair_handle", handle)
            .putLong("pair_until", expiresAt)
            .putString("pair_server", server())
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void pairCancel(PluginCall call) {
        // Removes the armed pairing, so a sign-in link that arrives later no longer matches.
        clearPairing();
        call.resolve();
    }

    private void clearPairing() {
        // Removes all four pairing entries in one edit, so no partial pairing is left behind.
        prefs.edit()
            .remove("pair_poll").remove("pair_handle")
            .remove("pair_until").remove("pair_server").apply();
    }

    /**
     * Handles the sign-in link returned to the app's own scheme. It must match
     * the armed pairing, which is cleared before the claim so the link is used
     * at most once; the claim itself runs on the background executor.
     */
    private void signinFrom(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null
            || !SIGNIN_SCHEME.equals(uri.getScheme())
            || !SIGNIN_HOST.equals(uri.getHost())) return;
        // Clearing the data stops the same intent, when it is delivered again through getIntent,
        // from being handled a second time.
        intent.setData(null);
        String code = uri.getQueryParameter("code");
        String handle = uri.getQueryParameter("p");
        String expectedHandle = prefs.getString("pair_handle", null);
        String poll = prefs.getString("pair_poll", null);
        long until = prefs.getLong("pair_until", 0);
        String server = prefs.getString("pair_server", "");
        // A link that does not match returns without clearing, so a stray or stale link leaves a
        // pending pairing in place; codes longer than 200 characters are ignored as well.
        if (expectedHandle == null || poll == null || !expectedHandle.equals(handle)
            || code == null || code.isEmpty() || code.length() > 200) return;
        // The pairing is cleared before the expiry and server checks, so a link that matches the
        // handle ends the pairing even when it then fails.
        clearPairing();
        String pollToken = unseal(poll);
        // The claim goes ahead only while the deadline has not passed and the origin still equals
        // the one recorded when the pairing was armed.
        if (pollToken == null || System.currentTimeMillis() > until || !server().equals(server)) {
            // Reach the pending UI so it does not wait out the deadline.
            JSObject fail = new JSObject();
            fail.put("ok", false);
            fail.put("message", "The sign-in expired. Start again.");
            notifyListeners("pairDone", fail, true);
            return;
        }
        // The network claim runs on the executor because it blocks until the server answers.
        io.execute(() -> claim(pollToken, code));
    }

    private void claim(String pollToken, String code) {
        // The claim is sent without an Authorization header: the poll token and the code from the
        // link go in the JSON body, with a 20 s timeout and a 256 KiB cap.
        JSObject result = new JSObject();
        try {
            JSONObject body = new JSONObject();
            body.put("poll_token", pollToken);
            body.put("claim_code", code);
            JSObject response = exchange(new Request.Builder()
                .url(server() + API_ROOT + "/auth/poll")
                .header("Accept", "application/json")
                .header("User-Agent", userAgent())
                .header("X-Fenris-App", version)
                .post(RequestBody.create(body.toString().getBytes(StandardCharsets.UTF_8),
                    MediaType.parse("application/json")))
                .build(),
                20000L, "text", 256 * 1024);
            int status = response.getInteger("status", 0);
            // Only a 2xx body is parsed. A body that is not JSON throws and lands in the catch
            // below with the generic failure message.
            JSONObject parsed = status >= 200 && status < 300
                ? new JSONObject(response.getString("text", "{}")) : null;
            String state = parsed == null ? "" : parsed.optString("state");
            String token = parsed == null ? "" : parsed.optString("token", "");
            // A token is saved only when the state is "approved" and the token is not empty;
            // saveToken then ties it to the current origin.
            if ("approved".equals(state) && !token.isEmpty()) {
                JSONObject user = parsed.optJSONObject("user");
                saveToken(token, user == null ? "{}" : user.toString());
                result.put("ok", true);
                if (user != null) result.put("user", JSObject.fromJSONObject(user));
            } else {
                result.put("ok", false);
                // Because fail always sets status 0, a timeout, a redirect, an oversized body or a
                // network error all get the "could not reach the server" message, while a reply
                // with state "expired" gets the expiry message.
                result.put("message", status == 0
                    ? "The app could not reach the server to finish signing in. Start again."
                    : "expired".equals(state)
                        ? "The sign-in expired. Start again."
                        : "Sign-in failed. Start again.");
            }
        } catch (Exception ignored) {
            result.put("ok", false);
            result.put("message", "Sign-in failed. Start again.");
        }
        // Held until the web listener is registered, so a cold-launch result
        // is never lost.
        notifyListeners("pairDone", result, true);
    }

    // Native text to speech through Android's own engine. The web layer picks
    // from the voices the system has and follows speech through ttsLevel events.
    private TextToSpeech tts;
    // Set once the engine reports success; until then, requests wait in the two queues below.
    private boolean ttsReady;
    // These two lists grow together: each withTts call adds its onReady here and its onFail to
    // ttsFailing, and both are emptied when initialisation finishes either way.
    private final ArrayList<Runnable> ttsWaiting = new ArrayList<>();
    private final ArrayList<Runnable> ttsFailing = new ArrayList<>();
    // Source of utterance ids "u1", "u2" and so on; it changes only on the main thread.
    private int ttsSeq;
    // One pending call per utterance, keyed by id and resolved from the
    // progress callbacks, which arrive on an engine thread.
    private final Map<String, PluginCall> ttsCalls = new HashMap<>();

    // All TTS state is touched only on the main thread. Calls made while the engine initialises
    // are queued in ttsWaiting and run once it reports success, or have their onFail, queued in
    // ttsFailing, run if it fails. Only the first caller creates the engine.
    private void withTts(Runnable onReady, Runnable onFail) {
        // Posting first means the check and the queueing happen on the main thread, where all
        // other TTS state changes.
        main.post(() -> {
            if (tts != null && ttsReady) {
                onReady.run();
                return;
            }
            ttsWaiting.add(onReady);
            ttsFailing.add(onFail);
            // An engine that is still initialising already has this request queued, so nothing
            // more is needed.
            if (tts != null) return;
            // The init listener may not run on the main thread, so its result is posted back
            // before any shared state is touched.
            tts = new TextToSpeech(getContext(), status -> main.post(() -> {
                if (status != TextToSpeech.SUCCESS) {
                    // Resetting tts to null lets a later call try creating the engine again. On
                    // failure each queued call's onFail runs.
                    tts = null;
                    ttsWaiting.clear();
                    ArrayList<Runnable> failing = new ArrayList<>(ttsFailing);
                    ttsFailing.clear();
                    for (Runnable run : failing) run.run();
                    return;
                }
                ttsReady = true;
                // After success, the failure handlers are no longer needed and are dropped.
                ttsFailing.clear();
                // stop() arrives here as onStop: pending calls must be
                // answered there too, or an interrupted utterance's call
                // never completes.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {
                        JSObject data = new JSObject();
                        data.put("speaking", true);
                        // This two-argument form does not hold the event for a late listener, so
                        // speaking:true is lost if no listener is registered yet.
                        notifyListeners("ttsLevel", data);
                    }
                    @Override public void onDone(String id) { finishSpeech(id, true); }
                    @Override public void onError(String id) { finishSpeech(id, false); }
                    @Override public void onStop(String id, boolean interrupted) {
                        finishSpeech(id, false);
                    }
                });
                // The queue is copied and cleared first, so it is empty when the waiting requests
                // run.
                ArrayList<Runnable> waiting = new ArrayList<>(ttsWaiting);
                ttsWaiting.clear();
                for (Runnable run : waiting) run.run();
            }));
        });
    }

    // The engine holds a connection to its service, so it is shut down with the activity.
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // The engine is shut down but the field is not reset.
        if (tts != null) tts.shutdown();
    }

    // The pending call is removed under the lock, so each utterance resolves at most once,
    // whichever of onDone, onError, onStop, ttsStop or a failed speak reaches it first.
    // speaking:false is sent only by the one that resolved it.
    private void finishSpeech(String id, boolean completed) {
        PluginCall pending;
        synchronized (ttsCalls) {
            pending = ttsCalls.remove(id);
        }
        if (pending == null) return;
        JSObject out = new JSObject();
        out.put("done", completed);
        pending.resolve(out);
        JSObject level = new JSObject();
        level.put("speaking", false);
        notifyListeners("ttsLevel", level);
    }

    @PluginMethod
    public void ttsVoices(PluginCall call) {
        // Lists the system's voices with their quality, whether they need the
        // network and whether their files are installed.
        withTts(() -> {
            // getVoices can throw or return null on some engines; the catch then leaves the list
            // empty or partial, and the call still resolves.
            JSArray voices = new JSArray();
            try {
                for (Voice voice : tts.getVoices()) {
                    JSObject item = new JSObject();
                    item.put("name", voice.getName());
                    item.put("locale", voice.getLocale().toLanguageTag());
                    item.put("quality", voice.getQuality());
                    item.put("network", voice.isNetworkConnectionRequired());
                    item.put("installed", !voice.getFeatures().contains("notInstalled"));
                    voices.put(item);
                }
            } catch (Exception ignored) {}
            JSObject out = new JSObject();
            out.put("voices", voices);
            // The result also names the default engine and the default voice, or JSON null when
            // there is no default voice.
            out.put("engine", tts.getDefaultEngine());
            Voice defaultVoice = tts.getDefaultVoice();
            out.put("defaultVoice", defaultVoice == null ? JSONObject.NULL : defaultVoice.getName());
            call.resolve(out);
        }, () -> call.reject("This phone has no text-to-speech engine.", "no_tts"));
    }

    @PluginMethod
    public void ttsSpeak(PluginCall call) {
        // Options are read before the engine work is queued, so the values stay fixed even if
        // initialisation takes a while.
        String text = call.getString("text", "");
        String voiceName = call.getString("voice");
        float rate = call.getFloat("rate", 1f);
        float pitch = call.getFloat("pitch", 1f);
        float volume = call.getFloat("volume", 1f);
        withTts(() -> {
            Voice voice = null;
            if (voiceName != null) {
                try {
                    for (Voice candidate : tts.getVoices()) {
                        if (candidate.getName().equals(voiceName)) { voice = candidate; break; }
                    }
                } catch (Exception ignored) {}
            }
            // An unknown or missing voice name falls back to the default voice; if there is none,
            // the engine keeps its current voice.
            if (voice == null) voice = tts.getDefaultVoice();
            if (voice != null) tts.setVoice(voice);
            // Rate and pitch are clamped to between 0.25 and 3: a rate of 5 becomes 3 and 0.1
            // becomes 0.25. Volume is clamped to between 0 and 1, so 1.5 becomes 1.
            tts.setSpeechRate(Math.max(0.25f, Math.min(3f, rate)));
            tts.setPitch(Math.max(0.25f, Math.min(3f, pitch)));
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.max(0f, Math.min(1f, volume)));
            String id = "u" + (++ttsSeq);
            // Parked before speaking: an utterance can finish between the
            // engine call and its return on short replies.
            synchronized (ttsCalls) { ttsCalls.put(id, call); }
            // Text longer than the engine's input limit keeps only its first
            // getMaxSpeechInputLength characters; the rest is not spoken.
            String clipped = text.length() > TextToSpeech.getMaxSpeechInputLength()
                ? text.substring(0, TextToSpeech.getMaxSpeechInputLength()) : text;
            // QUEUE_ADD plays this after any speech already queued. The call resolves when this
            // utterance ends, and a refused speak resolves it at once with done:false.
            if (tts.speak(clipped, TextToSpeech.QUEUE_ADD, params, id)
                != TextToSpeech.SUCCESS) finishSpeech(id, false);
        }, () -> call.reject("This phone has no text-to-speech engine.", "no_tts"));
    }

    @PluginMethod
    public void ttsStop(PluginCall call) {
        // Run on the main thread so that tts is read where it is written; with no engine, any
        // pending calls are still finished.
        main.post(() -> {
            if (tts != null) tts.stop();
            // Pending calls are finished here as well, in case the engine
            // sends no onStop; a late callback for the same id finds no entry
            // and is ignored.
            ArrayList<String> pending;
            synchronized (ttsCalls) { pending = new ArrayList<>(ttsCalls.keySet()); }
            for (String id : pending) finishSpeech(id, false);
            call.resolve();
        });
    }

    // Speech recognition through the system recognizer, preferring the
    // on-device path when asked. Partial results are sent as their own event.
    private SpeechRecognizer recognizer;
    // Non-null while a recognition session is running; it is cleared before resolving or
    // rejecting, so later recognizer callbacks find nothing to answer.
    private PluginCall listenCall;
    // The latest partial text, used as the answer when the final results are empty or when
    // recognition ends with no match or a timeout.
    private String lastPartial = "";
    // Marks a session ended on purpose, so the error the recognizer raises after cancel resolves
    // with empty text and not an error.
    private boolean cancelled;
    // Time of the last sttLevel event, used to keep level events at least 60 ms apart.
    private long levelAt;

    @PluginMethod
    public void sttAvailable(PluginCall call) {
        // Recognizer checks run on the main thread; onDevice can only be true on Android 12 and
        // later, where the on-device check exists.
        main.post(() -> {
            JSObject out = new JSObject();
            out.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
            boolean offline = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    offline = SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
                } catch (Exception ignored) {}
            }
            out.put("onDevice", offline);
            call.resolve(out);
        });
    }

    @PluginMethod
    public void sttListen(PluginCall call) {
        // Without microphone permission, the grant is requested first; the string names the
        // callback method, micPermission, which then starts or rejects.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "micPermission");
            return;
        }
        startListening(call);
    }

    @PermissionCallback
    private void micPermission(PluginCall call) {
        // A denial rejects with mic_denied, the same code the recognizer's permission error uses.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("The app may not use the microphone. Allow it in Android settings.", "mic_denied");
            return;
        }
        startListening(call);
    }

    private void startListening(PluginCall call) {
        // preferOffline defaults to true, so the first try asks for the on-device path.
        startListening(call, Boolean.TRUE.equals(call.getBoolean("preferOffline", true)));
    }

    private void emitState(String state) {
        JSObject data = new JSObject();
        data.put("state", state);
        // States are listening, hearing and processing; like the level events, they are not held
        // for a late listener.
        notifyListeners("sttState", data);
    }

    // listenCall is cleared and the recognizer destroyed before resolving, so the session ends
    // with one answer; null text becomes an empty string.
    private void endListen(String text) {
        PluginCall pending = listenCall;
        listenCall = null;
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        if (pending != null) {
            JSObject out = new JSObject();
            out.put("text", text == null ? "" : text);
            pending.resolve(out);
        }
    }

    private void failListen(String message, String code) {
        // Same teardown as endListen, but the pending call is rejected with the message and code
        // given.
        PluginCall pending = listenCall;
        listenCall = null;
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        if (pending != null) pending.reject(message, code);
    }

    private void startListening(PluginCall call, boolean offline) {
        String language = call.getString("language");
        // silenceMs defaults to 1200 and, like the language, is read before posting to the main
        // thread.
        int silenceMs = call.getInt("silenceMs", 1200);
        main.post(() -> {
            // Starting a new session while one is running ends the old one first: its recognizer
            // is cancelled and its call resolves with empty text.
            if (listenCall != null) {
                cancelled = true;
                if (recognizer != null) recognizer.cancel();
                endListen("");
            }
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                call.reject("This phone has no speech recognition. Turn on Google's speech services in Android settings.", "no_stt");
                return;
            }
            listenCall = call;
            lastPartial = "";
            // Reset for the new session, because ending the previous one may have set it.
            cancelled = false;
            // Each session gets a new recognizer, which endListen or failListen destroys.
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) { emitState("listening"); }
                @Override public void onBeginningOfSpeech() { emitState("hearing"); }
                @Override public void onRmsChanged(float rms) {
                    // rms runs roughly from -2 to 10; it is mapped onto 0..1
                    // and sent at most every 60 ms.
                    long now = System.currentTimeMillis();
                    if (now - levelAt < 60) return;
                    levelAt = now;
                    JSObject data = new JSObject();
                    // For example, rms 4 maps to (4 + 2) / 12 = 0.5, while rms -5 clamps to 0 and
                    // rms 12 clamps to 1.
                    data.put("level", Math.max(0f, Math.min(1f, (rms + 2f) / 12f)));
                    notifyListeners("sttLevel", data);
                }
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() { emitState("processing"); }
                @Override public void onPartialResults(Bundle results) {
                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (matches != null && !matches.isEmpty() && !matches.get(0).isEmpty()) {
                        lastPartial = matches.get(0);
                        JSObject data = new JSObject();
                        data.put("text", lastPartial);
                        notifyListeners("sttPartial", data);
                    }
                }
                @Override public void onResults(Bundle results) {
                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Uses the first final match, or the last partial when the final list is
                    // missing or empty.
                    endListen(matches != null && !matches.isEmpty() ? matches.get(0) : lastPartial);
                }
                @Override public void onError(int error) {
                    // No match, speech timeout and client errors count as a normal end with
                    // whatever partial text there was, or empty text after a cancel.
                    if (cancelled || error == SpeechRecognizer.ERROR_NO_MATCH
                        || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                        || error == SpeechRecognizer.ERROR_CLIENT) {
                        endListen(cancelled ? "" : lastPartial);
                        return;
                    }
                    boolean languageMissing = error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                        || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE;
                    // The retry passes offline as false, so a language error on the second try
                    // reaches the failure branches and is not retried again.
                    if (languageMissing && offline) {
                        // Retry once without preferring the on-device path.
                        PluginCall pending = listenCall;
                        listenCall = null;
                        if (recognizer != null) {
                            recognizer.destroy();
                            recognizer = null;
                        }
                        if (pending != null) startListening(pending, false);
                        return;
                    }
                    if (languageMissing) {
                        failListen("This phone has no speech recognition for your language. Add it in Android settings under Languages, or connect to the internet.", "stt_language");
                    } else if (error == SpeechRecognizer.ERROR_NETWORK
                        || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
                        failListen("Speech recognition needs the internet on this phone. Check your connection.", "stt_network");
                    } else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                        failListen("Speech recognition is busy in another app.", "stt_busy");
                    } else if (error == SpeechRecognizer.ERROR_AUDIO) {
                        failListen("The microphone could not be read.", "stt_audio");
                    } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        failListen("The app may not use the microphone. Allow it in Android settings.", "mic_denied");
                    } else {
                        // Unmapped errors include the recognizer's numeric code in the message.
                        failListen("Speech recognition stopped (error " + error + ").", "stt_error");
                    }
                }
                @Override public void onEvent(int eventType, Bundle params) {}
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Only one result is asked for, matching how onResults and onPartialResults read only
            // the first match.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offline);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
            // Silence after which the take counts as finished, never below 500 ms.
            intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", (long) Math.max(500, silenceMs));
            // Both silence extras get the same value. For example, silenceMs 300 becomes 500 and
            // the default 1200 is passed unchanged.
            intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", (long) Math.max(500, silenceMs));
            // Without a language, the recognizer uses its default.
            if (language != null && !language.isEmpty()) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            }
            recognizer.startListening(intent);
        });
    }

    @PluginMethod
    public void sttStop(PluginCall call) {
        main.post(() -> {
            // stopListening asks the recognizer to finish with the audio it already has. The
            // result arrives through onResults and resolves the listen call, while this call
            // resolves at once.
            if (recognizer != null) recognizer.stopListening();
            call.resolve();
        });
    }

    @PluginMethod
    public void sttCancel(PluginCall call) {
        // With no active session, there is nothing to cancel, and the call just resolves.
        main.post(() -> {
            if (listenCall != null) {
                cancelled = true;
                if (recognizer != null) recognizer.cancel();
                endListen("");
            }
            call.resolve();
        });
    }

    // Asks for the notification permission on Android 13 and later; older
    // releases need no grant.
    @PluginMethod
    public void notifyPermission(PluginCall call) {
        // Before Android 13, or with the permission already granted, this resolves granted:true
        // without prompting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notifyPermissionDone");
            return;
        }
        JSObject out = new JSObject();
        out.put("granted", true);
        call.resolve(out);
    }

    @PermissionCallback
    private void notifyPermissionDone(PluginCall call) {
        JSObject out = new JSObject();
        // Reports the state after the prompt, so a denial resolves granted:false rather than
        // rejecting.
        out.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(out);
    }

    // Notification channel for messages, created only when it is missing.
    private static final String CHANNEL = "messages";

    @PluginMethod
    public void notify(PluginCall call) {
        Context context = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            call.resolve();
            return;
        }
        NotificationManager manager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android 8 and later; the channel is created with high importance
        // the first time it is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Messages",
                NotificationManager.IMPORTANCE_HIGH));
        }
        String route = call.getString("route");
        // Using the route's hash as the id means a new notification for the same route replaces
        // the earlier one and reuses its pending intent. Without a route, the current time keeps
        // only its low 31 bits, which gives a non-negative id.
        int id = route != null ? route.hashCode() : (int) (System.currentTimeMillis() & 0x7fffffff);
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP sends a tap to the running activity through handleOnNewIntent, where
        // routeFrom reads the route.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (route != null) intent.putExtra(EXTRA_ROUTE, route);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same id,
        // so the tap carries the latest route.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The body goes into both the collapsed text and the expanded big-text style; the title
        // has a default when none is given.
        NotificationCompat.Builder notification =
            new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_fenris)
                .setContentTitle(call.getString("title", "Acme Helper"))
                .setContentText(call.getString("body", ""))
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(call.getString("body", "")))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        try {
            NotificationManagerCompat.from(context).notify(id, notification.build());
        } catch (SecurityException ignored) {
            // Revoked between the check and the call.
        }
        call.resolve();
    }

    // Opens https and mailto links, and loopback http in debuggable builds,
    // in another app.
    @PluginMethod
    public void openUrl(PluginCall call) {
        // A missing url parses as an empty address with no scheme, which fails the check below.
        Uri uri = Uri.parse(call.getString("url", ""));
        boolean localDebug = (getContext().getApplicationInfo().flags
            & ApplicationInfo.FLAG_DEBUGGABLE) != 0
            && "http".equals(uri.getScheme())
            && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()));
        if (!"https".equals(uri.getScheme()) && !"mailto".equals(uri.getScheme()) && !localDebug) {
            call.reject("The app does not open that kind of link.", "bad_url");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets the activity start from a context that may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            // ActivityNotFoundException, when no app handles the link, is caught here and reported
            // as no_browser.
            call.reject("No app on this phone can open that link.", "no_browser");
        }
    }

    // Save bytes handed up from the web layer to a file. Android 10+ writes
    // to the public Downloads collection; older releases use the app's
    // external Downloads directory.
    @PluginMethod
    public void saveFile(PluginCall call) {
        // The Base64 text is decoded on the executor, so a large file does not block the bridge
        // thread.
        String b64 = call.getString("b64", "");
        String filename = call.getString("filename", "file");
        String mime = call.getString("mime", "application/octet-stream");
        io.execute(() -> {
            JSObject out = new JSObject();
            try {
                // Invalid Base64 throws IllegalArgumentException, which the catch below turns into
                // save_failed.
                byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                    values.put(MediaStore.Downloads.MIME_TYPE, mime);
                    values.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS);
                    // On Android 10 and later, MediaStore inserts a new Downloads entry under the
                    // display name; a null uri or stream is turned into an exception so the call
                    // rejects.
                    Uri uri = getContext().getContentResolver()
                        .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) throw new IOException("no download slot");
                    try (OutputStream stream = getContext().getContentResolver()
                        .openOutputStream(uri)) {
                        if (stream == null) throw new IOException("no stream");
                        stream.write(bytes);
                    }
                } else {
                    // Before Android 10, the app's own Downloads directory is used, and inside
                    // checks the name against it.
                    File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    File target = inside(dir, filename);
                    try (FileOutputStream stream =
                        new FileOutputStream(target)) {
                        stream.write(bytes);
                    }
                }
                out.put("saved", true);
                call.resolve(out);
            } catch (Exception error) {
                call.reject("Could not save the file.", "save_failed");
            }
        });
    }

    private static File inside(File dir, String name) throws IOException {
        File target = new File(dir, name);
        // When dir is null, both paths resolve against the process's working directory.
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        String path = target.getCanonicalPath();
        // A separator is added before the prefix test. Otherwise a base ending in "Download" would
        // also match a sibling such as "Download2". A name like "../x" resolves above the base and
        // throws, while "a.txt" passes.
        if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("file name leaves the download folder");
        }
        return target;
    }

}
