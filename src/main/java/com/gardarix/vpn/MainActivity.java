/*
 * Signs a user in against the account API, stores the returned session encrypted, obtains VPN
 * consent, then raises the WireGuard tunnel and starts TunnelKeepAliveService. Network and tunnel
 * work runs on one background thread, and show posts the status updates back to the UI thread. The
 * login step switches to the UI thread only for VpnService.prepare, and onActivityResult goes back
 * to the worker. The config field carries the tunnel configuration from login to onActivityResult,
 * so the second depends on the first having succeeded in the same instance.
 * revokeAuthorizationFromKeepAlive undoes the session, the desired flag, the tunnel and the
 * service together.
 */
package com.gardarix.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyGenerator;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Set while this instance is resumed and cleared on pause, so getActiveActivity gives null
     * when no screen is in front; volatile makes the write visible to callers on other threads.
     */
    private static volatile MainActivity activeActivity;

    /**
     * A single thread runs the steps in order, so a second login tap queues behind the first
     * instead of racing it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private TextView status;
    /**
     * Tunnel configuration from the last successful login; if it is still null, Config.parse fails
     * and the connection-failed message is shown.
     */
    private String config;

    public static MainActivity getActiveActivity() { return activeActivity; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Activity preferences are stored in a file named after the activity class, which is the
        // "MainActivity" file the test reads.
        prefs = getPreferences(MODE_PRIVATE);
        status = findViewById(R.id.status);
        Switch leakProtection = findViewById(R.id.leakProtection);
        leakProtection.setChecked(prefs.getBoolean("leakProtection", true));
        leakProtection.setOnCheckedChangeListener((view, on) -> prefs.edit().putBoolean("leakProtection", on).apply());
        EditText account = findViewById(R.id.account);
        EditText password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(view -> login(account.getText().toString(), password.getText().toString()));
    }

    @Override protected void onResume() {
        super.onResume();
        activeActivity = this;
    }

    @Override protected void onPause() {
        // Clears the field only if it still points here, so a newer instance that has already
        // registered itself is left alone.
        if (activeActivity == this) activeActivity = null;
        super.onPause();
    }

    private void login(String account, String password) {
        // The trailing ellipsis marks the login as pending; AppHost.logIn polls until the status
        // no longer ends with it.
        status.setText("正在登录…");
        worker.execute(() -> {
            try {
                JSONObject reply = TunnelKeepAliveService.post("/api/client/login", null, new JSONObject().put("account", account).put("password", password).put("platform", "android"));
                // Any 4xx or 5xx reply shows the server's message and returns before a key or
                // session is written, so a wrong password leaves preferences empty.
                if (reply.getInt("__httpStatus") >= 400) {
                    show(reply.getString("message"));
                    return;
                }
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // The AES key is created once under this alias and reused on later logins; the
                // test reads the session back with it as AES/GCM/NoPadding.
                if (!keyStore.containsAlias(TunnelKeepAliveService.LOGIN_KEY_ALIAS)) {
                    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    generator.init(new KeyGenParameterSpec.Builder(TunnelKeepAliveService.LOGIN_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());
                    generator.generateKey();
                }
                config = reply.getString("config");
                TunnelKeepAliveService.saveSession(prefs, new JSONObject().put("token", reply.getString("token")).put("expiresAt", reply.getString("expiresAt")).put("config", config));
                runOnUiThread(() -> {
                    // prepare returns null when consent was already granted, and onActivityResult
                    // is then called directly as if the dialog had returned OK.
                    Intent consent = VpnService.prepare(this);
                    if (consent == null) onActivityResult(0, RESULT_OK, null);
                    else startActivityForResult(consent, 0);
                });
            } catch (Exception e) {
                // Network, JSON and keystore failures all end here with the exception message
                // shown.
                show("登录失败：" + e.getMessage());
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            status.setText("未获得 VPN 授权");
            return;
        }
        worker.execute(() -> {
            try {
                // The tunnel goes up before tunnelDesired is set and the service starts, so a
                // failure here leaves neither the flag nor the service.
                TunnelKeepAliveService.backend(this).setState(TunnelKeepAliveService.KEEPALIVE_TUNNEL, Tunnel.State.UP, Config.parse(new BufferedReader(new StringReader(config))));
                prefs.edit().putBoolean("tunnelDesired", true).apply();
                Intent service = new Intent(this, TunnelKeepAliveService.class);
                // From API 26, a service started while the app may be in the background must use
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
                else startService(service);
                show("已连接");
            } catch (Exception e) {
                show("连接失败：" + e.getMessage());
            }
        });
    }

    public void revokeAuthorizationFromKeepAlive(String reason) {
        // The session, its IV and tunnelDesired are cleared first, so preferences show a
        // signed-out state even if a later step fails.
        prefs.edit().remove("session").remove("sessionIv").putBoolean("tunnelDesired", false).apply();
        try {
            // A failure to bring the tunnel down is ignored, so the service stop and the
            // disconnect notice still happen.
            TunnelKeepAliveService.backend(this).setState(TunnelKeepAliveService.KEEPALIVE_TUNNEL, Tunnel.State.DOWN, null);
        } catch (Exception ignored) {}
        stopService(new Intent(this, TunnelKeepAliveService.class));
        TunnelKeepAliveService.notifyDisconnected(getApplicationContext(), reason);
        show(reason);
    }

    private void show(String text) {
        // Callers include worker-thread code, so the text change is always posted to the UI
        // thread.
        runOnUiThread(() -> status.setText(text));
    }
}
