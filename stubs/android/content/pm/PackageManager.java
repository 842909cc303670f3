/*
 * Declares the package manager's API as abstract methods for lookups of packages, components and
 * permissions, intent resolution, icons, labels and resources, preferred activities, enabled
 * states and installs, plus two constants and the lookup exception; one method has a body.
 */
package android.content.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.util.AndroidException;

import java.util.List;

/**
 * Compile-only stand-in for the platform's android.content.pm.PackageManager. The android-all
 * class has 180 abstract methods, hidden ones included, so NativeUtilsApplication's
 * OverridePackageManager (which overrides only the public API of its day) cannot be compiled
 * against it. The build reads this file from the source path (-Xprefer:source -implicit:none,
 * android/** excluded from compilation), so no class file is made from it and the real
 * PackageManager is the one that runs.
 *
 * Abstract here: exactly the methods OverridePackageManager overrides, with the platform's
 * signatures. Also here: every other PackageManager member the compiled sources use
 * (the project, the stand-ins and Cordova's framework), with the platform's values.
 */
public abstract class PackageManager {

    public static final int GET_META_DATA = 128;
    public static final int PERMISSION_GRANTED = 0;

    /** The platform's lookup failure; only its type is used here. */
    public static class NameNotFoundException extends AndroidException {
    }

