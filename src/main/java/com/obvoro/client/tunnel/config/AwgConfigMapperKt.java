/*
 * Helpers for the AWG mapper: a strict base64 decoder that accepts both the standard and URL-safe
 * alphabets, a key converter that requires exactly 32 decoded bytes, allowed-IP selection,
 * endpoint host bracketing and small text formatters. toHexKey runs through decodeBase64Key and
 * decodeBase64Char and wraps any decode error in RuntimeBundleException that names the field.
 */
package com.obvoro.client.tunnel.config;

import kotlin.jvm.functions.Function1;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import unnamed.HexByteFormatter;

public final class AwgConfigMapperKt {
  /**
   * Formats the byte as two lowercase hex digits; negative bytes print as their unsigned value, so
   * -1 gives "ff".
   */
  public static CharSequence keyByteToHex(byte b) {
    return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
  }

  /**
   * Blank or whitespace-only values add nothing; otherwise one key=value line is written with the
   * value trimmed, e.g. ("jc", " 4 ") appends "jc=4\n".
   */
  static final void appendOptionalInstruction(StringBuilder sb, String key, String value) {
    String trimmed = StringsKt.trim(value).toString();
    if (trimmed.length() == 0) {
      return;
    }
    sb.append(key + "=" + trimmed);
    sb.append('\n');
  }

  /**
   * Leaves hostnames and IPv4 addresses unchanged and wraps any host containing a colon in
   * brackets, unless it already starts with '[' and ends with ']', so brackets are never doubled.
   */
  static final String asWireGuardEndpointHost(String host) {
    String trimmed = StringsKt.trim(host).toString();
    return (!StringsKt.contains(trimmed, ':', false) || (StringsKt.startsWith(trimmed, '[', false) && StringsKt.endsWith(trimmed, ']', false))) ? trimmed : "[" + trimmed + "]";
  }

  /**
   * Maps a base64 character to its 6-bit value by offset arithmetic.
   */
  private static final int decodeBase64Char(char c) {
    if ('A' <= c && c <= 'Z') {
      return c - 'A';
    }
    if ('a' <= c && c <= 'z') {
      // 'a' is 97 and 'G' is 71, so 'a' maps to 26 and 'z' to 51.
      return c - 'G';
    }
    if ('0' <= c && c <= '9') {
      // '0' is 48, so adding 4 maps the digits to 52 through 61.
      return c + 4;
    }
    // '+' and '-' both give 62 and '/' and '_' both give 63, so standard and URL-safe input decode
    // alike; any other character is rejected.
    if (c != '+' && c != '-') {
      if (c != '/' && c != '_') {
        throw new IllegalArgumentException("Invalid base64 character");
      }
      return 63;
    }
    return 62;
  }

  /**
   * Whitespace anywhere is dropped first, and everything from the first '=' onward is treated as
   * padding that must consist only of '='.
   */
  private static final byte[] decodeBase64Key(String key) {
    StringBuilder sb = new StringBuilder();
    int padding = 0;
    for (int index = 0; index < key.length(); index++) {
      char c = key.charAt(index);
      if (!CharsKt.isWhitespace(c)) {
        sb.append(c);
      }
    }
    String cleaned = sb.toString();
    int paddingStart = StringsKt.indexOf(cleaned, '=', 0, false);
    String body = cleaned;
    if (paddingStart >= 0) {
      body = cleaned.substring(0, paddingStart);
    }
    if (paddingStart >= 0) {
      padding = cleaned.length() - paddingStart;
    }
    // A body whose length leaves remainder 1 when divided by 4 cannot encode whole bytes, and more
    // than two '=' is never valid.
    if (body.length() == 0 || body.length() % 4 == 1 || padding > 2) {
      throw new IllegalArgumentException("Invalid base64 key");
    }
    if (paddingStart >= 0) {
      String paddingText = cleaned.substring(paddingStart);
      for (int index = 0; index < paddingText.length(); index++) {
        if (paddingText.charAt(index) != '=') {
          throw new IllegalArgumentException("Invalid base64 padding");
        }
      }
    }
    // Explicit padding must bring the length to a multiple of four; a 43-character body, for
    // example, allows exactly one '='.
    if (padding > 0 && (body.length() + padding) % 4 != 0) {
      throw new IllegalArgumentException("Invalid base64 padding length");
    }
    if (padding <= 0) {
      // Missing padding is restored: a 42-character body gets two '=' and a 43-character body gets
      // one.
      padding = (4 - (body.length() % 4)) % 4;
    }
    if (padding < 0) {
      throw new IllegalArgumentException("Count 'n' must be non-negative, but was " + padding + ".");
    }
    String fill;
    if (padding != 0) {
      fill = "=";
      if (padding != 1) {
        char[] chars = new char[padding];
        for (int index = 0; index < padding; index++) {
          chars[index] = '=';
        }
        fill = new String(chars);
      }
    } else {
      fill = "";
    }
    String padded = body.concat(fill);
    // Each 4-character block yields up to 3 bytes.
    ArrayList arrayList = new ArrayList((padded.length() / 4) * 3);
    for (int offset = 0; offset < padded.length(); offset += 4) {
      char first = padded.charAt(offset);
      char second = padded.charAt(offset + 1);
      char third = padded.charAt(offset + 2);
      char fourth = padded.charAt(offset + 3);
      // Number of '=' characters in the last two positions of the block.
      List tail = CollectionsKt.listOf(third, fourth);
      int paddingCount = 0;
      if (!tail.isEmpty()) {
        Iterator iterator = tail.iterator();
        while (iterator.hasNext()) {
          if (((Character) iterator.next()).charValue() == '=' && ++paddingCount < 0) {
            throw new ArithmeticException("Count overflow has happened.");
          }
        }
      }
      // '=' may appear only as the last character or as the last two, never in the first two
      // positions and never before a fourth character that is not '='.
      if (first == '=' || second == '=' || (third == '=' && fourth != '=')) {
        throw new IllegalArgumentException("Invalid base64 block");
      }
      int firstValue = decodeBase64Char(first);
      int secondValue = decodeBase64Char(second);
      int thirdValue = third == '=' ? 0 : decodeBase64Char(third);
      int fourthValue = fourth == '=' ? 0 : decodeBase64Char(fourth);
      // With two '=' only 8 bits are used, so the low 4 bits of the second character must be zero;
      // with one '=' the low 2 bits of the third must be zero. Non-canonical encodings are
      // rejected this way.
      if (third == '=' && fourth == '=' && (secondValue & 15) != 0) {
        throw new IllegalArgumentException("Invalid base64 tail bits");
      }
      if (third != '=' && fourth == '=' && (thirdValue & 3) != 0) {
        throw new IllegalArgumentException("Invalid base64 tail bits");
      }
      // Packs four 6-bit values into 24 bits. The top byte is always written; the middle byte is
      // written only when fewer than two '=' end the block, and the low byte only when none do.
      int bits = (firstValue << 18) | (secondValue << 12) | (thirdValue << 6) | fourthValue;
      arrayList.add(Byte.valueOf((byte) (bits >>> 16)));
      if (paddingCount < 2) {
        arrayList.add(Byte.valueOf((byte) (bits >>> 8)));
      }
      if (paddingCount < 1) {
        arrayList.add(Byte.valueOf((byte) bits));
      }
    }
    return CollectionsKt.toByteArray(arrayList);
  }

