/*
 * Holds two process-wide single-thread executors, one for DNS health work and one for
 * connected-proof work, both created when the class first loads. It also offers helpers that build
 * named daemon threads for each kind of work.
 */
package com.obvoro.client.tunnel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.NamedThreadFactory;

public final class TunnelCoordinatorKt {
   private static final ExecutorService connectedProofExecutor;
   static final ExecutorService dnsHealthExecutor;

   static {
      dnsHealthExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
      connectedProofExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
   }

   public static final ExecutorService getConnectedProofExecutor() {
      return connectedProofExecutor;
   }

   public static final Thread newConnectedProofThread(Runnable runnable) {
      Thread thread = new Thread(runnable, "ObvoroConnectedProof");
      // Daemon threads do not keep the process alive once only they remain.
      thread.setDaemon(true);
      return thread;
   }

   public static final Thread newDnsHealthThread(Runnable runnable) {
      Thread thread = new Thread(runnable, "ObvoroDnsHealth");
      thread.setDaemon(true);
      return thread;
   }
}