    public abstract PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException;
    public abstract PackageInfo getPackageInfo(VersionedPackage versionedPackage, int flags) throws NameNotFoundException;
    public abstract String[] currentToCanonicalPackageNames(String[] names);
    public abstract String[] canonicalToCurrentPackageNames(String[] names);
    public abstract Intent getLaunchIntentForPackage(String packageName);
    public abstract Intent getLeanbackLaunchIntentForPackage(String packageName);
    public abstract int[] getPackageGids(String packageName) throws NameNotFoundException;
    public abstract int[] getPackageGids(String packageName, int flags) throws NameNotFoundException;
    public abstract int getPackageUid(String packageName, int flags) throws NameNotFoundException;
    public abstract PermissionInfo getPermissionInfo(String name, int flags) throws NameNotFoundException;
    public abstract List<PermissionInfo> queryPermissionsByGroup(String group, int flags) throws NameNotFoundException;
    public abstract PermissionGroupInfo getPermissionGroupInfo(String name, int flags) throws NameNotFoundException;
    public abstract List<PermissionGroupInfo> getAllPermissionGroups(int flags);
    public abstract ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException;
    public abstract ActivityInfo getActivityInfo(ComponentName component, int flags) throws NameNotFoundException;
    public abstract ActivityInfo getReceiverInfo(ComponentName component, int flags) throws NameNotFoundException;
    public abstract ServiceInfo getServiceInfo(ComponentName component, int flags) throws NameNotFoundException;
    public abstract ProviderInfo getProviderInfo(ComponentName component, int flags) throws NameNotFoundException;
    public abstract List<PackageInfo> getInstalledPackages(int flags);
    public abstract List<PackageInfo> getPackagesHoldingPermissions(String[] permissions, int flags);
    public abstract int checkPermission(String permName, String pkgName);
    public abstract boolean isPermissionRevokedByPolicy(String permName, String pkgName);
    public abstract boolean addPermission(PermissionInfo info);
    public abstract boolean addPermissionAsync(PermissionInfo info);
    public abstract void removePermission(String name);
    public abstract int checkSignatures(String pkg1, String pkg2);
    public abstract int checkSignatures(int uid1, int uid2);
    public abstract String[] getPackagesForUid(int uid);
    public abstract String getNameForUid(int uid);
    public abstract List<ApplicationInfo> getInstalledApplications(int flags);
    public abstract boolean isInstantApp();
    public abstract boolean isInstantApp(String packageName);
    public abstract int getInstantAppCookieMaxBytes();
    public abstract byte[] getInstantAppCookie();
    public abstract void clearInstantAppCookie();
    public abstract void updateInstantAppCookie(byte[] bytes);
    public abstract String[] getSystemSharedLibraryNames();
    public abstract List<SharedLibraryInfo> getSharedLibraries(int flags);
    public abstract ChangedPackages getChangedPackages(int sequenceNumber);
    public abstract FeatureInfo[] getSystemAvailableFeatures();
    public abstract boolean hasSystemFeature(String name);
    public abstract boolean hasSystemFeature(String name, int version);
    public abstract ResolveInfo resolveActivity(Intent intent, int flags);
    public abstract List<ResolveInfo> queryIntentActivities(Intent intent, int flags);
    public abstract List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags);
    public abstract List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags);
    public abstract ResolveInfo resolveService(Intent intent, int flags);
    public abstract List<ResolveInfo> queryIntentServices(Intent intent, int flags);
    public abstract List<ResolveInfo> queryIntentContentProviders(Intent intent, int flags);
    public abstract ProviderInfo resolveContentProvider(String name, int flags);
    public abstract List<ProviderInfo> queryContentProviders(String processName, int uid, int flags);
    public abstract InstrumentationInfo getInstrumentationInfo(ComponentName className, int flags) throws NameNotFoundException;
    public abstract List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags);
    public abstract Drawable getDrawable(String packageName, int resid, ApplicationInfo appInfo);
    public abstract Drawable getActivityIcon(ComponentName activityName) throws NameNotFoundException;
    public abstract Drawable getActivityIcon(Intent intent) throws NameNotFoundException;
    public abstract Drawable getActivityBanner(ComponentName componentName) throws NameNotFoundException;
    public abstract Drawable getActivityBanner(Intent intent) throws NameNotFoundException;
    public abstract Drawable getDefaultActivityIcon();
    public abstract Drawable getApplicationIcon(ApplicationInfo info);
    public abstract Drawable getApplicationIcon(String packageName) throws NameNotFoundException;
    public abstract Drawable getApplicationBanner(ApplicationInfo applicationInfo);
    public abstract Drawable getApplicationBanner(String packageName) throws NameNotFoundException;
    public abstract Drawable getActivityLogo(ComponentName activityName) throws NameNotFoundException;
    public abstract Drawable getActivityLogo(Intent intent) throws NameNotFoundException;
    public abstract Drawable getApplicationLogo(ApplicationInfo info);
    public abstract Drawable getApplicationLogo(String packageName) throws NameNotFoundException;
    public abstract Drawable getUserBadgedIcon(Drawable drawable, UserHandle user);
    public abstract Drawable getUserBadgedDrawableForDensity(Drawable drawable, UserHandle user, Rect badgeLocation, int badgeDensity);
    public abstract CharSequence getUserBadgedLabel(CharSequence charSequence, UserHandle user);
    public abstract CharSequence getText(String packageName, int resid, ApplicationInfo appInfo);
    public abstract XmlResourceParser getXml(String packageName, int resid, ApplicationInfo appInfo);
    public abstract CharSequence getApplicationLabel(ApplicationInfo info);
    public abstract Resources getResourcesForActivity(ComponentName activityName) throws NameNotFoundException;
    public abstract Resources getResourcesForApplication(ApplicationInfo app) throws NameNotFoundException;
    public abstract Resources getResourcesForApplication(String appPackageName) throws NameNotFoundException;

    /** Not abstract on the platform either; this body is never compiled into a class file. */
    public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // The platform method parses the archive file and returns null when it cannot, where this
        // body throws for every input.
        throw new RuntimeException("compile-only stand-in");
    }

    public abstract void verifyPendingInstall(int id, int verificationCode);
    public abstract void extendVerificationTimeout(int id, int verificationCodeAtTimeout, long millisecondsToDelay);
    public abstract void setInstallerPackageName(String targetPackage, String installerPackageName);
    public abstract String getInstallerPackageName(String packageName);
    public abstract void addPackageToPreferred(String packageName);
    public abstract void removePackageFromPreferred(String packageName);
    public abstract List<PackageInfo> getPreferredPackages(int flags);
    public abstract void addPreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity);
    public abstract void clearPackagePreferredActivities(String packageName);
    public abstract int getPreferredActivities(List<IntentFilter> outFilters, List<ComponentName> outActivities, String packageName);
    public abstract void setComponentEnabledSetting(ComponentName componentName, int newState, int flags);
    public abstract int getComponentEnabledSetting(ComponentName componentName);
    public abstract void setApplicationEnabledSetting(String packageName, int newState, int flags);
    public abstract int getApplicationEnabledSetting(String packageName);
    public abstract boolean isSafeMode();
    public abstract void setApplicationCategoryHint(String packageName, int categoryHint);
    public abstract PackageInstaller getPackageInstaller();
    public abstract boolean canRequestPackageInstalls();
}
