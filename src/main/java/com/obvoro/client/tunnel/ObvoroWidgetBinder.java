package com.obvoro.client.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.util.Date;

import unnamed.FileUtils;
import unnamed.MetricsLogger;
import unnamed.StringOps;

/**
 * Stateless singleton that turns a ObvoroWidgetState into RemoteViews for the compact, status
 * and wide widget layouts.
 */
public final class ObvoroWidgetBinder {
    public static final ObvoroWidgetBinder INSTANCE = new ObvoroWidgetBinder();

    private ObvoroWidgetBinder() {
    }

    /**
     * The compact layout gets a single orb button. Other layouts get a status line, a detail line
     * and a primary button, and wide also gets a pause/resume button. Returns null when no tone
     * matches.
     */
    public final RemoteViews bind(Context context, int layout, ObvoroWidgetState state) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        // The layout is passed in because Paused maps to a different action on the wide layout.
        ObvoroWidgetAction obvoroWidgetActionPrimaryAction$obvoro_tunnel_release = primaryAction$obvoro_tunnel_release(layout, state);
        Tone toneTone = tone(state);
        String string = context.getString(actionLabel(obvoroWidgetActionPrimaryAction$obvoro_tunnel_release));
        ObvoroWidgetActions obvoroWidgetActions = ObvoroWidgetActions.INSTANCE;
        PendingIntent pendingIntentPendingIntent = obvoroWidgetActions.pendingIntent(context, obvoroWidgetActionPrimaryAction$obvoro_tunnel_release);
        // Compact shows no text, so only widget_primary is set, and its content description
        // carries the status.
        if (layout == R.layout.obvoro_widget_compact) {
            boolean z = toneTone == Tone.On;
            int orb;
            switch (toneTone) {
                case On:
                    orb = R.drawable.obvoro_widget_orb_on;
                    break;
                case Warn:
                    orb = R.drawable.obvoro_widget_orb_warn;
                    break;
                case Error:
                    orb = R.drawable.obvoro_widget_orb_error;
                    break;
                case Off:
                    orb = R.drawable.obvoro_widget_orb_off;
                    break;
                default:
                    MetricsLogger.noBranchMatched();
                    return null;
            }
            remoteViews.setInt(R.id.widget_primary, "setBackgroundResource", orb);
            // The shield shows as on only for Connected; Warn and Error states get the off shield
            // on a coloured orb.
            remoteViews.setImageViewResource(R.id.widget_primary, z ? R.drawable.obvoro_widget_shield_on : R.drawable.obvoro_widget_shield_off);
            // The spoken label is the status label, then ". ", then the action label.
            remoteViews.setContentDescription(R.id.widget_primary, context.getString(statusLabel(state)) + ". " + string);
            remoteViews.setOnClickPendingIntent(R.id.widget_primary, pendingIntentPendingIntent);
            return remoteViews;
        }
        int dot;
        switch (toneTone) {
            case On:
                dot = R.drawable.obvoro_widget_dot_on;
                break;
            case Warn:
                dot = R.drawable.obvoro_widget_dot_warn;
                break;
            case Error:
                dot = R.drawable.obvoro_widget_dot_error;
                break;
            case Off:
                dot = R.drawable.obvoro_widget_dot_off;
                break;
            default:
                MetricsLogger.noBranchMatched();
                return null;
        }
        // Relative start drawable, so the dot sits on the leading side in right-to-left layouts
        // too.
        remoteViews.setTextViewCompoundDrawablesRelative(R.id.widget_brand, dot, 0, 0, 0);
        remoteViews.setTextViewText(R.id.widget_status, context.getString(statusLabel(state)));
        CharSequence charSequenceDetail = detail(context, state);
        remoteViews.setTextViewText(R.id.widget_location, charSequenceDetail);
        int i = R.id.widget_location;
        // 8 is View.GONE and 0 is View.VISIBLE. Detail is empty only for Connecting, so the
        // location row collapses then.
        remoteViews.setViewVisibility(i, charSequenceDetail.length() == 0 ? 8 : 0);
        // Tapping the status text always opens the app, whatever the primary action is.
        remoteViews.setOnClickPendingIntent(R.id.widget_status, obvoroWidgetActions.pendingIntent(context, ObvoroWidgetAction.OpenApp));
        // Every action except Disconnect gets the primary style; Disconnect gets the secondary
        // style.
        styleButton(context, remoteViews, R.id.widget_primary, obvoroWidgetActionPrimaryAction$obvoro_tunnel_release != ObvoroWidgetAction.Disconnect);
        remoteViews.setTextViewText(R.id.widget_primary, string);
        remoteViews.setOnClickPendingIntent(R.id.widget_primary, pendingIntentPendingIntent);
        // Only the wide layout has the pause button. It shows when Paused or when
        // Connected/WaitingForNetwork allow pausing, and is GONE otherwise.
        if (layout == R.layout.obvoro_widget_wide) {
            boolean z2 = state instanceof ObvoroWidgetState.Paused;
            boolean canPause;
            if (state instanceof ObvoroWidgetState.Connected) {
                canPause = ((ObvoroWidgetState.Connected) state).getCanPause();
            } else if (state instanceof ObvoroWidgetState.WaitingForNetwork) {
                canPause = ((ObvoroWidgetState.WaitingForNetwork) state).getCanPause();
            } else {
                canPause = false;
            }
            remoteViews.setViewVisibility(R.id.widget_pause, (z2 || canPause) ? 0 : 8);
            // Resume gets the primary style and Pause the secondary style.
            styleButton(context, remoteViews, R.id.widget_pause, z2);
            remoteViews.setTextViewText(R.id.widget_pause, context.getString(z2 ? R.string.widget_action_resume : R.string.widget_action_pause));
            remoteViews.setOnClickPendingIntent(R.id.widget_pause, obvoroWidgetActions.pendingIntent(context, z2 ? ObvoroWidgetAction.Resume : ObvoroWidgetAction.Pause));
        }
        return remoteViews;
    }

    /**
     * Connected, Connecting and WaitingForNetwork map to Disconnect. Paused maps to Disconnect on
     * wide, where Resume has its own button, and to Resume elsewhere. SignedOut and NoAccess map
     * to OpenApp. Disconnected and Error map to Connect. An unmatched state is logged and gives
     * null.
     */
    public final ObvoroWidgetAction primaryAction$obvoro_tunnel_release(int layout, ObvoroWidgetState state) {
        if ((state instanceof ObvoroWidgetState.Connected) || state.equals(ObvoroWidgetState.Connecting.INSTANCE) || (state instanceof ObvoroWidgetState.WaitingForNetwork)) {
            return ObvoroWidgetAction.Disconnect;
        }
        if (state instanceof ObvoroWidgetState.Paused) {
            return layout == R.layout.obvoro_widget_wide ? ObvoroWidgetAction.Disconnect : ObvoroWidgetAction.Resume;
        }
        if (!state.equals(ObvoroWidgetState.SignedOut.INSTANCE) && !state.equals(ObvoroWidgetState.NoAccess.INSTANCE)) {
            if (state.equals(ObvoroWidgetState.Disconnected.INSTANCE) || state.equals(ObvoroWidgetState.Error.INSTANCE)) {
                return ObvoroWidgetAction.Connect;
            }
            MetricsLogger.noBranchMatched();
            return null;
        }
        return ObvoroWidgetAction.OpenApp;
    }

    /**
     * WaitingForNetwork splits into a degraded label and a waiting label. An unmatched state is
     * logged and gives 0.
     */
    private final int statusLabel(ObvoroWidgetState state) {
        if (FileUtils.areEqual(state, ObvoroWidgetState.SignedOut.INSTANCE)) {
            return R.string.widget_status_signed_out;
        }
        if (FileUtils.areEqual(state, ObvoroWidgetState.NoAccess.INSTANCE)) {
            return R.string.widget_status_no_access;
        }
        if (FileUtils.areEqual(state, ObvoroWidgetState.Disconnected.INSTANCE)) {
            return R.string.widget_status_disconnected;
        }
        if (FileUtils.areEqual(state, ObvoroWidgetState.Connecting.INSTANCE)) {
            return R.string.widget_status_connecting;
        }
        if (state instanceof ObvoroWidgetState.Connected) {
            return R.string.widget_status_connected;
        }
        if (state instanceof ObvoroWidgetState.Paused) {
            return R.string.widget_status_paused;
        }
        if (state instanceof ObvoroWidgetState.WaitingForNetwork) {
            return ((ObvoroWidgetState.WaitingForNetwork) state).getDegraded() ? R.string.widget_status_degraded : R.string.widget_status_waiting;
        }
        if (FileUtils.areEqual(state, ObvoroWidgetState.Error.INSTANCE)) {
            return R.string.widget_status_error;
        }
        MetricsLogger.noBranchMatched();
        return 0;
    }

    private final int actionLabel(ObvoroWidgetAction action) {
        switch (action) {
            case Connect:
                return R.string.widget_action_connect;
            case Disconnect:
                return R.string.widget_action_disconnect;
            case Pause:
                return R.string.widget_action_pause;
            case Resume:
                return R.string.widget_action_resume;
            case OpenApp:
                return R.string.widget_action_open;
            default:
                MetricsLogger.noBranchMatched();
                return 0;
        }
    }

    /**
     * Connected gives On. Connecting, Paused and WaitingForNetwork give Warn. Error and NoAccess
     * give Error. Disconnected and SignedOut give Off. The orb and dot drawables are both chosen
     * by this tone.
     */
    private final Tone tone(ObvoroWidgetState state) {
        if (state instanceof ObvoroWidgetState.Connected) {
            return Tone.On;
        }
        if (FileUtils.areEqual(state, ObvoroWidgetState.Connecting.INSTANCE) || (state instanceof ObvoroWidgetState.Paused) || (state instanceof ObvoroWidgetState.WaitingForNetwork)) {
            return Tone.Warn;
        }
        if (FileUtils.areEqual(state, ObvoroWidgetState.Error.INSTANCE) || FileUtils.areEqual(state, ObvoroWidgetState.NoAccess.INSTANCE)) {
            return Tone.Error;
        }
        if (FileUtils.areEqual(state, ObvoroWidgetState.Disconnected.INSTANCE) || FileUtils.areEqual(state, ObvoroWidgetState.SignedOut.INSTANCE)) {
            return Tone.Off;
        }
        MetricsLogger.noBranchMatched();
        return null;
    }

    /**
     * Connecting gives the empty string, which hides the location row. Connected shows its
     * location label unless that label is null or blank. An unmatched state is logged and gives
     * null.
     */
    private final String detail(Context context, ObvoroWidgetState state) {
        if (FileUtils.areEqual(state, ObvoroWidgetState.SignedOut.INSTANCE)) {
            String string = context.getString(R.string.widget_detail_signed_out);
            return string;
        }
        if (FileUtils.areEqual(state, ObvoroWidgetState.NoAccess.INSTANCE)) {
            String string2 = context.getString(R.string.widget_detail_no_access);
            return string2;
        }
        if (FileUtils.areEqual(state, ObvoroWidgetState.Disconnected.INSTANCE)) {
            String string3 = context.getString(R.string.widget_detail_disconnected);
            return string3;
        }
        if (!FileUtils.areEqual(state, ObvoroWidgetState.Connecting.INSTANCE)) {
            if (state instanceof ObvoroWidgetState.Connected) {
                String locationLabel = ((ObvoroWidgetState.Connected) state).getLocationLabel();
                if (locationLabel != null && !StringOps.isBlank(locationLabel)) {
                    return locationLabel;
                }
                String string4 = context.getString(R.string.widget_detail_connected);
                return string4;
            } else if (state instanceof ObvoroWidgetState.Paused) {
                // Resume time is in epoch milliseconds and is formatted with the device's
                // 12/24-hour time format.
                String string5 = context.getString(R.string.widget_detail_paused, DateFormat.getTimeFormat(context).format(new Date(((ObvoroWidgetState.Paused) state).getResumesAtEpochMs())));
                return string5;
            }
            if (state instanceof ObvoroWidgetState.WaitingForNetwork) {
                String string6 = context.getString(((ObvoroWidgetState.WaitingForNetwork) state).getDegraded() ? R.string.widget_detail_degraded : R.string.widget_detail_waiting);
                return string6;
            }
            if (FileUtils.areEqual(state, ObvoroWidgetState.Error.INSTANCE)) {
                String string7 = context.getString(R.string.widget_detail_error);
                return string7;
            }
            MetricsLogger.noBranchMatched();
            return null;
        }
        return "";
    }

    /**
     * When z is true the button gets the primary background and on-accent text; when false, the
     * secondary background and primary text colour.
     */
    private final void styleButton(Context context, RemoteViews remoteViews, int i, boolean z) {
        remoteViews.setInt(i, "setBackgroundResource", z ? R.drawable.obvoro_widget_button_primary : R.drawable.obvoro_widget_button_secondary);
        int iObvoro_widget_on_accent = z ? R.color.obvoro_widget_on_accent : R.color.obvoro_widget_text_primary;
        // From API 31 the colour resource itself is passed and resolved when the views are
        // applied. Earlier releases lack that call, so the colour is resolved here from this
        // context.
        if (Build.VERSION.SDK_INT >= 31) {
            remoteViews.setColorStateList(i, "setTextColor", iObvoro_widget_on_accent);
        } else {
            remoteViews.setTextColor(i, context.getColor(iObvoro_widget_on_accent));
        }
    }

    /**
     * Four colour buckets shared by the compact orb and the dot on other layouts.
     */
    public enum Tone {
        On,
        Off,
        Warn,
        Error;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }
}
