/*
 * Resolves the intent action used to connect from the shade. connectFromShadeAction returns a
 * value that a lazy initializer computes once on first use. resolveConnectFromShadeAction reads
 * ObvoroVpnService's static ACTION_CONNECT_FROM_SHADE field by reflection. It falls back to the
 * fixed action string when the field is missing, holds no String, or cannot be read.
 */
package com.obvoro.client.tunnel;

import kotlin.Lazy;
import kotlin.LazyKt;

import unnamed.InitializerFunction;

public final class TunnelShadeDirectConnectIntents {
   private static final String FALLBACK_ACTION_CONNECT_FROM_SHADE = "com.obvoro.client.tunnel.action.CONNECT_FROM_SHADE";
   public static final TunnelShadeDirectConnectIntents INSTANCE = new TunnelShadeDirectConnectIntents();
   /**
    * Holds the lazily computed action; its value is fixed after the first read.
    */
   private static final Lazy lazyResolvedAction;

   static {
      InitializerFunction initializer = new InitializerFunction(16);
      lazyResolvedAction = LazyKt.lazy(initializer);
   }

   private TunnelShadeDirectConnectIntents() {
   }

   private final String getResolvedAction() {
      return (String) lazyResolvedAction.getValue();
   }

   /**
    * Prefers the service's own constant, looked up reflectively, over the fallback. Bypasses the
    * cache and repeats the lookup on every call.
    */
   public static String resolveConnectFromShadeAction() {
      Object resolved;
      try {
         // get(null) reads a static field; a missing or non-static field throws and ends up in the
         // catch.
         Object declared = ObvoroVpnService.class.getDeclaredField("ACTION_CONNECT_FROM_SHADE").get(null);
         if (declared instanceof String) {
            resolved = (String)declared;
         } else {
            resolved = null;
         }
      } catch (Throwable e) {
         resolved = new kotlin.Result.Failure(e);
      }

      if (resolved instanceof kotlin.Result.Failure) {
         resolved = null;
      }

      String action = (String)resolved;
      // Example: when the field exists and holds a String, that value wins; when it holds null,
      // the fallback constant is returned.
      return action == null ? FALLBACK_ACTION_CONNECT_FROM_SHADE : action;
   }

   public final String connectFromShadeAction() {
      return this.getResolvedAction();
   }
}
