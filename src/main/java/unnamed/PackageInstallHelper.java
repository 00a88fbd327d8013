/*
 * Android helpers that call API level 33 forms of PackageManager and Bundle methods, set shortcut
 * surface flags, and turn a package-install status intent into InstallPrefs calls.
 * handleInstallStatus acts only on the app's own install-status action carrying a PackageInstaller
 * status extra. It consumes that extra and then takes one of three paths: it launches the system
 * confirmation activity for status -1, reports a failure, or reports success and checks for a
 * pending relaunch. Every failure path clears the pending relaunch before reporting.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public abstract class PackageInstallHelper {
    public static PackageInfo getInstalledPackageInfo(PackageManager pm, Context context)
            throws PackageManager.NameNotFoundException {
        // The PackageInfoFlags overload needs API level 33, and NameNotFoundException propagates
        // to the caller.
        return pm.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0L));
    }

    public static Object getParcelableCompat(Bundle bundle, String key, Class clazz) {
        // The class-typed getParcelable overloads used here and below need API level 33, and the
        // list helper reads Bundle elements.
        return bundle.getParcelable(key, clazz);
    }

    public static ArrayList getParcelableArrayListCompat(Bundle bundle, String key) {
        return bundle.getParcelableArrayList(key, Bundle.class);
    }

    public static void handleInstallStatus(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (!Intrinsics.areEqual(action, "com.obvoro.client.action.APK_INSTALL_STATUS")) {
            return;
        }
        // Without the status extra the intent is ignored. Because the extra is present, the
        // default of 1 below is never used.
        if (intent.hasExtra("android.content.pm.extra.STATUS")) {
            boolean isActivityContext = context instanceof Activity;
            int status = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
            String message = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
            
            // The status extra is removed, and for an Activity the action is reset to MAIN.
            // Handling the same intent again, such as an activity's retained intent, then stops at
            // one of the checks above.
            intent.removeExtra("android.content.pm.extra.STATUS");
            if (isActivityContext) {
                intent.setAction("android.intent.action.MAIN");
            }
            
            // -1 is PackageInstaller.STATUS_PENDING_USER_ACTION, and the EXTRA_INTENT extra holds
            // the system confirmation screen to show. API 33 and later use the class-typed getter,
            // while earlier versions cast the extra after an instanceof check.
            if (status == -1) {
                Intent confirmation = null;
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    confirmation = intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
                } else {
                    Parcelable pkg = intent.getParcelableExtra("android.intent.extra.INTENT");
                    confirmation = pkg instanceof Intent ? (Intent) pkg : null;
                }
                
                if (confirmation != null) {
                    android.content.pm.PackageManager pm = context.getPackageManager();
                    ResolveInfo resolveInfo;
                    if (android.os.Build.VERSION.SDK_INT >= 33) {
                        resolveInfo = pm.resolveActivity(confirmation, PackageManager.ResolveInfoFlags.of(0));
                    } else {
                        resolveInfo = pm.resolveActivity(confirmation, 0);
                    }
                    
                    if (resolveInfo != null) {
                        ActivityInfo aInfo = resolveInfo.activityInfo;
                        if (aInfo != null) {
                            ApplicationInfo apInfo = aInfo.applicationInfo;
                            if (apInfo != null) {
                                // The activity that would handle the confirmation must belong to a
                                // system app: flag 1 is ApplicationInfo.FLAG_SYSTEM and 128 is
                                // FLAG_UPDATED_SYSTEM_APP. Any null along the lookup, or an app
                                // without either flag, falls through to the status-2 report below.
                                boolean isTrusted = (apInfo.flags & 1) != 0 || (apInfo.flags & 128) != 0;
                                if (isTrusted) {
                                    Object launchResult;
                                    try {
                                        // 0x10000000 is FLAG_ACTIVITY_NEW_TASK, which is needed
                                        // when the context is not an Activity. Any launch
                                        // exception is captured as a Result failure instead of
                                        // propagating.
                                        confirmation.addFlags(268435456);
                                        context.startActivity(confirmation);
                                        launchResult = Unit.INSTANCE;
                                    } catch (Throwable t) {
                                        launchResult = new kotlin.Result.Failure(t);
                                    }
                                    
                                    // A launch error clears the pending relaunch and is reported
                                    // as status 1, with a fixed message when the exception has
                                    // none. A successful launch reports nothing here.
                                    Throwable launchError = ResultKt.exceptionOrNull(launchResult);
                                    if (launchError != null) {
                                        InstallPrefs.clearPendingRelaunch(context);
                                        String msg = launchError.getMessage();
                                        if (msg == null) {
                                            msg = "Could not launch system package installer prompt.";
                                        }
                                        InstallPrefs.onInstallStatus(1, msg);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
                InstallPrefs.clearPendingRelaunch(context);
                InstallPrefs.onInstallStatus(2, "System package installer confirmation activity could not be verified.");
            } else if (status != 0) {
                // Any other non-zero status is forwarded unchanged with the installer's message.
                InstallPrefs.clearPendingRelaunch(context);
                InstallPrefs.onInstallStatus(status, message);
            } else {
                // Status 0 (STATUS_SUCCESS) is reported first. An Activity context then clears the
                // pending relaunch and checks with false, while other contexts only check with
                // true.
                InstallPrefs.onInstallStatus(status, message);
                if (isActivityContext) {
                    InstallPrefs.clearPendingRelaunch(context);
                    InstallPrefs.checkPendingRelaunch(context, false);
                } else {
                    InstallPrefs.checkPendingRelaunch(context, true);
                }
            }
        }
    }

    public static void excludeFromSurfaces(ShortcutInfo.Builder builder) {
        // A flag value of 0 excludes the shortcut from no surfaces.
        builder.setExcludedFromSurfaces(0);
    }
}
