// Stand-in for the VPN device under GoBackend, whose native library can't load on the JVM: records
// which tunnel is up with which Config.
package com.gardarix.vpn.stubs;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    public static volatile Tunnel up;
    public static final List<Config> history = new CopyOnWriteArrayList<>();

    @RealObject private GoBackend real;

    @Implementation protected void __constructor__(Context context) {}

    @Implementation protected void setStateInternal(Tunnel tunnel, Config config, Tunnel.State state) {
        up = state == Tunnel.State.UP ? tunnel : null;
        history.add(up == null ? null : config);
        ReflectionHelpers.setField(real, "currentTunnel", up);
        ReflectionHelpers.setField(real, "currentConfig", up == null ? null : config);
    }
}
