/*
 * Holds a map from key ids to pin strings, parsed once from embedded JSON when the class loads.
 * The installed map never changes; trusted starts as that same map, can be replaced with
 * setTrusted and is reset with restoreInstalled.
 */
package com.obvoro.client.tunnel;

import kotlin.sequences.SequencesKt;
import kotlin.sequences.ConstrainedOnceSequence;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;


public final class RuntimeSigningPins {
    private static final Map<String, String> installed;
    public static final RuntimeSigningPins INSTANCE = new RuntimeSigningPins();
    /**
     * Volatile so a map set on one thread is seen by readers on others; setTrusted stores the
     * given map itself, not a copy.
     */
    private static volatile Map<String, String> trusted;

    static {
        try {
            JSONObject json = new JSONObject(
                    "{\"nl-runtime-2026-10\":\"d_JXGqqS0Rzy_2rV6PoUpykab-_WpShQEpF9B0Fgyqs\"}");
            Iterator<String> keys = json.keys();
            Iterator iterator = ((ConstrainedOnceSequence) SequencesKt.asSequence(keys)).iterator();
            // LinkedHashMap keeps the keys in JSON order.
            Map linkedHashMap = new LinkedHashMap();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                linkedHashMap.put(next, json.getString((String) next));
            }
            installed = linkedHashMap;
            trusted = linkedHashMap;
        } catch (Throwable thrown) {
            // A parse failure is rethrown unchecked, so loading the class fails instead of leaving
            // the maps null.
            throw sneakyThrow(thrown);
        }
    }

    private RuntimeSigningPins() {}

    public final Map<String, String> getTrusted() {
        return trusted;
    }

    public final void restoreInstalled() {
        trusted = installed;
    }

    public final void setTrusted(Map<String, String> map) {
        trusted = map;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
