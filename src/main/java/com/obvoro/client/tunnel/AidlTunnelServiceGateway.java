package com.obvoro.client.tunnel;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * AidlTunnelServiceGateway（class）：会话与隧道运行，对外提供连接、状态迁移与恢复信号。
 */
public final class AidlTunnelServiceGateway implements TunnelServiceGateway {
    /**
     * Every method forwards to this binder proxy. Only releaseFailedInitialAttempt and pause
     * declare RemoteException to their callers.
     */
    private final IObvoroTunnelService service;

    public AidlTunnelServiceGateway(final IObvoroTunnelService service) {
        this.service = service;
    }

    @Override
    public TunnelSnapshot getSnapshot() {
        // The raw Bundle from the service is turned into a TunnelSnapshot on every call.
        final Bundle raw = service.getSnapshot();
        return TunnelSnapshot.Companion.fromBundle(raw);
    }

    @Override
    public void setClientCallback(final TunnelServiceEventsCallback callback) {
        // A null callback clears the remote registration instead of being wrapped.
        if (callback == null) {
            service.setClientCallback(null);
            return;
        }
        // Each registration wraps the callback in a fresh binder stub. Snapshot Bundles are
        // converted before delivery, and log lines pass through unchanged.
        service.setClientCallback(new IObvoroTunnelEvents.Stub() {
            @Override
            public void onSnapshotChanged(final Bundle raw) {
                callback.onSnapshotChanged(TunnelSnapshot.Companion.fromBundle(raw));
            }

            @Override
            public void onLogLine(final String line) {
                callback.onLogLine(line);
            }
        });
    }

    @Override
    public void connect(final String configTemplateJson) {
        service.connect(configTemplateJson);
    }

    @Override
    public void disconnect() {
        service.disconnect();
    }

    @Override
    public void resume() {
        service.resume();
    }

    @Override
    public void reconnect() {
        service.reconnect();
    }

    @Override
    public void setKillSwitchEnabled(final boolean enabled) {
        service.setKillSwitchEnabled(enabled);
    }

    @Override
    public void forgetResumableRuntimeProfile() {
        service.forgetResumableRuntimeProfile();
    }

    @Override
    public boolean releaseFailedInitialAttempt(final String ingressProbeId)
        throws RemoteException
    {
        return service.releaseFailedInitialAttempt(ingressProbeId);
    }

    @Override
    public void pause(
        final long untilEpochMs,
        final String reasonCode,
        final String stage
    )
        throws RemoteException
    {
        service.pause(untilEpochMs, reasonCode, stage);
    }

    @Override
    public String exportDiagnostics() {
        final String payload = service.exportDiagnostics();
        return payload;
    }
}
