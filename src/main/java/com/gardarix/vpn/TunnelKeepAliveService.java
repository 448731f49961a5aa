/*
 * Keeps a foreground service running while the tunnel is up, checks the stored login session with
 * the server at intervals, and takes the tunnel down when the server refuses it. onStartCommand
 * shows the ongoing notification and schedules validateTask on the main-thread handler. Each tick
 * hands validateSession to one background worker, which decrypts the session from shared
 * preferences with a keystore AES-GCM key, sends a heartbeat through post, and then either saves a
 * new expiry or calls revokeTunnel. The volatile stopped flag, shared by the main thread and the
 * worker, ends the loop.
 */
package com.gardarix.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class TunnelKeepAliveService extends Service {
    private static final String CHANNEL_ID = "gardarix_connection";
    private static final String ALERT_CHANNEL_ID = "gardarix_connection_alerts";
    private static final int NOTIFICATION_ID = 8878;
    private static final int ALERT_ID = 8879;
    /**
     * Base URL for every request. post appends the path, so the heartbeat goes to this value
     * followed by "/api/client/heartbeat".
     */
    static final String API = System.getProperty("gardarix.api", "https://vpn-service.example");
    static final String LOGIN_KEY_ALIAS = "GardaRixLoginKey";
    /**
     * One tunnel object is passed to every setState call here, so the UP and DOWN calls in
     * revokeTunnel act on the same tunnel. Its state callback ignores updates.
     */
    static final Tunnel KEEPALIVE_TUNNEL = new Tunnel() {
        public String getName() { return "GardaRix"; }
        public void onStateChange(State newState) {}
    };
    /**
     * Created lazily by backend() and static, so one instance serves the whole process.
     */
    private static GoBackend backend;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set on the worker by revokeTunnel and on the main thread, and read by validateTask on the
     * main thread. Once true, validateTask stops scheduling itself.
     */
    private volatile boolean stopped;

    /**
     * Each run queues one check and schedules itself again 15 seconds later. The worker has a
     * single thread, so a slow heartbeat (up to 6 s to connect plus 8 s to read) delays later
     * checks instead of overlapping them.
     */
    private final Runnable validateTask = new Runnable() {
        public void run() {
            if (stopped) return;
            worker.execute(() -> validateSession());
            handler.postDelayed(this, 15000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Notification channels exist only from API 26. Below that, the builders are made without
        // a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "名家连接", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("保持名家连接在后台运行");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
            // A high-importance channel for the disconnect alerts that notifyDisconnected posts,
            // kept apart from the quiet ongoing channel.
            NotificationChannel alertChannel = new NotificationChannel(ALERT_CHANNEL_ID, "名家连接提醒", NotificationManager.IMPORTANCE_HIGH);
            alertChannel.setDescription("VPN掉线、账号停用或到期提示");
            manager.createNotificationChannel(alertChannel);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Request code 0 keeps this PendingIntent apart from the alert's code 1, so
        // FLAG_UPDATE_CURRENT on one does not replace the other.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        Notification n = builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("名家")
                .setContentText("已安全连接 · 后台账号验证已开启")
                .setContentIntent(open)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFICATION_ID, n);
        // Clearing the flag lets a new start command resume polling after a revocation had halted
        // it.
        stopped = false;
        // Removing any pending run first means repeated start commands never build a second chain
        // of checks. Each start resets the first check to 3 seconds later.
        handler.removeCallbacks(validateTask);
        handler.postDelayed(validateTask, 3000);
        // If the system kills the service, it recreates it and calls this method again, possibly
        // with a null intent, which this method never reads.
        return START_STICKY;
    }

    /**
     * Runs only on the worker. A missing key, a bad Base64 value, a failed GCM tag check or bad
     * JSON each throw and are swallowed, so that check does nothing and polling goes on.
     */
    private void validateSession() {
        try {
            SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
            String encodedSession = prefs.getString("session", "");
            String encodedIv = prefs.getString("sessionIv", "");
            // An empty session or IV means no one is logged in, so there is nothing to check.
            if (encodedSession.isEmpty() || encodedIv.isEmpty()) return;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV comes from sessionIv, written by saveSession together with the ciphertext.
            // The 128-bit tag makes doFinal throw if either value was altered.
            cipher.init(Cipher.DECRYPT_MODE, loginKey(), new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)));
            JSONObject session = new JSONObject(new String(cipher.doFinal(Base64.decode(encodedSession, Base64.NO_WRAP)), StandardCharsets.UTF_8));
            String token = session.optString("token", "");
            // Kept as a fallback, so the stored expiry stays the same if the reply's expiresAt
            // cannot be read as a string.
            String expiresAt = session.optString("expiresAt", "");
            if (token.isEmpty()) return;
            JSONObject beat = new JSONObject().put("platform", "android").put("connected", true);
            JSONObject response = post("/api/client/heartbeat", token, beat);
            // post always adds this field, so 200 is only a fallback.
            int httpStatus = response.optInt("__httpStatus", 200);
            // Only 401 and 403 revoke access. Other error codes, bad bodies and network failures
            // change nothing, and the check runs again on the next cycle.
            if (httpStatus == 401 || httpStatus == 403) {
                revokeTunnel("账号已停用或授权已结束");
            } else if (httpStatus < 400 && response.has("expiresAt")) {
                session.put("expiresAt", response.optString("expiresAt", expiresAt));
                saveSession(prefs, session);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Sends the body as UTF-8 JSON, with a Bearer header only when token is non-null, and returns
     * the parsed reply. Connect and read timeouts and I/O errors are thrown to the caller.
     */
    static JSONObject post(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setRequestMethod("POST");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            StringBuilder text = new StringBuilder();
            // getErrorStream can return null when the error reply has no body, and the null check
            // below covers that.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // Error replies are read from the error stream, so a 4xx body is still parsed. A body that
            // is not JSON throws, unless the reply is an error: then only its status counts.
            if (stream != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) text.append(line);
            }
            JSONObject response = new JSONObject();
            try {
                response = new JSONObject(text.toString());
            } catch (Exception e) {
                // For example, a 502 with an HTML page returns just {"__httpStatus":502}. An empty
                // 200 body is not valid JSON, so it throws.
                if (status < 400) throw e;
            }
            response.put("__httpStatus", status);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The AndroidKeyStore must be loaded before use. When the alias is absent this throws, so
     * every caller falls into its catch block.
     */
    static SecretKey loginKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(LOGIN_KEY_ALIAS)) throw new IllegalStateException("\ub85c\uadf8\uc778 \uc138\uc158 \ud0a4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4");
        return (SecretKey) keyStore.getKey(LOGIN_KEY_ALIAS, null);
    }

    private void revokeTunnel(String reason) {
        // Polling stops before anything else, so no further check is queued during revocation.
        stopped = true;
        handler.removeCallbacks(validateTask);
        MainActivity activity = MainActivity.getActiveActivity();
        // When MainActivity reports an active instance, revocation is left to it and the service
        // does nothing more here.
        if (activity != null) {
            activity.revokeAuthorizationFromKeepAlive(reason);
            return;
        }
        // Queued on the same single worker, so this runs only after the current validateSession
        // call returns.
        worker.execute(() -> {
            SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
            String config = "";
            try {
                String encodedSession = prefs.getString("session", "");
                String encodedIv = prefs.getString("sessionIv", "");
                if (!encodedSession.isEmpty() && !encodedIv.isEmpty()) {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, loginKey(), new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)));
                    JSONObject session = new JSONObject(new String(cipher.doFinal(Base64.decode(encodedSession, Base64.NO_WRAP)), StandardCharsets.UTF_8));
                    // The config has to be read before the session is removed below. If decryption
                    // fails, config stays empty and no blocking tunnel is raised.
                    config = session.optString("config", "");
                }
            } catch (Exception ignored) {}
            prefs.edit().remove("session").remove("sessionIv").putBoolean("tunnelDesired", false).apply();
            try {
                GoBackend backend = backend(this);
                // leakProtection defaults to true. With a saved config, traffic is held in an
                // endpoint-less tunnel for 10 seconds, then the tunnel goes down. The 10-second
                // sleep blocks the worker.
                if (prefs.getBoolean("leakProtection", true) && !config.isEmpty()) {
                    backend.setState(KEEPALIVE_TUNNEL, Tunnel.State.UP, blackholeConfig(config));
                    Thread.sleep(10000);
                }
                backend.setState(KEEPALIVE_TUNNEL, Tunnel.State.DOWN, null);
            } catch (Exception ignored) {}
            // Removes the ongoing notification before the disconnect alert is posted.
            stopForeground(true);
            notifyDisconnected(getApplicationContext(), reason);
            stopSelf();
        });
    }

    // Same config without any endpoint, so traffic is held in the tunnel and goes nowhere.
    private Config blackholeConfig(String text) throws Exception {
        StringBuilder safe = new StringBuilder();
        for (String raw : text.replace("\r", "").split("\n")) {
            String line = raw.trim().toLowerCase(Locale.ROOT);
            // The match trims and lowercases, so "  Endpoint = ..." is dropped, but the untouched
            // raw line is what gets appended.
            if (line.startsWith("endpoint") || line.startsWith("persistentkeepalive")) continue;
            safe.append(raw).append('\n');
        }
        return Config.parse(new BufferedReader(new StringReader(safe.toString())));
    }

    /**
     * Encrypt mode without a parameter spec makes the provider create a fresh IV, which getIV
     * returns for storage. On any failure the old stored values stay.
     */
    static void saveSession(SharedPreferences prefs, JSONObject session) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, loginKey());
            byte[] encrypted = cipher.doFinal(session.toString().getBytes(StandardCharsets.UTF_8));
            prefs.edit().putString("session", Base64.encodeToString(encrypted, Base64.NO_WRAP)).putString("sessionIv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized so callers on different threads share one backend. The application context
     * keeps it from holding a service instance.
     */
    static synchronized GoBackend backend(Context context) {
        if (backend == null) backend = new GoBackend(context.getApplicationContext());
        return backend;
    }

    /**
     * Static, so it can be called without this service running. It creates the alert channel
     * itself if that channel is missing, and all errors are swallowed.
     */
    public static void notifyDisconnected(Context context, String reason) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(ALERT_CHANNEL_ID, "名家连接提醒", NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
            PendingIntent open = PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, ALERT_CHANNEL_ID) : new Notification.Builder(context);
            Notification n = builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("名家 · 掉线 / 到期")
                    .setContentText(reason + " · VPN 已断开")
                    .setStyle(new Notification.BigTextStyle().bigText(reason + "\nVPN 已断开，请重新登录。"))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_ERROR)
                    .build();
            // A fixed ALERT_ID means a new alert replaces any earlier one that is still shown.
            manager.notify(ALERT_ID, n);
        } catch (Exception ignored) {}
    }

    @Override public void onDestroy() {
        stopped = true;
        handler.removeCallbacks(validateTask);
        // shutdownNow interrupts a running task and drops queued checks.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Not bindable; the service is used only as a started service.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
