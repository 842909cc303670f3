/*
 * Initializes Fabric with the Crashlytics kit while the application briefly reports a substitute
 * package name obtained from NativeUtils, then restores the real name and attaches a station id to
 * crash reports. The two overrides share the overridePackageName field. While it is non-null,
 * getPackageName returns it and getPackageManager returns an OverridePackageManager. Once onCreate
 * clears it, both fall back to the framework's own values. The wrapper forwards each
 * PackageManager call to the real manager and, in most methods that take a package name string,
 * first maps the substitute name back to the real one, so a caller that reads getPackageName and
 * then looks that name up still finds the installed package. Calls guarded by a
 * Build.VERSION.SDK_INT check return null, false or 0, or do nothing, when the platform is older
 * than the level they test.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.SharedLibraryInfo;
import android.content.pm.VersionedPackage;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.XmlRes;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public final class NativeUtilsApplication extends MultiDexApplication {

    /**
     * Set in onCreate from NativeUtils. It is both the name reported while the override is active
     * and the name the wrapper maps back to originalPackageName.
     */
    private String firebasePackageName = "";
    /**
     * Holds the real package name, captured before the override is switched on. The wrapper maps
     * the substitute name to this value.
     */
    private String originalPackageName = null;
    /**
     * Non-null only while Fabric is being set up. Whether it is null decides what getPackageName
     * and getPackageManager return.
     */
    private String overridePackageName = null;

    /**
     * Runs the override window in a fixed order: read both names, switch the override on, build
     * and register Fabric, switch it off, then tag Crashlytics.
     */
    @Override public void onCreate() {
        super.onCreate();
        // Read first so the substitute name is ready before anything reports it.
        firebasePackageName = NativeUtils.getRenleLixFirebasePackageName(this);
        // Must run before overridePackageName is assigned. If it ran after, getPackageName would
        // already return the substitute, originalPackageName would equal firebasePackageName, and
        // the wrapper would map the name onto itself instead of the installed package.
        originalPackageName = this.getPackageName();
        // From here until it is cleared, this Application reports the substitute name from
        // getPackageName and hands out the translating wrapper from getPackageManager.
        overridePackageName = firebasePackageName;
        // The substitute name is also passed explicitly as the Fabric app identifier. Anything the
        // builder reads through this context during construction sees the overridden name.
        Fabric fabric = new Fabric.Builder(this)
                .appIdentifier(overridePackageName)
                .kits(new Crashlytics())
                .build();
        // Registration happens before the override is cleared, so any package queries made through
        // this context during it see the substitute name and the translating manager.
        Fabric.with(fabric);
        // Clearing the field restores the real name and the unwrapped manager for every later
        // caller. If the builder or Fabric.with throws, this line is never reached and the
        // override stays in place.
        overridePackageName = null;
        // Runs after Fabric.with so the Crashlytics kit is already registered when the station_id
        // key is attached. The value comes from NativeUtils.
        Crashlytics.setString("station_id", NativeUtils.getRenleLixStationId(this));
    }

    /**
     * Returns the substitute only while the override is active. Otherwise it defers to the
     * framework's real package name.
     */
    @Override public String getPackageName() {
        return overridePackageName == null ? super.getPackageName() : overridePackageName;
    }

    /**
     * Builds a new wrapper on every call during the override, each wrapping the framework manager
     * with the current name pair. Outside the override, the framework manager is returned
     * directly.
     */
    @Override public PackageManager getPackageManager() {
        return overridePackageName == null ? super.getPackageManager() :
                new OverridePackageManager(super.getPackageManager(), firebasePackageName, originalPackageName);
    }

    /**
     * Delegating package manager that maps the Firebase package name back to the real package name.
     */
    static final class OverridePackageManager extends PackageManager {

        /**
         * Real manager that receives every forwarded call.
         */
        private final PackageManager originalPackageManager;
        /**
         * Name that translatePackageName replaces. It must be non-null, because equals is invoked
         * on it.
         */
        private final String firebasePackageName;
        /**
         * Replacement name handed to the real manager.
         */
        private final String originalPackageName;

        /**
         * Stores the three values without copying or checking them. All are fixed for the
         * wrapper's lifetime, so a wrapper keeps translating the name pair it was built with.
         */
        OverridePackageManager(
                PackageManager originalPackageManager,
                String firebasePackageName,
                String originalPackageName
                ) {
            this.originalPackageManager = originalPackageManager;
            this.firebasePackageName = firebasePackageName;
            this.originalPackageName = originalPackageName;
        }

        /**
         * Only an exact match is replaced. For example, with a substitute of "a.b" and an original
         * of "c.d", "a.b" becomes "c.d", "x.y" passes through unchanged, and null also passes
         * through because equals(null) is false.
         */
        private String translatePackageName(String packageName) {
            return firebasePackageName.equals(packageName) ? originalPackageName : packageName;
        }

        /**
         * Translating here lets getPackageInfo(getPackageName(), flags) resolve during the
         * override.
         */
        @Override
        public PackageInfo getPackageInfo(@NonNull String packageName, int flags) throws NameNotFoundException {
            return originalPackageManager.getPackageInfo(translatePackageName(packageName), flags);
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public PackageInfo getPackageInfo(@NonNull VersionedPackage versionedPackage, int flags) throws NameNotFoundException {
            // Builds a new VersionedPackage with the translated name and the same version code,
            // leaving the caller's object untouched. Below O it returns null without calling the
            // real manager.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    originalPackageManager.getPackageInfo(
                            new VersionedPackage(
                                    translatePackageName(versionedPackage.getPackageName()),
                                    versionedPackage.getVersionCode()),
                            flags) : null;
        }

        /**
         * Both canonical-name conversions forward the array as given, with no translation of its
         * entries.
         */
        @Override
        public String[] currentToCanonicalPackageNames(@NonNull String[] names) {
            return originalPackageManager.currentToCanonicalPackageNames(names);
        }

        @Override
        public String[] canonicalToCurrentPackageNames(@NonNull String[] names) {
            return originalPackageManager.canonicalToCurrentPackageNames(names);
        }

        @Override
        public Intent getLaunchIntentForPackage(@NonNull String packageName) {
            return originalPackageManager.getLaunchIntentForPackage(translatePackageName(packageName));
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public Intent getLeanbackLaunchIntentForPackage(@NonNull String packageName) {
            // Below LOLLIPOP it returns null instead of forwarding.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    originalPackageManager.getLeanbackLaunchIntentForPackage(translatePackageName(packageName)) : null;
        }

        @Override
        public int[] getPackageGids(@NonNull String packageName) throws NameNotFoundException {
            return originalPackageManager.getPackageGids(translatePackageName(packageName));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public int[] getPackageGids(@NonNull String packageName, int flags) throws NameNotFoundException {
            // The flags overload needs N. On older platforms it returns null, while the
            // single-argument overload above always forwards.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    originalPackageManager.getPackageGids(translatePackageName(packageName), flags) : null;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public int getPackageUid(@NonNull String packageName, int flags) throws NameNotFoundException {
            // Below N it returns 0 rather than throwing NameNotFoundException.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    originalPackageManager.getPackageUid(translatePackageName(packageName), flags) : 0;
        }

        /**
         * Permission and permission-group lookups are keyed by permission name, not package name,
         * so their arguments pass through unchanged.
         */
        @Override
        public PermissionInfo getPermissionInfo(@NonNull String name, int flags) throws NameNotFoundException {
            return originalPackageManager.getPermissionInfo(name, flags);
        }

        @Override
        public List<PermissionInfo> queryPermissionsByGroup(@NonNull String group, int flags) throws NameNotFoundException {
            return originalPackageManager.queryPermissionsByGroup(group, flags);
        }

        @Override
        public PermissionGroupInfo getPermissionGroupInfo(@NonNull String name, int flags) throws NameNotFoundException {
            return originalPackageManager.getPermissionGroupInfo(name, flags);
        }

        @Override
        public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
            return originalPackageManager.getAllPermissionGroups(flags);
        }

        @Override
        public ApplicationInfo getApplicationInfo(@NonNull String packageName, int flags) throws NameNotFoundException {
            return originalPackageManager.getApplicationInfo(translatePackageName(packageName), flags);
        }

        /**
         * Component lookups forward the ComponentName as given, including whatever package name it
         * carries.
         */
        @Override
        public ActivityInfo getActivityInfo(@NonNull ComponentName component, int flags) throws NameNotFoundException {
            return originalPackageManager.getActivityInfo(component, flags);
        }

        @Override
        public ActivityInfo getReceiverInfo(@NonNull ComponentName component, int flags) throws NameNotFoundException {
            return originalPackageManager.getReceiverInfo(component, flags);
        }

        @Override
        public ServiceInfo getServiceInfo(@NonNull ComponentName component, int flags) throws NameNotFoundException {
            return originalPackageManager.getServiceInfo(component, flags);
        }

        @Override
        public ProviderInfo getProviderInfo(@NonNull ComponentName component, int flags) throws NameNotFoundException {
            return originalPackageManager.getProviderInfo(component, flags);
        }

        /**
         * Lists come straight from the real manager, so the entries carry the names it reports,
         * not the substitute.
         */
        @Override
        public List<PackageInfo> getInstalledPackages(int flags) {
            return originalPackageManager.getInstalledPackages(flags);
        }

        @Override
        public List<PackageInfo> getPackagesHoldingPermissions(@NonNull String[] permissions, int flags) {
            return originalPackageManager.getPackagesHoldingPermissions(permissions, flags);
        }

        @Override
        public int checkPermission(@NonNull String permName, @NonNull String pkgName) {
            // Only the package argument is translated. The permission name is passed through as
            // given.
            return originalPackageManager.checkPermission(permName, translatePackageName(pkgName));
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public boolean isPermissionRevokedByPolicy(@NonNull String permName, @NonNull String pkgName) {
            // Below M it reports false without consulting the real manager.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    originalPackageManager.isPermissionRevokedByPolicy(permName, translatePackageName(pkgName)) : false;
        }

        @Override
        public boolean addPermission(@NonNull PermissionInfo info) {
            return originalPackageManager.addPermission(info);
        }

        @Override
        public boolean addPermissionAsync(@NonNull PermissionInfo info) {
            return originalPackageManager.addPermissionAsync(info);
        }

        @Override
        public void removePermission(@NonNull String name) {
            originalPackageManager.removePermission(name);
        }

        @Override
        public int checkSignatures(@NonNull String pkg1, @NonNull String pkg2) {
            // Both sides are translated independently. For example, comparing the substitute name
            // with the real name becomes a comparison of the real package with itself.
            return originalPackageManager.checkSignatures(translatePackageName(pkg1), translatePackageName(pkg2));
        }

        @Override
        public int checkSignatures(int uid1, int uid2) {
            // The uid-based lookups involve no package-name arguments and are forwarded directly.
            return originalPackageManager.checkSignatures(uid1, uid2);
        }

        @Override
        public String[] getPackagesForUid(int uid) {
            // The returned names are the real manager's, with no reverse translation back to the
            // substitute.
            return originalPackageManager.getPackagesForUid(uid);
        }

        @Override
        public String getNameForUid(int uid) {
            return originalPackageManager.getNameForUid(uid);
        }

        @Override
        public List<ApplicationInfo> getInstalledApplications(int flags) {
            return originalPackageManager.getInstalledApplications(flags);
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean isInstantApp() {
            // All instant-app methods need O. Below it they return false, 0 or null, or do
            // nothing.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    originalPackageManager.isInstantApp() : false;
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean isInstantApp(@NonNull String packageName) {
            // Translated so that asking about the substitute name answers for the installed
            // package.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    originalPackageManager.isInstantApp(translatePackageName(packageName)) : false;
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public int getInstantAppCookieMaxBytes() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    originalPackageManager.getInstantAppCookieMaxBytes() : 0;
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public byte[] getInstantAppCookie() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    originalPackageManager.getInstantAppCookie() : null;
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void clearInstantAppCookie() {
            // On platforms older than O this is a no-op.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                originalPackageManager.clearInstantAppCookie();
            }
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void updateInstantAppCookie(@Nullable byte[] bytes) {
            // On platforms older than O the cookie is not updated, and no error is raised.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                originalPackageManager.updateInstantAppCookie(bytes);
            }
        }

        @Override
        public String[] getSystemSharedLibraryNames() {
            return originalPackageManager.getSystemSharedLibraryNames();
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public List<SharedLibraryInfo> getSharedLibraries(int flags) {
            // Below O it returns null rather than an empty list.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    originalPackageManager.getSharedLibraries(flags) : null;
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public ChangedPackages getChangedPackages(int sequenceNumber) {
            // Below O it returns null without forwarding the sequence number.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    originalPackageManager.getChangedPackages(sequenceNumber) : null;
        }

        @Override
        public FeatureInfo[] getSystemAvailableFeatures() {
            return originalPackageManager.getSystemAvailableFeatures();
        }

        @Override
        public boolean hasSystemFeature(@NonNull String name) {
            return originalPackageManager.hasSystemFeature(name);
        }

        @Override
        public boolean hasSystemFeature(@NonNull String name, int version) {
            // The versioned feature query needs N. On older platforms it returns false, even for
            // features that exist.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    originalPackageManager.hasSystemFeature(name, version) : false;
        }

        @Override
        public ResolveInfo resolveActivity(@NonNull Intent intent, int flags) {
            // Intent-based resolution forwards the Intent unchanged, including any package it
            // names.
            return originalPackageManager.resolveActivity(intent, flags);
        }

        @Override
        public List<ResolveInfo> queryIntentActivities(@NonNull Intent intent, int flags) {
            return originalPackageManager.queryIntentActivities(intent, flags);
        }

        @Override
        public List<ResolveInfo> queryIntentActivityOptions(@Nullable ComponentName caller, @Nullable Intent[] specifics, @NonNull Intent intent, int flags) {
            return originalPackageManager.queryIntentActivityOptions(caller, specifics, intent, flags);
        }

        @Override
        public List<ResolveInfo> queryBroadcastReceivers(@NonNull Intent intent, int flags) {
            return originalPackageManager.queryBroadcastReceivers(intent, flags);
        }

        @Override
        public ResolveInfo resolveService(@NonNull Intent intent, int flags) {
            return originalPackageManager.resolveService(intent, flags);
        }

        @Override
        public List<ResolveInfo> queryIntentServices(@NonNull Intent intent, int flags) {
            return originalPackageManager.queryIntentServices(intent, flags);
        }

        @Override
        public List<ResolveInfo> queryIntentContentProviders(@NonNull Intent intent, int flags) {
            return originalPackageManager.queryIntentContentProviders(intent, flags);
        }

        @Override
        public ProviderInfo resolveContentProvider(@NonNull String name, int flags) {
            // The name here is a provider authority, so it is not translated.
            return originalPackageManager.resolveContentProvider(name, flags);
        }

        @Override
        public List<ProviderInfo> queryContentProviders(@Nullable String processName, int uid, int flags) {
            // Forwards the process name and uid unchanged.
            return originalPackageManager.queryContentProviders(processName, uid, flags);
        }

        @Override
        public InstrumentationInfo getInstrumentationInfo(@NonNull ComponentName className, int flags) throws NameNotFoundException {
            return originalPackageManager.getInstrumentationInfo(className, flags);
        }

        @Override
        public List<InstrumentationInfo> queryInstrumentation(@NonNull String targetPackage, int flags) {
            // The target package is forwarded as given, without translation.
            return originalPackageManager.queryInstrumentation(targetPackage, flags);
        }

        @Override
        public Drawable getDrawable(@NonNull String packageName, int resid, @Nullable ApplicationInfo appInfo) {
            // The package name is translated before the resource lookup. The resource id and
            // ApplicationInfo are forwarded as given.
            return originalPackageManager.getDrawable(translatePackageName(packageName), resid, appInfo);
        }

        @Override
        public Drawable getActivityIcon(@NonNull ComponentName activityName) throws NameNotFoundException {
            return originalPackageManager.getActivityIcon(activityName);
        }

        @Override
        public Drawable getActivityIcon(@NonNull Intent intent) throws NameNotFoundException {
            return originalPackageManager.getActivityIcon(intent);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        @Override
        public Drawable getActivityBanner(@NonNull ComponentName componentName) throws NameNotFoundException {
            // Banner lookups need KITKAT_WATCH. On older platforms they return null.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ?
                    originalPackageManager.getActivityBanner(componentName) : null;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        @Override
        public Drawable getActivityBanner(@NonNull Intent intent) throws NameNotFoundException {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ?
                    originalPackageManager.getActivityBanner(intent) : null;
        }

        @Override
        public Drawable getDefaultActivityIcon() {
            return originalPackageManager.getDefaultActivityIcon();
        }

        @Override
        public Drawable getApplicationIcon(@NonNull ApplicationInfo info) {
            return originalPackageManager.getApplicationIcon(info);
        }

        @Override
        public Drawable getApplicationIcon(@NonNull String packageName) throws NameNotFoundException {
            // Translated so the icon of the installed package is returned when the substitute name
            // is passed.
            return originalPackageManager.getApplicationIcon(translatePackageName(packageName));
        }

        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        @Override
        public Drawable getApplicationBanner(@NonNull ApplicationInfo applicationInfo) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ?
                    originalPackageManager.getApplicationBanner(applicationInfo) : null;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        @Override
        public Drawable getApplicationBanner(@NonNull String packageName) throws NameNotFoundException {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ?
                    originalPackageManager.getApplicationBanner(translatePackageName(packageName)) : null;
        }

        @Override
        public Drawable getActivityLogo(@NonNull ComponentName activityName) throws NameNotFoundException {
            return originalPackageManager.getActivityLogo(activityName);
        }

        @Override
        public Drawable getActivityLogo(@NonNull Intent intent) throws NameNotFoundException {
            return originalPackageManager.getActivityLogo(intent);
        }

        @Override
        public Drawable getApplicationLogo(@NonNull ApplicationInfo info) {
            return originalPackageManager.getApplicationLogo(info);
        }

        @Override
        public Drawable getApplicationLogo(@NonNull String packageName) throws NameNotFoundException {
            return originalPackageManager.getApplicationLogo(translatePackageName(packageName));
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public Drawable getUserBadgedIcon(@NonNull Drawable drawable, @NonNull UserHandle user) {
            // The user-badging methods need LOLLIPOP. Below it they return null instead of the
            // unbadged input.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    originalPackageManager.getUserBadgedIcon(drawable, user) : null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public Drawable getUserBadgedDrawableForDensity(@NonNull Drawable drawable, @NonNull UserHandle user, @Nullable Rect badgeLocation, int badgeDensity) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    originalPackageManager.getUserBadgedDrawableForDensity(drawable, user, badgeLocation, badgeDensity) : null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public CharSequence getUserBadgedLabel(@NonNull CharSequence charSequence, @NonNull UserHandle user) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    originalPackageManager.getUserBadgedLabel(charSequence, user) : null;
        }

        @Nullable
        @Override
        public CharSequence getText(@NonNull String packageName, @StringRes int resid, @Nullable ApplicationInfo appInfo) {
            // Both getText and getXml translate the package name before resolving the resource id
            // against it.
            return originalPackageManager.getText(translatePackageName(packageName), resid, appInfo);
        }

        @Nullable
        @Override
        public XmlResourceParser getXml(@NonNull String packageName, @XmlRes int resid, @Nullable ApplicationInfo appInfo) {
            return originalPackageManager.getXml(translatePackageName(packageName), resid, appInfo);
        }

        @Override
        public CharSequence getApplicationLabel(@NonNull ApplicationInfo info) {
            // Label, icon and logo lookups that take an ApplicationInfo use the package recorded
            // in that object, so no translation applies.
            return originalPackageManager.getApplicationLabel(info);
        }

        @Override
        public Resources getResourcesForActivity(@NonNull ComponentName activityName) throws NameNotFoundException {
            return originalPackageManager.getResourcesForActivity(activityName);
        }

        @Override
        public Resources getResourcesForApplication(@NonNull ApplicationInfo app) throws NameNotFoundException {
            return originalPackageManager.getResourcesForApplication(app);
        }

        @Override
        public Resources getResourcesForApplication(@NonNull String appPackageName) throws NameNotFoundException {
            // Translated so resources load from the installed package when the substitute name is
            // given.
            return originalPackageManager.getResourcesForApplication(translatePackageName(appPackageName));
        }

        @Override
        public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
            // Takes a file path rather than an installed package name, so there is nothing to
            // translate.
            return originalPackageManager.getPackageArchiveInfo(archiveFilePath, flags);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void verifyPendingInstall(int id, int verificationCode) {
            originalPackageManager.verifyPendingInstall(id, verificationCode);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void extendVerificationTimeout(int id, int verificationCodeAtTimeout, long millisecondsToDelay) {
            originalPackageManager.extendVerificationTimeout(id, verificationCodeAtTimeout, millisecondsToDelay);
        }

        @Override
        public void setInstallerPackageName(@NonNull String targetPackage, @Nullable String installerPackageName) {
            originalPackageManager.setInstallerPackageName(targetPackage, installerPackageName);
        }

        @Nullable
        @Override
        public String getInstallerPackageName(@NonNull String packageName) {
            // The result is the real manager's answer for the translated package.
            return originalPackageManager.getInstallerPackageName(translatePackageName(packageName));
        }

        @Override
        public void addPackageToPreferred(@NonNull String packageName) {
            // Both preferred-package edits translate the name before forwarding.
            originalPackageManager.addPackageToPreferred(translatePackageName(packageName));
        }

        @Override
        public void removePackageFromPreferred(@NonNull String packageName) {
            originalPackageManager.removePackageFromPreferred(translatePackageName(packageName));
        }

        @Override
        public List<PackageInfo> getPreferredPackages(int flags) {
            return originalPackageManager.getPreferredPackages(flags);
        }

        @Override
        public void addPreferredActivity(@NonNull IntentFilter filter, int match, @Nullable ComponentName[] set, @NonNull ComponentName activity) {
            originalPackageManager.addPreferredActivity(filter, match, set, activity);
        }

        @Override
        public void clearPackagePreferredActivities(@NonNull String packageName) {
            originalPackageManager.clearPackagePreferredActivities(translatePackageName(packageName));
        }

        @Override
        public int getPreferredActivities(@NonNull List<IntentFilter> outFilters, @NonNull List<ComponentName> outActivities, @Nullable String packageName) {
            // A null packageName stays null through translatePackageName, so the real manager
            // receives the null filter unchanged.
            return originalPackageManager.getPreferredActivities(outFilters, outActivities, translatePackageName(packageName));
        }

        @Override
        public void setComponentEnabledSetting(@NonNull ComponentName componentName, int newState, int flags) {
            originalPackageManager.setComponentEnabledSetting(componentName, newState, flags);
        }

        @Override
        public int getComponentEnabledSetting(@NonNull ComponentName componentName) {
            return originalPackageManager.getComponentEnabledSetting(componentName);
        }

        @Override
        public void setApplicationEnabledSetting(@NonNull String packageName, int newState, int flags) {
            // Enable-state reads and writes by package name translate the name. Component-based
            // variants forward the ComponentName as given.
            originalPackageManager.setApplicationEnabledSetting(translatePackageName(packageName), newState, flags);
        }

        @Override
        public int getApplicationEnabledSetting(@NonNull String packageName) {
            return originalPackageManager.getApplicationEnabledSetting(translatePackageName(packageName));
        }

        @Override
        public boolean isSafeMode() {
            // Forwarded directly, because the query takes no arguments.
            return originalPackageManager.isSafeMode();
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void setApplicationCategoryHint(@NonNull String packageName, int categoryHint) {
            // Forwards the name untranslated, and only on O and later. Older platforms do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                originalPackageManager.setApplicationCategoryHint(packageName, categoryHint);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public PackageInstaller getPackageInstaller() {
            // Below LOLLIPOP it returns null.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    originalPackageManager.getPackageInstaller() : null;
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean canRequestPackageInstalls() {
            // Below O it returns false.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    originalPackageManager.canRequestPackageInstalls() : false;
        }
    }
}
