package com.obvoro.client.tunnel;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;

import kotlin.jvm.functions.Function1;
import unnamed.MetricsLogger;
import unnamed.ResultKt;

/**
 * Keeps the AWG client keypair in private SharedPreferences. The private key is stored only as
 * ciphertext, the public key as plain Base64, and any legacy plaintext private key is migrated
 * away.
 */
public final class AwgClientKeypairStore {

    public static final String PREFERENCES_NAME = "obvoro_awg_client_keypair";

    /**
     * Legacy plaintext entry; every persist and migration removes it.
     */
    public static final String KEY_PRIVATE_KEY_BASE64 = "client_private_key_base64";

    public static final String KEY_PUBLIC_KEY_BASE64 = "client_public_key_base64";

    public static final String KEY_ENCRYPTED_PRIVATE_KEY_BASE64 = "client_private_key_ciphertext";

    private final Function1 publicKeyDeriver;

    private final Function0 keypairGenerator;

    private final SharedPreferences preferences;

    private final EncryptedRuntimeBundleStore encryptedKeypairs;

    /**
     * Creates a store backed by the given Android [Context].
     *
     * @param context Application or service context used for preference access.
     * @param keypairGenerator Optional keypair factory.
     * @param publicKeyDeriver Optional public-key derivation function.
     */
    public AwgClientKeypairStore(
        final Context context,
        final Function0 keypairGenerator,
        final Function1 publicKeyDeriver
    ) {
        this.keypairGenerator = keypairGenerator;
        this.publicKeyDeriver = publicKeyDeriver;
        final SharedPreferences sharedPreferences =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.preferences = sharedPreferences;
        this.encryptedKeypairs = new EncryptedRuntimeBundleStore();
    }

    public AwgClientKeypairStore(final Context context) {
        this(context, null, null);
    }

    /**
     * Substitutes null for the generator and deriver flagged in the defaults mask.
     */
    public AwgClientKeypairStore(
        final Context context,
        final Function0 keypairGenerator,
        final Function1 publicKeyDeriver,
        final int defaultsMask,
        final DefaultConstructorMarker marker
    ) {
        // Bit 2 defaults the generator and bit 4 the deriver, each to null. For example, mask 6
        // nulls both and mask 0 keeps both arguments.
        this(
            context,
            (defaultsMask & 2) != 0 ? null : keypairGenerator,
            (defaultsMask & 4) != 0 ? null : publicKeyDeriver
        );
    }

    /**
     * Returns the client public key, generating or repairing the stored keypair
     * when needed.
     *
     * @return Reusable client public key encoded as Base64.
     * @throws IllegalStateException When no keypair can be generated.
     */
    public synchronized String getOrCreatePublicKey() {
        // Runs first so a legacy plaintext key is migrated or scrubbed before any key is used.
        String storedPrivateKey = readEncryptedOrMigrate();
        String storedPublicKey = preferences.getString(KEY_PUBLIC_KEY_BASE64, null);
        // The stored private key is authoritative. The public key is re-derived on each call and
        // rewritten only when the stored copy is missing or differs.
        if (storedPrivateKey != null && !StringsKt.isBlank(storedPrivateKey)) {
            final String derivedPublicKey = derivePublicKey(storedPrivateKey);
            if (derivedPublicKey != null) {
                if (!Intrinsics.areEqual(storedPublicKey, derivedPublicKey)) {
                    persist(storedPrivateKey, derivedPublicKey);
                }
                return derivedPublicKey;
            }
        }
        // Reached when there is no usable private key or derivation failed. The new pair replaces
        // the old one, so the returned public key changes.
        final Pair generatedKeypair = generateKeypair();
        final String privateKey = (String) generatedKeypair.getFirst();
        final String publicKey = (String) generatedKeypair.getSecond();
        // persist only logs when it fails, so the new key is still returned. It may not survive,
        // and a later call can generate a different pair.
        persist(privateKey, publicKey);
        return publicKey;
    }

