/*
 * Checks whether the geo rule set files listed in a manifest are present in a directory with
 * matching SHA-256 digests. allRuleSetsReady resolves each listed file name against the directory
 * and hashes the file with sha256Hex. It collects every entry whose file is missing or does not
 * match, and logs them when there are any. The public static methods forward to private helpers,
 * and geoRuleSetFilesVerifier wraps a directory in a TunnelRuntimeHook.
 */
package com.obvoro.client.tunnel.config;

import kotlin.jdk7.AutoCloseableKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

import com.obvoro.client.tunnel.TunnelLogger;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.HexByteFormatter;
import unnamed.TunnelRuntimeHook;

public final class GeoRuleSetFilesKt {
  // Entry points used by HexByteFormatter and TunnelRuntimeHook.
  public static CharSequence sha256ByteToHex(byte b) {
    return formatSha256Byte(b);
  }

  public static CharSequence ruleSetFileName(ObvoroGeoRuleSetFile obvoroGeoRuleSetFile) {
    return fileNameOf(obvoroGeoRuleSetFile);
  }

  public static boolean ruleSetsReady(File file, ObvoroGeoRuleSets obvoroGeoRuleSets) {
    return allRuleSetsReady(file, obvoroGeoRuleSets);
  }

  private static final CharSequence formatSha256Byte(byte b) {
    return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
  }

  private static final CharSequence fileNameOf(ObvoroGeoRuleSetFile obvoroGeoRuleSetFile) {
    return obvoroGeoRuleSetFile.getFileName();
  }

  private static final boolean allRuleSetsReady(File file, ObvoroGeoRuleSets obvoroGeoRuleSets) {
    Iterable files = obvoroGeoRuleSets.getFiles();
    ArrayList missing = new ArrayList();
    for (Object obj : files) {
      ObvoroGeoRuleSetFile obvoroGeoRuleSetFile = (ObvoroGeoRuleSetFile) obj;
      File ruleSetFile = new File(file, obvoroGeoRuleSetFile.getFileName());
      // The isFile test runs first, so absent files are never hashed; the digest string must equal
      // the stored sha256 exactly, including letter case.
      if (!ruleSetFile.isFile() || !Intrinsics.areEqual(sha256Hex(ruleSetFile), obvoroGeoRuleSetFile.getSha256())) {
        missing.add(obj);
      }
    }
    // Readiness is all-or-nothing: one bad file makes the method return false, and an empty file
    // list returns true.
    if (!missing.isEmpty()) {
      TunnelLogger.INSTANCE.i("GeoRuleSetFiles", "geo rule sets not ready missing=" + CollectionsKt.joinToString(missing, ",", "", "", -1, "...", (Function1) new HexByteFormatter(23)) + "; inline smart rules only");
    }
    return missing.isEmpty();
  }

  public static final Function1 geoRuleSetFilesVerifier(File file) {
    return new TunnelRuntimeHook(3, file);
  }

  /**
   * Streams the file through the digest in 64 KiB chunks, so memory use does not grow with file
   * size.
   */
  private static final String sha256Hex(File file) {
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      FileInputStream fileInputStream = new FileInputStream(file);
      try {
        byte[] buffer = new byte[65536];
        while (true) {
          int read = fileInputStream.read(buffer);
          if (read < 0) {
            break;
          }
          messageDigest.update(buffer, 0, read);
        }
      } catch (Throwable e) {
        // Closes the stream while keeping the original failure, which is then rethrown.
        AutoCloseableKt.closeFinally(fileInputStream, e);
        throw e;
      }
      fileInputStream.close();
      byte[] digest = messageDigest.digest();
      return ArraysKt.joinToString(digest, "", "", "", -1, "...", (Function1) new HexByteFormatter(24));
    } catch (Throwable thrown) {
      // Any failure, including an IOException or a missing SHA-256 provider, leaves unchecked. A
      // read error therefore propagates out of allRuleSetsReady instead of marking the file as
      // missing.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so checked exceptions pass through unchanged; the RuntimeException
    // return type lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
