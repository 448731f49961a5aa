/*
 * Robolectric tests drive MainActivity and TunnelKeepAliveService against a local AccountServer,
 * while ShadowGoBackend records every tunnel state change. The server and its accounts file are
 * shared across tests. Each test rewrites the demo account to change what login and heartbeat
 * answer. A typical test logs in through the real form and starts the service from the intent the
 * activity queued. It then moves the main looper clock forward to trigger heartbeats and polls in
 * real time for the result.
 */
package com.gardarix.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.widget.Switch;
import android.widget.TextView;

import com.gardarix.vpn.stubs.AccountServer;
import com.gardarix.vpn.stubs.AppHost;
import com.gardarix.vpn.stubs.ShadowGoBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GardaRixTest {
    private static final String REVOKED = "账号已停用或授权已结束";
    /**
     * Static, so the temp accounts file and the server survive between test methods and are
     * created only by the first setUp.
     */
    private static Path accounts;
    private static AccountServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that MainActivity.getPreferences writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MainActivity", 0);
    private ActivityController<MainActivity> activity;

    @Before public void setUp() throws Exception {
        if (server == null) {
            accounts = Files.createTempFile("accounts", ".json");
            server = new AccountServer(accounts);
            // Set once, since every test talks to this one server.
            System.setProperty("gardarix.api", server.url());
        }
        // putOpt ignores a null key, so this writes an unchanged copy of stubs/accounts.json and
        // undoes changes from earlier tests.
        account(null, null);
        // Clears the cached backend so no GoBackend state carries over between tests.
        ReflectionHelpers.setStaticField(TunnelKeepAliveService.class, "backend", null);
        ShadowGoBackend.history.clear();
        // A null prepare result means consent is already given, so login goes straight to
        // onActivityResult.
        ShadowVpnService.setPrepareResult(null);
    }

    @Test public void launcherOpensLoginFormWhoseSwitchWritesLeakProtection() {
        assertEquals(MainActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage("com.gardarix.vpn").getComponent().getClassName());
        Switch leakProtection = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.leakProtection);
        assertTrue(leakProtection.isChecked());
        leakProtection.performClick();
        assertFalse(prefs.getBoolean("leakProtection", true));
    }

    @Test public void loginStoresEncryptedSessionBringsTunnelUpAndStartsKeepAlive() throws Exception {
        // The 401 message comes back, with no session stored and no tunnel change recorded.
        assertEquals("账号或密码错误", login("wrong"));
        assertTrue(prefs.getAll().isEmpty() && ShadowGoBackend.history.isEmpty());

        assertEquals("已连接", login("demo-password"));
        assertEquals("2099-01-01T00:00:00Z", session().getString("expiresAt"));
        assertTrue(ShadowGoBackend.history.get(0).toWgQuickString().contains("Endpoint = vpn-service.example:51820"));
        assertSame(TunnelKeepAliveService.KEEPALIVE_TUNNEL, ShadowGoBackend.up);
        assertTrue(prefs.getBoolean("tunnelDesired", false));
        assertEquals(TunnelKeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void keepAliveNotificationOpensMainActivity() throws Exception {
        login("demo-password");
        Notification notification = shadowOf(startService().get()).getLastForegroundNotification();
        assertEquals("gardarix_connection", notification.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void heartbeatIgnoresServerErrorsAndRenewsExpiry() throws Exception {
        login("demo-password");
        startService();
        String iv = prefs.getString("sessionIv", "");
        int beats = server.heartbeats.get();
        // Invalid JSON in the accounts file makes the server answer 500 to the heartbeat; an
        // unchanged sessionIv shows the session was not rewritten.
        Files.writeString(accounts, "not json");
        advance(3);
        await(() -> server.heartbeats.get() > beats);
        assertEquals(iv, prefs.getString("sessionIv", ""));

        // The next successful heartbeat returns the new expiry, and re-saving the session gives a
        // new IV.
        account("expiresAt", "2100-01-01T00:00:00Z");
        advance(15);
        await(() -> !iv.equals(prefs.getString("sessionIv", "")));
        assertEquals("2100-01-01T00:00:00Z", session().getString("expiresAt"));
    }

    @Test public void revocationWithNoActivityShowingHoldsTunnelWithoutEndpointThenStops() throws Exception {
        login("demo-password");
        revoke(false);
        String hold = ShadowGoBackend.history.get(2).toWgQuickString();
        // The hold config keeps the peer key but drops the endpoint and keepalive.
        assertTrue(hold.contains("PublicKey") && !hold.contains("Endpoint") && !hold.contains("PersistentKeepalive"));
    }

    @Test public void revocationWithActivityShowingGoesThroughIt() throws Exception {
        login("demo-password");
        revoke(true);
        assertEquals(TunnelKeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void leakProtectionOffTakesTunnelStraightDownOnUnknownToken() throws Exception {
        prefs.edit().putBoolean("leakProtection", false).commit();
        login("demo-password");
        // A token the server never issued gets a 401 on the next heartbeat.
        TunnelKeepAliveService.saveSession(prefs, session().put("token", "unknown"));
        revoke(false);
        // With leak protection off, only two entries are recorded: the UP config, then null for
        // DOWN, with no hold config between them.
        assertEquals(2, ShadowGoBackend.history.size());
        account(null, null);
        // HttpServer picks the longest matching context, so this path takes heartbeats from the
        // general /api/client/ handler and answers 401 with no body.
        var empty401 = server.server.createContext("/api/client/heartbeat", exchange -> exchange.sendResponseHeaders(401, -1));
        login("demo-password");
        revoke(false);
        // Removed because the server is shared with later tests.
        server.server.removeContext(empty401);
    }

    @Test public void stoppingServiceEndsHeartbeatLoop() throws Exception {
        login("demo-password");
        // destroy runs onDestroy; after 60 simulated seconds and a real pause, the heartbeat count
        // must not have moved.
        startService().destroy();
        int beats = server.heartbeats.get();
        advance(60);
        Thread.sleep(500);
        assertEquals(beats, server.heartbeats.get());
    }

    private String login(String password) throws Exception {
        // Each login builds a fresh activity, which becomes the active one on resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        return AppHost.logIn(activity.get(), "demo", password);
    }

    private void revoke(boolean showing) throws Exception {
        TunnelKeepAliveService service = startService().get();
        // Pausing clears activeActivity, so revocation takes the path without a screen.
        if (!showing) activity.pause();
        // A disabled account gets a 403 on the next heartbeat.
        account("disabled", true);
        advance(3);
        await(() -> showing ? ((TextView) activity.get().findViewById(R.id.status)).getText().toString().equals(REVOKED) : shadowOf(service).isStoppedBySelf());
        // The default for tunnelDesired is true, so this passes only if the flag was stored as
        // false.
        assertFalse(prefs.contains("session") || prefs.contains("sessionIv") || prefs.getBoolean("tunnelDesired", true));
        assertNull(ShadowGoBackend.up);
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8879);
        assertEquals("名家 · 掉线 / 到期", alert.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(alert.extras.getString(Notification.EXTRA_TEXT).startsWith(REVOKED));
    }

    private ServiceController<TunnelKeepAliveService> startService() {
        // Builds the service from the intent MainActivity started, so a login must have queued
        // one; the start ID is 1.
        return Robolectric.buildService(TunnelKeepAliveService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private void account(String key, Object value) throws Exception {
        // Read relative to the working directory.
        JSONObject all = new JSONObject(Files.readString(Path.of("stubs/accounts.json")));
        all.getJSONObject("demo").putOpt(key, value);
        Files.writeString(accounts, all.toString());
    }

    private JSONObject session() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit GCM tag is checked, so a session that was altered or sealed with another key
        // throws instead of parsing.
        cipher.init(Cipher.DECRYPT_MODE, TunnelKeepAliveService.loginKey(), new GCMParameterSpec(128, Base64.decode(prefs.getString("sessionIv", ""), 0)));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(prefs.getString("session", ""), 0)), "UTF-8"));
    }

    private static void advance(int seconds) {
        // Runs every main-looper task that falls due within the simulated span, such as scheduled
        // heartbeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 20 real seconds, idling the main looper each pass so posted
        // results land; a timeout fails the assertion.
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
