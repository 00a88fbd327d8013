package com.obvoro.client.tunnel;

import kotlin.Lazy;

import unnamed.InitializerFunction;
import unnamed.SynchronizedLazy;

public final class TunnelShadeDirectConnectIntents {
   private static final String FALLBACK_ACTION_CONNECT_FROM_SHADE = "com.obvoro.client.tunnel.action.CONNECT_FROM_SHADE";
   public static final TunnelShadeDirectConnectIntents INSTANCE = new TunnelShadeDirectConnectIntents();
   /**
    * Resolved on first use and cached, with a lock guarding the first computation.
    */
   private static final Lazy resolvedAction$delegate;

   static {
      InitializerFunction initializer = new InitializerFunction(16);
      resolvedAction$delegate = new SynchronizedLazy(initializer);
   }

   private TunnelShadeDirectConnectIntents() {
   }

   /**
    * Bypasses the cache and repeats the reflective lookup on every call.
    */
   public static String resolveConnectFromShadeAction() {
      return resolvedAction_delegate$lambda$1();
   }

   private final String getResolvedAction() {
      return (String)((SynchronizedLazy)resolvedAction$delegate).getValue();
   }

   // Prefers the service's own constant, looked up reflectively, over the fallback.
   private static final String resolvedAction_delegate$lambda$1() {
      Object resolved;
      try {
         // A missing field, a non-String value or any thrown error falls back to the fixed action
         // string.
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
      return action == null ? FALLBACK_ACTION_CONNECT_FROM_SHADE : action;
   }

   public final String connectFromShadeAction() {
      return this.getResolvedAction();
   }
}
