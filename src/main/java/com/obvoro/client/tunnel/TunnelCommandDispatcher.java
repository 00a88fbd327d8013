/*
 * Hands tunnel commands to a TunnelCommandPoster, either fire-and-forget or with a bounded wait.
 * dispatch posts a wrapped task and only logs a metric if the post is rejected; runWrappedTask
 * logs failures and swallows everything but Errors. dispatchAndAwait runs the task inline when the
 * caller is already on the dispatcher thread. Otherwise it posts an AwaitedTaskLambda that carries
 * the task, a failure slot and a one-count latch. runAwaitedTaskAndSignal fills that slot and
 * releases the latch, and the caller then rethrows any recorded failure.
 */
package com.obvoro.client.tunnel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.AwaitedTaskLambda;
import unnamed.MetricsLogger;
import unnamed.WrappedTaskLambda;

public final class TunnelCommandDispatcher {
   private static final String TAG = "TunnelCommandDispatcher";
   private final TunnelCommandPoster poster;
   /**
    * Optional check for whether the current thread is the dispatcher's; when it is null,
    * dispatchAndAwait always posts and waits.
    */
   private final Function0 isOnDispatcherThread;

   public TunnelCommandDispatcher(TunnelCommandPoster poster, Function0 isOnDispatcherThread) {
      this.poster = poster;
      this.isOnDispatcherThread = isOnDispatcherThread;
   }

   public TunnelCommandDispatcher(TunnelCommandPoster poster, Function0 isOnDispatcherThread, int defaultsMask, DefaultConstructorMarker marker) {
      // A set 2 bit in the mask means the caller omitted the second argument, which then defaults
      // to null.
      this(poster, (defaultsMask & 2) != 0 ? null : isOnDispatcherThread);
   }

   // Runs the task on the dispatcher thread, records its failure and releases the waiting caller.
   public static final Unit runAwaitedTaskAndSignal(TunnelCommandDispatcher dispatcher, Function0 task, AtomicReference failure, CountDownLatch latch) {
      try {
         dispatcher.runAwaitedTask(task);
      } catch (Throwable e) {
         failure.set(e);
      } finally {
         // Counting down in finally releases the waiter even when the task throws, so the waiter
         // reads the failure instead of running into its timeout.
         latch.countDown();
      }

      return Unit.INSTANCE;
   }

   private final void runAwaitedTask(Function0 task) {
      try {
         task.invoke();
      } catch (Throwable e) {
         Log.e("TunnelCommandDispatcher", "Tunnel command failed", e);
         // Rethrowing after logging lets the awaiting path carry the failure back to its caller.
         throw e;
      }
   }

   private final Function0 wrapTask(Function0 task) {
      return new WrappedTaskLambda(6, task);
   }

   // Logs task failures; only errors are propagated.
   public static final Unit runWrappedTask(Function0 task) {
      try {
         task.invoke();
      } catch (Throwable e) {
         Log.e("TunnelCommandDispatcher", "Tunnel command failed", e);
         if (e instanceof Error) {
            throw e;
         }
      }

      return Unit.INSTANCE;
   }

   /**
    * A rejected post is reported through MetricsLogger.log and is not returned to the caller.
    */
   public final void dispatch(Function0 task) {
      if (!this.poster.post(this.wrapTask(task))) {
         MetricsLogger.log("Tunnel command dispatch failed");
      }

   }

   public final boolean dispatchAndAwait(long timeoutMs, Function0 task) {
      Function0 onDispatcherThread = this.isOnDispatcherThread;
      // Running inline avoids queuing work behind the current thread and then blocking on a latch
      // that only that thread could release.
      if (onDispatcherThread != null && (Boolean)onDispatcherThread.invoke()) {
         // Failures here propagate straight to the caller, unlike the posted path, where they
         // travel through failureRef.
         this.runAwaitedTask(task);
         return true;
      } else {
         CountDownLatch latch = new CountDownLatch(1);
         AtomicReference failureRef = new AtomicReference();
         if (this.poster.post(new AwaitedTaskLambda(this, task, failureRef, latch, 2))) {
            boolean completed;
            try {
               // Example: with timeoutMs 500 and a task still running after 500 ms, await returns
               // false and the method reports false, though the task may still finish later.
               completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
               // The interrupt flag is restored so callers can still observe it, and the wait is
               // then treated as not completed.
               Thread.currentThread().interrupt();
               completed = false;
            }

            if (!completed) {
               return false;
            }

            Throwable failure = (Throwable)failureRef.get();
            if (failure != null) {
               // The task's own throwable, checked or unchecked, is rethrown on the caller's
               // thread; sneakyThrow never returns normally, so the throw keyword only ends this
               // path.
               throw sneakyThrow(failure);
            }

            return true;
         }

         // A post the poster rejects is logged and reported as not completed, and the task is not
         // run.
         MetricsLogger.log("Tunnel command dispatch failed");
         return false;
      }
   }

   // Rethrows the task's failure without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
