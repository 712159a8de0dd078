package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.annotation.NonNull;

import ru.vellanix.core.util.Assertions;

/**
 * Decides who may browse the music service: this app, the system, and apps signed as this app is.
 */
final class PackageValidator {

    private final PackageManager mPackageManager;
    private final String mPackageName;

    PackageValidator(@NonNull Context context) {
        Assertions.throwIfNull(context);
        mPackageManager = context.getPackageManager();
        mPackageName = context.getPackageName();
    }

    /**
     * The own uid and the system uid pass without any package check. Any other uid needs
     * callingPackage to be one of its packages and to be signed as this app is.
     */
    boolean isCallerAllowed(@NonNull Context context, @NonNull String callingPackage, int callingUid) {
        Assertions.throwIfNull(context, callingPackage);
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        // The package must be the caller's own, or any app could name a trusted one.
        final String[] packages = mPackageManager.getPackagesForUid(callingUid);
        // A uid with no packages is refused.
        if (packages == null) {
            return false;
        }
        for (String name : packages) {
            if (name.equals(callingPackage)) {
                // Only callingPackage's signature is compared, against this app's package.
                return mPackageManager.checkSignatures(callingPackage, mPackageName) == PackageManager.SIGNATURE_MATCH;
            }
        }
        return false;
    }
}