    /**
     * An injected generator is used as is, with no fallback. Otherwise the KeyPair constructor is
     * tried, then the static Key methods, and IllegalStateException is thrown only when both
     * attempts throw.
     */
    private Pair generateKeypair() {
        if (keypairGenerator != null) {
            return (Pair) keypairGenerator.invoke();
        }
        Object result;
        try {
            result = generateKeypairWithKeyPair();
        } catch (Throwable error) {
            result = new kotlin.Result.Failure(error);
        }
        // Fall back to the static Key API when the KeyPair path failed.
        if (ResultKt.exceptionOrNull(result) != null) {
            try {
                result = generateKeypairWithStaticMethods();
            } catch (Throwable error) {
                result = new kotlin.Result.Failure(error);
            }
        }
        final Throwable error = ResultKt.exceptionOrNull(result);
        if (error != null) {
            throw new IllegalStateException("Failed to generate AWG client keypair", error);
        }
        return (Pair) result;
    }

    private Pair generateKeypairWithKeyPair() throws IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        // Reflection with setAccessible reaches the no-argument KeyPair constructor.
        final Class[] emptyParameterTypes = new Class[0];
        final Constructor defaultConstructor =
            KeyPair.class.getDeclaredConstructor(emptyParameterTypes);
        defaultConstructor.setAccessible(true);
        final Object keyPair = defaultConstructor.newInstance();
        final Object privateKey =
            KeyPair.class.getMethod("getPrivateKey").invoke(keyPair);
        if (privateKey == null) {
            MetricsLogger.log("KeyPair.getPrivateKey() returned null");
            return null;
        }
        final Object publicKey = KeyPair.class.getMethod("getPublicKey").invoke(keyPair);
        if (publicKey == null) {
            MetricsLogger.log("KeyPair.getPublicKey() returned null");
            return null;
        }
        return new Pair(toBase64(privateKey), toBase64(publicKey));
    }

    private Pair generateKeypairWithStaticMethods() throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        final Method generatePrivateKey =
            loadKeyClass().getDeclaredMethod("generatePrivateKey");
        generatePrivateKey.setAccessible(true);
        final Object privateKey = generatePrivateKey.invoke(null);
        if (privateKey == null) {
            MetricsLogger.log("Key.generatePrivateKey() returned null");
            return null;
        }
        final Object publicKey = derivePublicKeyWithStaticMethod(privateKey);
        return new Pair(toBase64(privateKey), toBase64(publicKey));
    }

    /**
     * Returns null when the Base64 cannot be parsed or both derivation paths throw, which leads
     * the caller to generate a new pair.
     */
    private String derivePublicKey(final String encoded) {
        // An injected deriver skips parsing and both reflective paths.
        if (publicKeyDeriver != null) {
            return (String) publicKeyDeriver.invoke(encoded);
        }
        final Object key = keyFromBase64(encoded);
        if (key == null) {
            return null;
        }
        Object publicKey;
        try {
            publicKey = derivePublicKeyWithKeyPair(key);
        } catch (Throwable error) {
            publicKey = new kotlin.Result.Failure(error);
        }
        // Fall back to the static Key API when the KeyPair path failed.
        if (ResultKt.exceptionOrNull(publicKey) != null) {
            try {
                publicKey = toBase64(derivePublicKeyWithStaticMethod(key));
            } catch (Throwable error) {
                publicKey = new kotlin.Result.Failure(error);
            }
        }
        return (String) (publicKey instanceof kotlin.Result.Failure ? null : publicKey);
    }

    private String derivePublicKeyWithKeyPair(final Object key) throws IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Uses the KeyPair(Key) constructor, which takes an existing private key.
        final Class[] parameterTypes = {loadKeyClass()};
        final Constructor keyPairConstructor =
            KeyPair.class.getDeclaredConstructor(parameterTypes);
        keyPairConstructor.setAccessible(true);
        final Object keyPair = keyPairConstructor.newInstance(key);
        final Object publicKey =
            KeyPair.class.getMethod("getPublicKey").invoke(keyPair);
        if (publicKey == null) {
            MetricsLogger.log("KeyPair(private).getPublicKey() returned null");
            return null;
        }
        return toBase64(publicKey);
    }

    private Object derivePublicKeyWithStaticMethod(final Object privateKey) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        final Class[] parameterTypes = {loadKeyClass()};
        final Method generatePublicKey =
            loadKeyClass().getDeclaredMethod("generatePublicKey", parameterTypes);
        generatePublicKey.setAccessible(true);
        final Object publicKey = generatePublicKey.invoke(null, privateKey);
        if (publicKey == null) {
            MetricsLogger.log("Key.generatePublicKey() returned null");
            return null;
        }
        return publicKey;
    }

    /**
     * Any parse or reflection failure becomes null rather than an exception.
     */
    private Object keyFromBase64(final String input) {
        Object key;
        try {
            final Class[] parameterTypes = new Class[1];
            parameterTypes[0] = String.class;
            final Method fromBase64 =
                loadKeyClass().getDeclaredMethod("fromBase64", parameterTypes);
            fromBase64.setAccessible(true);
            key = fromBase64.invoke(null, input);
        } catch (Throwable error) {
            key = new kotlin.Result.Failure(error);
        }
        return key instanceof kotlin.Result.Failure ? null : key;
    }

    private Class<?> loadKeyClass() {
            return Key.class;
    }

    /**
     * Encryption must succeed before anything is written. On failure the preferences stay
     * untouched, so no plaintext private key is ever stored here.
     */
    private void persist(final String privateKey, final String publicKey) {
        final String encrypted = encryptedKeypairs.write(privateKey);
        if (encrypted == null) {
            MetricsLogger.log("Failed to encrypt AWG private key");
            return;
        }
        // The legacy removal, public key and ciphertext go out in one synchronous commit, so they
        // change together.
        final boolean saved = preferences
            .edit()
            .remove(KEY_PRIVATE_KEY_BASE64)
            .putString(KEY_PUBLIC_KEY_BASE64, publicKey)
            .putString(KEY_ENCRYPTED_PRIVATE_KEY_BASE64, encrypted)
            .commit();
        if (!saved) {
            MetricsLogger.log("Failed to persist AWG keypair state");
        }
    }

    /**
     * Returns the decrypted private key, or the migrated legacy key, or null when there is neither
     * or a write fails.
     */
    private String readEncryptedOrMigrate() {
        final String encrypted =
            preferences.getString(KEY_ENCRYPTED_PRIVATE_KEY_BASE64, null);
        final String decrypted = encryptedKeypairs.read(encrypted);
        if (decrypted != null) {
            // A readable ciphertext with a leftover legacy entry is usable only once that entry is
            // removed. If removal fails it returns null, which forces regeneration.
            if (
                preferences.contains(KEY_PRIVATE_KEY_BASE64) &&
                !preferences.edit().remove(KEY_PRIVATE_KEY_BASE64).commit()
            ) {
                MetricsLogger.log("Failed to scrub legacy plaintext AWG private key");
                return null;
            }
            return decrypted;
        }
        // No decryptable ciphertext is available, so the legacy plaintext entry is the fallback.
        final String legacy = preferences.getString(KEY_PRIVATE_KEY_BASE64, null);
        if (legacy == null) {
            return null;
        }
        final String reEncrypted = encryptedKeypairs.write(legacy);
        // The legacy entry is removed even when re-encryption failed. In that case the key is
        // dropped and null is returned.
        final SharedPreferences.Editor editor = preferences
            .edit()
            .remove(KEY_PRIVATE_KEY_BASE64);
        if (reEncrypted != null) {
            editor.putString(KEY_ENCRYPTED_PRIVATE_KEY_BASE64, reEncrypted);
        }
        if (!editor.commit()) {
            MetricsLogger.log("Failed to migrate encrypted AWG private key");
            return null;
        }
        if (reEncrypted == null) {
            return null;
        }
        return legacy;
    }

    private String toBase64(final Object key) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // Calls toBase64 reflectively on the key's runtime class.
        final Object result = key.getClass().getMethod("toBase64").invoke(key);
        return (String) result;
    }
}
