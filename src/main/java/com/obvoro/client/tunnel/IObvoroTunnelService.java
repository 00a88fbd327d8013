/*
 * Binder IPC contract for a tunnel service: a caller-side Proxy turns each method into a Parcel
 * transaction, and the service-side Stub decodes it and calls the real implementation. Each call
 * writes the interface token and then the arguments in a fixed order. onTransact reads them back
 * in that same order, runs the method, and writes a no-exception marker followed by any result,
 * which the Proxy reads in the same order. Both sides share the TRANSACTION_ codes, and
 * asInterface decides whether a caller gets the in-process object or a Proxy. Bundles cross as a
 * presence flag plus contents via _Parcel, so a null Bundle survives the trip.
 */
package com.obvoro.client.tunnel;

public interface IObvoroTunnelService extends android.os.IInterface
{
  String DESCRIPTOR = "com.obvoro.client.tunnel.IObvoroTunnelService";
  /** Default implementation for IObvoroTunnelService. */
  public static class Default implements IObvoroTunnelService
  {
    @Override public void setClientCallback(IObvoroTunnelEvents callback) {
    }
    @Override public void connect(String viewportPreference) {
    }
    @Override public void disconnect() {
    }
    @Override public void forgetResumableRuntimeProfile() {
    }
    @Override public void reconnect() {
    }
    @Override public android.os.Bundle getSnapshot() {
      return null;
    }
    @Override public String exportDiagnostics() {
      return null;
    }
    @Override public void setKillSwitchEnabled(boolean enabled) {
    }
    @Override public void pause(long durationMs, String triggerSource, String idempotencyKey) {
    }
    @Override public void resume() {
    }
    @Override public boolean releaseFailedInitialAttempt(String releaseToken) {
      return false;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IObvoroTunnelService
  {
    /** Construct the stub and attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface can find
      // it when caller and service share a process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.obvoro.client.tunnel.IObvoroTunnelService interface,
     * generating a proxy if needed.
     */
    public static IObvoroTunnelService asInterface(android.os.IBinder obj)
    {
      // A null binder gives null rather than a Proxy around nothing.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // In-process case: the Stub itself is returned, so calls run as direct method calls with no
      // parceling.
      if (((iin!=null)&&(iin instanceof IObvoroTunnelService))) {
        return ((IObvoroTunnelService)iin);
      }
      // Cross-process case: every call on the returned Proxy becomes a transact on obj.
      return new Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      // Only user call codes are token-checked. enforceInterface compares the token written by
      // writeInterfaceToken with DESCRIPTOR and throws on a mismatch before any argument is read.
      // System codes such as INTERFACE_TRANSACTION carry no token.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      // Answers a descriptor query with DESCRIPTOR itself.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(descriptor);
        return true;
      }
      switch (code)
      {
        case TRANSACTION_connect:
        {
          String viewportPreference;
          // Arguments are read in exactly the order the Proxy writes them; reordering either side
          // shifts every later read.
          viewportPreference = data.readString();
          this.connect(viewportPreference);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_disconnect:
        {
          this.disconnect();
          reply.writeNoException();
          break;
        }
        case TRANSACTION_forgetResumableRuntimeProfile:
        {
          this.forgetResumableRuntimeProfile();
          reply.writeNoException();
          break;
        }
        case TRANSACTION_reconnect:
        {
          this.reconnect();
          reply.writeNoException();
          break;
        }
        case TRANSACTION_getSnapshot:
        {
          android.os.Bundle snapshot = this.getSnapshot();
          reply.writeNoException();
          // The no-exception marker goes first because the Proxy calls readException before it
          // reads the result. A null snapshot is written as a single 0 flag.
          _Parcel.writeBundle(reply, snapshot);
          break;
        }
        case TRANSACTION_exportDiagnostics:
        {
          String diagnostics = this.exportDiagnostics();
          reply.writeNoException();
          reply.writeString(diagnostics);
          break;
        }
        case TRANSACTION_setKillSwitchEnabled:
        {
          boolean enabled;
          // Booleans travel as an int; any nonzero value is read as true, and the Proxy sends 1 or
          // 0.
          enabled = (0!=data.readInt());
          this.setKillSwitchEnabled(enabled);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_setClientCallback:
        {
          IObvoroTunnelEvents callback;
          // A null binder becomes a null callback; otherwise asInterface yields the local object
          // or a Proxy for it.
          callback = IObvoroTunnelEvents.Stub.asInterface(data.readStrongBinder());
          this.setClientCallback(callback);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_pause:
        {
          long durationMs;
          // The field order long, string, string must match the writes in Proxy.pause.
          durationMs = data.readLong();
          String triggerSource;
          triggerSource = data.readString();
          String idempotencyKey;
          idempotencyKey = data.readString();
          this.pause(durationMs, triggerSource, idempotencyKey);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_resume:
        {
          this.resume();
          reply.writeNoException();
          break;
        }
        case TRANSACTION_releaseFailedInitialAttempt:
        {
          String releaseToken;
          releaseToken = data.readString();
          boolean released = this.releaseFailedInitialAttempt(releaseToken);
          reply.writeNoException();
          reply.writeInt(((released)?(1):(0)));
          break;
        }
        default:
        {
          // Codes not listed here go to Binder's own handling, and its return value says whether
          // the code was recognised.
          return super.onTransact(code, data, reply, flags);
        }
      }
      // Reaching here means the call was handled and the reply is complete.
      return true;
    }
    public static class Proxy implements IObvoroTunnelService
    {
      /**
       * Binder of the remote service; every method sends its transaction through it.
       */
      private android.os.IBinder mRemote;
      public Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void setClientCallback(IObvoroTunnelEvents callback) {
        // Both parcels come from Parcel's pool, and the finally block recycles them whether
        // transact succeeds or throws. readException rethrows any exception the service wrote in
        // place of the no-exception marker.
        try {
          android.os.Parcel _data = android.os.Parcel.obtain();
          android.os.Parcel _reply = android.os.Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // Sends the callback's binder so the service gets a handle it can call back through; a
            // null callback is written as a null binder.
            _data.writeStrongInterface(callback);
            mRemote.transact(Stub.TRANSACTION_setClientCallback, _data, _reply, 0);
            _reply.readException();
          }
          finally {
            _reply.recycle();
            _data.recycle();
          }
        }
        catch (Throwable error) {
          // Errors such as RemoteException from transact leave this method unwrapped, even though
          // it declares no checked exception.
          throw sneakyThrow(error);
        }
      }
      @Override public void connect(String viewportPreference) {
        try {
          android.os.Parcel _data = android.os.Parcel.obtain();
          android.os.Parcel _reply = android.os.Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(viewportPreference);
            mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
            _reply.readException();
          }
          finally {
            _reply.recycle();
            _data.recycle();
          }
        }
        catch (Throwable error) {
          throw sneakyThrow(error);
        }
      }
      @Override public void disconnect() {
        try {
          android.os.Parcel _data = android.os.Parcel.obtain();
          android.os.Parcel _reply = android.os.Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
            _reply.readException();
          }
          finally {
            _reply.recycle();
            _data.recycle();
          }
        }
        catch (Throwable error) {
          throw sneakyThrow(error);
        }
      }
      @Override public void forgetResumableRuntimeProfile() {
        try {
          android.os.Parcel _data = android.os.Parcel.obtain();
          android.os.Parcel _reply = android.os.Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_forgetResumableRuntimeProfile, _data, _reply, 0);
            _reply.readException();
          }
          finally {
            _reply.recycle();
            _data.recycle();
          }
        }
        catch (Throwable error) {
          throw sneakyThrow(error);
        }
      }
      @Override public void reconnect() {
        try {
          android.os.Parcel _data = android.os.Parcel.obtain();
          android.os.Parcel _reply = android.os.Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_reconnect, _data, _reply, 0);
            _reply.readException();
          }
          finally {
            _reply.recycle();
            _data.recycle();
          }
        }
        catch (Throwable error) {
          throw sneakyThrow(error);
        }
      }
      @Override public android.os.Bundle getSnapshot() {
        try {
          android.os.Parcel _data = android.os.Parcel.obtain();
          android.os.Parcel _reply = android.os.Parcel.obtain();
          android.os.Bundle _result;
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_getSnapshot, _data, _reply, 0);
            _reply.readException();
            // readBundle reads the presence flag first and returns null when it is 0.
            _result = (android.os.Bundle) _Parcel.readBundle(_reply);
          }
          finally {
            _reply.recycle();
            _data.recycle();
          }
          return _result;
        }
        catch (Throwable error) {
          throw sneakyThrow(error);
        }
      }
      @Override public String exportDiagnostics() {
        try {
          android.os.Parcel _data = android.os.Parcel.obtain();
          android.os.Parcel _reply = android.os.Parcel.obtain();
          String _result;
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_exportDiagnostics, _data, _reply, 0);
            _reply.readException();
            // A null diagnostics string written by the Stub comes back as null here.
            _result = _reply.readString();
          }
          finally {
            _reply.recycle();
            _data.recycle();
          }
          return _result;
        }
        catch (Throwable error) {
          throw sneakyThrow(error);
        }
      }
      @Override public void setKillSwitchEnabled(boolean enabled) {
        try {
          android.os.Parcel _data = android.os.Parcel.obtain();
          android.os.Parcel _reply = android.os.Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // Encoded as 1 or 0 to match the Stub's nonzero test.
            _data.writeInt(((enabled)?(1):(0)));
            mRemote.transact(Stub.TRANSACTION_setKillSwitchEnabled, _data, _reply, 0);
            _reply.readException();
          }
          finally {
            _reply.recycle();
            _data.recycle();
          }
        }
        catch (Throwable error) {
          throw sneakyThrow(error);
        }
      }
      /**
       * Unlike most methods here, this one declares RemoteException and lets it propagate directly
       * instead of going through sneakyThrow.
       */
      @Override public void pause(long durationMs, String triggerSource, String idempotencyKey) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(durationMs);
          _data.writeString(triggerSource);
          _data.writeString(idempotencyKey);
          mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void resume() {
        try {
          android.os.Parcel _data = android.os.Parcel.obtain();
          android.os.Parcel _reply = android.os.Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            mRemote.transact(Stub.TRANSACTION_resume, _data, _reply, 0);
            _reply.readException();
          }
          finally {
            _reply.recycle();
            _data.recycle();
          }
        }
        catch (Throwable error) {
          throw sneakyThrow(error);
        }
      }
      @Override public boolean releaseFailedInitialAttempt(String releaseToken) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(releaseToken);
          mRemote.transact(Stub.TRANSACTION_releaseFailedInitialAttempt, _data, _reply, 0);
          _reply.readException();
          // Any nonzero int means the service reported true.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /** Rethrows a checked exception from methods that do not declare it. */
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
      }
    }
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION and must be identical in Proxy and Stub. They
     * follow this numbering, not declaration order (setClientCallback is +7). A peer built with
     * other numbers would dispatch calls to the wrong method.
     */
    static final int TRANSACTION_connect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_disconnect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_forgetResumableRuntimeProfile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_reconnect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getSnapshot = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_exportDiagnostics = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_setKillSwitchEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_setClientCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_pause = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_resume = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_releaseFailedInitialAttempt = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
  }
  /**
   * Nullable Parcelable encoding: an int 1 followed by the object's own fields, or a lone 0 for
   * null.
   */
  static class _Parcel {
    static private <T> T readTypedObject(
        android.os.Parcel parcel,
        android.os.Parcelable.Creator<T> c) {
      // A nonzero flag means an object follows, and the creator reads it from the current
      // position; 0 means nothing more was written for this value.
      if (parcel.readInt() != 0) {
          return c.createFromParcel(parcel);
      } else {
          return null;
      }
    }
    static private <T extends android.os.Parcelable> void writeTypedObject(
        android.os.Parcel parcel, T value, int parcelableFlags) {
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }
    public static Object readBundle(android.os.Parcel parcel) {
      return readTypedObject(parcel, android.os.Bundle.CREATOR);
    }
    public static void writeBundle(android.os.Parcel parcel, android.os.Bundle value) {
      // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, matching its only use here, writing
      // the getSnapshot reply.
      writeTypedObject(parcel, value, 1);
    }
  }
  public void setClientCallback(IObvoroTunnelEvents callback);
  public void connect(String viewportPreference);
  public void disconnect();
  public void forgetResumableRuntimeProfile();
  public void reconnect();
  public android.os.Bundle getSnapshot();
  public String exportDiagnostics();
  public void setKillSwitchEnabled(boolean enabled);
  /**
   * pause and releaseFailedInitialAttempt are the only methods declaring RemoteException; Proxy
   * callers of the others receive it without a compile-time declaration.
   */
  public void pause(long durationMs, String triggerSource, String idempotencyKey) throws android.os.RemoteException;
  public void resume();
  public boolean releaseFailedInitialAttempt(String releaseToken) throws android.os.RemoteException;
}