  /**
   * Routing's allowed IPs win when non-empty and are returned as given; otherwise full-tunnel
   * routes are chosen.
   */
  static final List<String> resolveAllowedIps(ObvoroRuntimeBundle obvoroRuntimeBundle, AwgRuntime awgRuntime) {
    boolean hasIpv6Address = false;
    if (!obvoroRuntimeBundle.getRouting().getAllowedIps().isEmpty()) {
      return obvoroRuntimeBundle.getRouting().getAllowedIps();
    }
    List<String> addresses = awgRuntime.getAddresses();
    if (addresses == null || !addresses.isEmpty()) {
      Iterator<String> it = addresses.iterator();
      while (it.hasNext()) {
        // Any address containing ':' counts as IPv6.
        if (StringsKt.contains((String) it.next(), ':', false)) {
          hasIpv6Address = true;
          break;
        }
      }
    }
    return (obvoroRuntimeBundle.getRouting().getIpv6() || hasIpv6Address) ? CollectionsKt.listOf("0.0.0.0/0", "::/0") : CollectionsKt.listOf("0.0.0.0/0");
  }

  /**
   * Whitespace and padding are tolerated as in decodeBase64Key, but the decoded length must be
   * exactly 32. A 44-character key ending in one '=' has a 43-character body carrying 258 bits and
   * passes; any other length fails.
   */
  public static final String toHexKey(String key, String field) {
    byte[] decoded;
    try {
      decoded = decodeBase64Key(key);
    } catch (IllegalArgumentException e) {
      // Decode errors keep the IllegalArgumentException as the cause and name the field in the
      // message.
      throw new RuntimeBundleException(field + " must be a 32-byte base64 key", e);
    }
    if (decoded.length != 32) {
      throw new RuntimeBundleException(field + " must decode to 32 bytes for amneziawg", null);
    }
    // The 32 bytes are joined with no separator, prefix, suffix or limit, each rendered by the
    // HexByteFormatter instance.
    return ArraysKt.joinToString(decoded, "", "", "", -1, "...", (Function1) new HexByteFormatter(16));
  }

  /**
   * Accepts exactly two values with min not above max: [5, 5] gives "5" and [3, 9] gives "3-9".
   * Any other shape throws RuntimeBundleException.
   */
  static final String toUapiRange(List<Long> list) {
    if (list.size() != 2 || ((Number) CollectionsKt.first(list)).longValue() > ((Number) CollectionsKt.last(list)).longValue()) {
      throw new RuntimeBundleException("Amnezia range must contain [min, max]", null);
    }
    if (((Number) CollectionsKt.first(list)).longValue() == ((Number) CollectionsKt.last(list)).longValue()) {
      return String.valueOf(((Number) CollectionsKt.first(list)).longValue());
    }
    return CollectionsKt.first(list) + "-" + CollectionsKt.last(list);
  }
}
