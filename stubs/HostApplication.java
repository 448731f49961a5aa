// The host's Application: installs an AndroidKeyStore stand-in, keys kept in memory.
package com.gardarix.vpn.stubs;

import android.app.Application;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore2.AndroidKeyStoreKeyGeneratorSpi;
import android.security.keystore2.AndroidKeyStoreSpi;

import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class HostApplication extends Application {
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    @Override public void onCreate() {
        super.onCreate();
        Provider provider = new Provider("AndroidKeyStore", "1.0", "stand-in") {};
        provider.put("KeyStore.AndroidKeyStore", Store.class.getName());
        provider.put("KeyGenerator.AES", Generator.class.getName());
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(provider);
    }

    public static class Generator extends AndroidKeyStoreKeyGeneratorSpi.AES {
        private String alias;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }

        /**
         * Unlike AndroidKeyStore, whose secret keys cannot be exported, this returns raw random
         * bytes held in a static map and ignores the spec's purposes, block mode and padding.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static class Store extends AndroidKeyStoreSpi {
        @Override public void engineLoad(KeyStore.LoadStoreParameter parameter) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    }
}
