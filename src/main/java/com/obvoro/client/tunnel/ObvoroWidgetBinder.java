/*
 * Builds the RemoteViews for one widget layout from an ObvoroWidgetState. bind first derives the
 * primary action, a colour tone and the action label. It then fills either the compact layout,
 * which is a single orb button, or the shared status rows, and the wide layout adds a pause or
 * resume button. Each helper maps the state through an instanceof and equals chain: Connected,
 * Paused and WaitingForNetwork are matched by type, and the other states by their singleton
 * INSTANCE. A state that no chain covers reaches MetricsLogger.noBranchMatched and a null or 0
 * result, and no fields are kept between calls.
 */
package com.obvoro.client.tunnel;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import unnamed.MetricsLogger;

/**
 * Stateless singleton that turns a ObvoroWidgetState into RemoteViews for the compact, status
 * and wide widget layouts.
 */
public final class ObvoroWidgetBinder {
    public static final ObvoroWidgetBinder INSTANCE = new ObvoroWidgetBinder();

    private ObvoroWidgetBinder() {
    }

    /**
     * Expects a non-null state, since primaryAction calls state.equals on it. The layout selects
     * the branch: the compact id returns early, the wide id adds the pause row, and any other id
     * gets only the shared status, detail and primary-button views.
     */
    public final RemoteViews bind(Context context, int layout, ObvoroWidgetState state) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        // Depends on the layout as well as the state: a Paused state gives Resume here except on
        // the wide layout, which shows Resume on its own pause button and so offers Disconnect as
        // primary.
        ObvoroWidgetAction primaryAction = primaryAction(layout, state);
        Tone tone = tone(state);
        String actionLabel = context.getString(actionLabel(primaryAction));
        ObvoroWidgetActions obvoroWidgetActions = ObvoroWidgetActions.INSTANCE;
        // One intent serves both the compact orb and the primary button of the other layouts.
        PendingIntent primaryIntent = obvoroWidgetActions.pendingIntent(context, primaryAction);
        if (layout == R.layout.obvoro_widget_compact) {
            // Only a Connected state has Tone.On, so the shield image shows as on only while
            // connected.
            boolean connected = tone == Tone.On;
            int orb;
            switch (tone) {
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
            remoteViews.setImageViewResource(R.id.widget_primary, connected ? R.drawable.obvoro_widget_shield_on : R.drawable.obvoro_widget_shield_off);
            // The compact layout has no status text, so the status label and the action label,
            // joined by a period and a space, form the spoken description.
            remoteViews.setContentDescription(R.id.widget_primary, context.getString(statusLabel(state)) + ". " + actionLabel);
            remoteViews.setOnClickPendingIntent(R.id.widget_primary, primaryIntent);
            return remoteViews;
        }
        int dot;
        switch (tone) {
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
        // The tone dot becomes the start-side compound drawable of the brand text; 0 leaves the
        // other three sides empty.
        remoteViews.setTextViewCompoundDrawablesRelative(R.id.widget_brand, dot, 0, 0, 0);
        remoteViews.setTextViewText(R.id.widget_status, context.getString(statusLabel(state)));
        CharSequence detail = detail(context, state);
        remoteViews.setTextViewText(R.id.widget_location, detail);
        // Detail is empty only for Connecting, so the location row collapses then.
        remoteViews.setViewVisibility(R.id.widget_location, detail.length() == 0 ? View.GONE : View.VISIBLE);
        // Tapping the status text always opens the app, whatever the primary action is.
        remoteViews.setOnClickPendingIntent(R.id.widget_status, obvoroWidgetActions.pendingIntent(context, ObvoroWidgetAction.OpenApp));
        // Every primary action except Disconnect gets the primary style, so Disconnect shows as a
        // secondary button.
        styleButton(context, remoteViews, R.id.widget_primary, primaryAction != ObvoroWidgetAction.Disconnect);
        remoteViews.setTextViewText(R.id.widget_primary, actionLabel);
        remoteViews.setOnClickPendingIntent(R.id.widget_primary, primaryIntent);
        if (layout == R.layout.obvoro_widget_wide) {
            boolean paused = state instanceof ObvoroWidgetState.Paused;
            boolean canPause;
            if (state instanceof ObvoroWidgetState.Connected) {
                canPause = ((ObvoroWidgetState.Connected) state).getCanPause();
            } else if (state instanceof ObvoroWidgetState.WaitingForNetwork) {
                canPause = ((ObvoroWidgetState.WaitingForNetwork) state).getCanPause();
            } else {
                canPause = false;
            }
            // Shown while paused, or when a Connected or WaitingForNetwork state reports
            // getCanPause; every other state hides it.
            remoteViews.setViewVisibility(R.id.widget_pause, (paused || canPause) ? View.VISIBLE : View.GONE);
            // While paused, Resume takes the primary style next to a secondary Disconnect;
            // otherwise the pause button is styled secondary.
            styleButton(context, remoteViews, R.id.widget_pause, paused);
            remoteViews.setTextViewText(R.id.widget_pause, context.getString(paused ? R.string.widget_action_resume : R.string.widget_action_pause));
            remoteViews.setOnClickPendingIntent(R.id.widget_pause, obvoroWidgetActions.pendingIntent(context, paused ? ObvoroWidgetAction.Resume : ObvoroWidgetAction.Pause));
        }
        return remoteViews;
    }

    /**
     * Maps Connected, Connecting and WaitingForNetwork to Disconnect; Paused to Disconnect on the
     * wide layout or Resume elsewhere; SignedOut and NoAccess to OpenApp; and Disconnected and
     * Error to Connect.
     */
    public final ObvoroWidgetAction primaryAction(int layout, ObvoroWidgetState state) {
        if ((state instanceof ObvoroWidgetState.Connected) || state.equals(ObvoroWidgetState.Connecting.INSTANCE) || (state instanceof ObvoroWidgetState.WaitingForNetwork)) {
            return ObvoroWidgetAction.Disconnect;
        }
        if (state instanceof ObvoroWidgetState.Paused) {
            return layout == R.layout.obvoro_widget_wide ? ObvoroWidgetAction.Disconnect : ObvoroWidgetAction.Resume;
        }
        // SignedOut and NoAccess skip this block and fall through to OpenApp below.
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
     * Returns a string resource id; WaitingForNetwork picks the degraded or the waiting label from
     * getDegraded, and an unmatched state gives 0.
     */
    private final int statusLabel(ObvoroWidgetState state) {
        if (Intrinsics.areEqual(state, ObvoroWidgetState.SignedOut.INSTANCE)) {
            return R.string.widget_status_signed_out;
        }
        if (Intrinsics.areEqual(state, ObvoroWidgetState.NoAccess.INSTANCE)) {
            return R.string.widget_status_no_access;
        }
        if (Intrinsics.areEqual(state, ObvoroWidgetState.Disconnected.INSTANCE)) {
            return R.string.widget_status_disconnected;
        }
        if (Intrinsics.areEqual(state, ObvoroWidgetState.Connecting.INSTANCE)) {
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
        if (Intrinsics.areEqual(state, ObvoroWidgetState.Error.INSTANCE)) {
            return R.string.widget_status_error;
        }
        MetricsLogger.noBranchMatched();
        return 0;
    }

    /**
     * Returns the string resource id of the label for each action, which bind uses for both the
     * button text and the compact description.
     */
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
     * Groups the states into four tones: Connected is On; Connecting, Paused and WaitingForNetwork
     * are Warn; Error and NoAccess are Error; Disconnected and SignedOut are Off.
     */
    private final Tone tone(ObvoroWidgetState state) {
        if (state instanceof ObvoroWidgetState.Connected) {
            return Tone.On;
        }
        if (Intrinsics.areEqual(state, ObvoroWidgetState.Connecting.INSTANCE) || (state instanceof ObvoroWidgetState.Paused) || (state instanceof ObvoroWidgetState.WaitingForNetwork)) {
            return Tone.Warn;
        }
        if (Intrinsics.areEqual(state, ObvoroWidgetState.Error.INSTANCE) || Intrinsics.areEqual(state, ObvoroWidgetState.NoAccess.INSTANCE)) {
            return Tone.Error;
        }
        if (Intrinsics.areEqual(state, ObvoroWidgetState.Disconnected.INSTANCE) || Intrinsics.areEqual(state, ObvoroWidgetState.SignedOut.INSTANCE)) {
            return Tone.Off;
        }
        MetricsLogger.noBranchMatched();
        return null;
    }

    /**
     * Builds the second text line from the state's own location label, from a formatted string
     * resource, or as the empty string for Connecting.
     */
    private final String detail(Context context, ObvoroWidgetState state) {
        if (Intrinsics.areEqual(state, ObvoroWidgetState.SignedOut.INSTANCE)) {
            return context.getString(R.string.widget_detail_signed_out);
        }
        if (Intrinsics.areEqual(state, ObvoroWidgetState.NoAccess.INSTANCE)) {
            return context.getString(R.string.widget_detail_no_access);
        }
        if (Intrinsics.areEqual(state, ObvoroWidgetState.Disconnected.INSTANCE)) {
            return context.getString(R.string.widget_detail_disconnected);
        }
        // Connecting skips this whole block and reaches the empty string at the end.
        if (!Intrinsics.areEqual(state, ObvoroWidgetState.Connecting.INSTANCE)) {
            if (state instanceof ObvoroWidgetState.Connected) {
                String locationLabel = ((ObvoroWidgetState.Connected) state).getLocationLabel();
                // A null, empty or whitespace-only location label falls back to the generic
                // connected text.
                if (locationLabel != null && !StringsKt.isBlank(locationLabel)) {
                    return locationLabel;
                }
                return context.getString(R.string.widget_detail_connected);
            } else if (state instanceof ObvoroWidgetState.Paused) {
                // The resume instant, in epoch milliseconds, is formatted as a local clock time
                // using the device's 12- or 24-hour setting and inserted into the paused text.
                return context.getString(R.string.widget_detail_paused, DateFormat.getTimeFormat(context).format(new Date(((ObvoroWidgetState.Paused) state).getResumesAtEpochMs())));
            }
            if (state instanceof ObvoroWidgetState.WaitingForNetwork) {
                return context.getString(((ObvoroWidgetState.WaitingForNetwork) state).getDegraded() ? R.string.widget_detail_degraded : R.string.widget_detail_waiting);
            }
            if (Intrinsics.areEqual(state, ObvoroWidgetState.Error.INSTANCE)) {
                return context.getString(R.string.widget_detail_error);
            }
            MetricsLogger.noBranchMatched();
            return null;
        }
        return "";
    }

    /**
     * A primary button gets the primary background and on-accent text; otherwise the secondary
     * background and primary text colour.
     */
    private final void styleButton(Context context, RemoteViews remoteViews, int viewId, boolean primary) {
        remoteViews.setInt(viewId, "setBackgroundResource", primary ? R.drawable.obvoro_widget_button_primary : R.drawable.obvoro_widget_button_secondary);
        int textColor = primary ? R.color.obvoro_widget_on_accent : R.color.obvoro_widget_text_primary;
        // From API 31 the colour resource id itself is sent and resolved by the widget host; older
        // versions resolve it here to a fixed colour value with context.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews.setColorStateList(viewId, "setTextColor", textColor);
        } else {
            remoteViews.setTextColor(viewId, context.getColor(textColor));
        }
    }

    /**
     * Colour groups used to pick the compact orb and brand dot drawables.
     */
    public enum Tone {
        On,
        Off,
        Warn,
        Error;

        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTRIES;
        }
    }
}
