package com.obvoro.client.tunnel.config;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class AwgConfigMapper {
  /**
   * Fails with RuntimeBundleException before reading anything else when the protocol is not
   * exactly "amneziawg" or the awg block is absent.
   */
  public AwgBackendConfig map(ObvoroRuntimeBundle bundle, String serverHost) {
    if (!Intrinsics.areEqual(bundle.getProtocol(), "amneziawg")) {
      throw new RuntimeBundleException("AwgConfigMapper only supports amneziawg bundles", null);
    }
    AwgRuntime awg = bundle.getAwg();
    if (awg == null) {
      throw new RuntimeBundleException("awg runtime block is required for amneziawg", null);
    }
    // Contract validation runs before any key decoding, so contract errors surface ahead of key
    // errors; the rules it applies depend on whether the profile is private.
    ObvoroRuntimeBundleKt.validateAmneziaContract(awg, bundle.isPrivateProfile());
    String privateKeyHex = AwgConfigMapperKt.toHexKey(awg.getPrivateKey(), "awg.private_key");
    String publicKeyHex = AwgConfigMapperKt.toHexKey(awg.getPublicKey(), "awg.public_key");
    String presharedKey = awg.getPresharedKey();
    // The preshared key is optional and converted only when present, while the header protection
    // key is passed to toHexKey unconditionally. Allowed IPs come from resolveAllowedIps rather
    // than straight from routing.
    return new AwgBackendConfig("Obvoro Stable", serverHost, bundle.getServer().getPort(), awg.getAddresses(), awg.getDns(), AwgConfigMapperKt.resolveAllowedIps(bundle, awg), bundle.getRouting(), bundle.getPolicy().getMtu(), bundle.getPolicy().getConnectTimeoutMs(), awg.getPersistentKeepalive(), privateKeyHex, publicKeyHex, presharedKey != null ? AwgConfigMapperKt.toHexKey(presharedKey, "awg.preshared_key") : null, AwgConfigMapperKt.toHexKey(awg.getHeaderProtectionKey(), "awg.header_protection_key"), awg.getRandomTrailers(), awg.getDisableCookies(), awg.getContentPaddingAddition(), awg.getRekeyAfterTime(), awg.getRekeyTimeout(), awg.getRejectAfterTime(), awg.getKeepaliveTimeout(), awg.getMaxHandshakeAttempts(), awg.getH1(), awg.getH2(), awg.getH3(), awg.getH4(), awg.getS1(), awg.getS2(), awg.getS3(), awg.getS4(), awg.getI1(), awg.getI2(), awg.getI3(), awg.getI4(), awg.getI5(), awg.getJc(), awg.getJmin(), awg.getJmax(), bundle.isPrivateProfile());
  }

  public JSONObject outboundSettings(ObvoroRuntimeBundle bundle, String serverHost) throws JSONException {
    // The returned config supplies the endpoint port, MTU and allowed IPs below; calling map here
    // also rejects bundles whose keys do not decode to 32 bytes.
    AwgBackendConfig backend = map(bundle, serverHost);
    AwgRuntime awgRuntime = bundle.getAwg();
    if (awgRuntime == null) {
      throw new IllegalArgumentException("Required value was null.");
    }
    // Keys go into the JSON as the bundle's original strings, not as the converted values held in
    // backend.
    Pair[] pairs = new Pair[] {
      new Pair("private_key", awgRuntime.getPrivateKey()),
      new Pair("public_key", awgRuntime.getPublicKey()),
      new Pair("preshared_key", awgRuntime.getPresharedKey()),
      new Pair("addresses", awgRuntime.getAddresses()),
      new Pair("dns", awgRuntime.getDns()),
      new Pair("header_protection_key", awgRuntime.getHeaderProtectionKey()),
      new Pair("random_trailers", awgRuntime.getRandomTrailers()),
      new Pair("disable_cookies", awgRuntime.getDisableCookies()),
      new Pair("content_padding_addition", awgRuntime.getContentPaddingAddition()),
      new Pair("rekey_after_time", awgRuntime.getRekeyAfterTime()),
      new Pair("rekey_timeout", awgRuntime.getRekeyTimeout()),
      new Pair("reject_after_time", awgRuntime.getRejectAfterTime()),
      new Pair("keepalive_timeout", awgRuntime.getKeepaliveTimeout()),
      new Pair("max_handshake_attempts", awgRuntime.getMaxHandshakeAttempts()),
      new Pair("persistent_keepalive", awgRuntime.getPersistentKeepalive()),
      new Pair("h1", awgRuntime.getH1()),
      new Pair("h2", awgRuntime.getH2()),
      new Pair("h3", awgRuntime.getH3()),
      new Pair("h4", awgRuntime.getH4()),
      new Pair("s1", awgRuntime.getS1()),
      new Pair("s2", awgRuntime.getS2()),
      new Pair("s3", awgRuntime.getS3()),
      new Pair("s4", awgRuntime.getS4()),
      new Pair("i1", awgRuntime.getI1()),
      new Pair("i2", awgRuntime.getI2()),
      new Pair("i3", awgRuntime.getI3()),
      new Pair("i4", awgRuntime.getI4()),
      new Pair("i5", awgRuntime.getI5()),
      new Pair("jc", awgRuntime.getJc()),
      new Pair("jmin", awgRuntime.getJmin()),
      new Pair("jmax", awgRuntime.getJmax())
    };
    LinkedHashMap<Object, Object> linkedHashMap = new LinkedHashMap<>(MapsKt.mapCapacity(31));
    // The bound 31 equals the number of entries in pairs; adding or removing a pair requires
    // changing it here and in the capacity above.
    for (int index = 0; index < 31; index++) {
      Pair pair = pairs[index];
      linkedHashMap.put(pair.getFirst(), pair.getSecond());
    }
    // Null values are left out; lists become JSON arrays.
    JSONObject awgObject = new JSONObject();
    for (Map.Entry<Object, Object> entry : linkedHashMap.entrySet()) {
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      if (value != null) {
        if (value instanceof List) {
          value = new JSONArray((Collection) value);
        }
        awgObject.put(key, value);
      }
    }
    JSONObject settings = new JSONObject().put("awg", awgObject).put("endpoint", AwgConfigMapperKt.asWireGuardEndpointHost(serverHost) + ":" + backend.getEndpointPort()).put("mtu", backend.getMtu()).put("allowed_ips", new JSONArray(backend.getAllowedIps()));
    return settings;
  }
}
