package com.talvario.sdkplayground.qa;

import com.talvario.drivewell.app.DwApplication;

/**
 * DwApplication as Robolectric hosts it (robolectric.properties names this class). On a device the
 * class loader reports a Package for any name, so AppConfiguration's component check
 * (Package.getPackage of the applicationId) passes; on the JVM only packages that hold a loaded
 * class have one. Living in the applicationId's package gives it one. Also, a device names the main
 * process after the package (ApplicationInfo.processName); Robolectric leaves it null, and WorkManager
 * then sees a "secondary process" and runs no work. And a device's working network is "validated", which
 * WorkManager's CONNECTED constraint needs; Robolectric's default network is not. onCreate sets both, and grants
 * the manifest's install-time permissions and installs its content providers, as a device does before the app starts.
 * A device starts each process afresh; Robolectric keeps static fields between tests of one JVM, so
 * onCreate first drops the singletons and bus subscribers an earlier test's Application left (resetStatics).
 * Maven runs test classes in parallel JVMs, each with the stand-in on a port of its own (backend.port), which
 * replaces the port of R.string.server_endpoint. Nothing else differs.
 */
public class HostDwApplication extends DwApplication {
    private static boolean started;
    private static java.util.Set<String> normal;

    @Override
    public void onCreate() {
        if (normal == null) { // read once per JVM, before the reset: the window in which an earlier test's threads log stays short
            normal = new java.util.HashSet<>();
            String platform = String.valueOf(android.app.Activity.class.getClassLoader().getResource("android/app/Activity.class"));
            for (android.content.pm.PermissionInfo p : getPackageManager().getPackageArchiveInfo(platform.substring(
                    platform.indexOf("file:") + 5, platform.indexOf('!')), android.content.pm.PackageManager.GET_PERMISSIONS).permissions) {
                if (p.getProtection() == android.content.pm.PermissionInfo.PROTECTION_NORMAL) {
                    normal.add(p.name);
                }
            }
        }
        if (started) {
            resetStatics();
        }
        started = true;
        getApplicationInfo().processName = getPackageName();
        // a device grants the install-time (normal) permissions the manifest asks for before the app starts (Firebase
        // measurement checks INTERNET, a tag user's sign-in BLUETOOTH), and installs the manifest's content providers
        // (ProcessLifecycleOwnerInitializer) before Application.onCreate; Robolectric does neither by default. The
        // protection levels are the platform's: its manifest, in the android-all jar (Robolectric's own table has 5 permissions)
        try {
            android.content.pm.PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS | android.content.pm.PackageManager.GET_PROVIDERS);
            for (String p : info.requestedPermissions) {
                if (normal.contains(p)) {
                    org.robolectric.Shadows.shadowOf(this).grantPermissions(p);
                }
            }
            for (android.content.pm.ProviderInfo p : info.providers) {
                ((android.content.ContentProvider) Class.forName(p.name).getDeclaredConstructor().newInstance()).attachInfo(this, p);
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        android.net.ConnectivityManager cm = getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        org.robolectric.shadows.ShadowNetworkCapabilities sc = org.robolectric.Shadows.shadowOf(caps);
        sc.addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        sc.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        sc.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // the SDK singletons CLog.init asks for, made before CLog's lock is taken: an earlier test's thread that makes one
        // (a SyncWorker's AppConfiguration) logs while it holds that class's lock, and init would wait for it under CLog's
        com.talvario.sdk.CoreEnv env = new com.talvario.sdk.DefaultCoreEnv(this);
        env.getConfiguration();
        env.getInternalConfiguration();
        com.talvario.sdk.RemoteActionDispatcher.get(env);
        androidx.work.WorkManager.getInstance(this);
        // a new log writer, started at once under CLog's lock: an earlier test's threads that log or ask for an upload
        // (SyncWorker, TickUploader) would otherwise reach a writer that isn't started yet, and its thread dies
        synchronized (com.talvario.sdk.CLog.class) {
            com.talvario.sdk.CLog.reset();
            com.talvario.sdk.CLog.init(this);
        }
        super.onCreate();
    }

    /** Threads alive when a test's Application ended: on a device their process is gone with it. */
    private static final java.util.Set<Thread> ended = java.util.Collections.synchronizedSet(
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>()));

    /**
     * Robolectric ends each test's Application here, but its threads live on in this JVM. What one of them throws later
     * (a looper's message after the test, when Robolectric has no ActivityThread) is printed; it would otherwise reach
     * CMTUncaughtExceptionHandler, which ends the JVM in the middle of a later test. The running test's threads still do.
     */
    @Override
    public void onTerminate() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread()) {
                ended.add(t);
            }
        }
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        if (!(app instanceof EndedThreads)) {
            Thread.setDefaultUncaughtExceptionHandler(new EndedThreads(app));
        }
        super.onTerminate();
    }

    private static final class EndedThreads implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler app;

        EndedThreads(Thread.UncaughtExceptionHandler app) {
            this.app = app;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if (ended.contains(t) || app == null) {
                System.err.println("uncaught in " + t.getName() + (app == null ? "" : ", a thread of an ended test"));
                e.printStackTrace();
            } else {
                app.uncaughtException(t, e);
            }
        }
    }

    @Override
    public com.talvario.sdk.types.ServiceConfiguration getServiceConfiguration() {
        com.talvario.sdk.types.ServiceConfiguration c = super.getServiceConfiguration();
        String port = System.getProperty("backend.port");
        return port == null ? c : new com.talvario.sdk.types.ServiceConfiguration(c.getCmtApiKey(),
                c.getEndpoint().replaceFirst(":\\d+$", ":" + port), c.isReleaseMode(), c.getTripRecordingService(),
                c.getAnomalyReceiver(), c.getValidCountries());
    }

    /** WorkManager, Sdk/CLog state, and the app classes' static singletons (instance…) and cached Contexts/SharedPreferences. */
    private static void resetStatics() {
        String cls = "com/talvario/drivewell/app/DwApplication.class";
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        try { // getInstance falls back to sDefaultInstance: drop it too, or later tests get the first test's WorkManager
            java.lang.reflect.Field f = androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            f.setAccessible(true);
            f.set(null, null);
            f = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null); // with the earlier tests' receivers
            // a new process's ProcessLifecycleOwner: no activity started yet, no observers of the earlier app
            Object owner = androidx.lifecycle.ProcessLifecycleOwner.get();
            Object[][] fresh = {{"mStartedCounter", 0}, {"mResumedCounter", 0}, {"mPauseSent", true}, {"mStopSent", true},
                    {"mRegistry", new androidx.lifecycle.LifecycleRegistry((androidx.lifecycle.LifecycleOwner) owner)}};
            for (Object[] v : fresh) {
                f = owner.getClass().getDeclaredField((String) v[0]);
                f.setAccessible(true);
                f.set(owner, v[1]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        com.talvario.sdk.Sdk.initialized = false;
        // a new process has a new bus: drop the subscribers of the earlier test's screens
        for (String name : new String[] {"handlersByType", "producersByType"}) {
            try {
                java.lang.reflect.Field f = com.squareup.otto.Bus.class.getDeclaredField(name);
                f.setAccessible(true);
                ((java.util.Map<?, ?>) f.get(com.talvario.sdk.bus.BusProvider.bus)).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        java.nio.file.Path path;
        try {
            path = java.nio.file.Paths.get(HostDwApplication.class.getClassLoader().getResource(cls).toURI());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        java.nio.file.Path root = java.nio.file.Paths.get(path.toString().substring(0, path.toString().length() - cls.length()));
        if (singletonClasses == null) {
            singletonClasses = new java.util.ArrayList<>();
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(root.resolve("com/talvario"))) {
                files.filter(f -> f.toString().endsWith(".class")).forEach(f -> {
                    String name = root.relativize(f).toString().replace('/', '.').replace(".class", "");
                    try {
                        Class<?> c = Class.forName(name, false, HostDwApplication.class.getClassLoader());
                        for (java.lang.reflect.Field fld : c.getDeclaredFields()) {
                            int m = fld.getModifiers();
                            // instance fields typed as an interface too (AppConfiguration's Configuration); not TrustKitManager, whose TrustKit inits once per JVM
                            if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)
                                    && (fld.getType().isAssignableFrom(c) && c != com.talvario.sdk.TrustKitManager.class && fld.getName().matches("(?i)s?instance|\\w*Instance")
                                    || android.content.Context.class.isAssignableFrom(fld.getType())
                                    || android.content.SharedPreferences.class.isAssignableFrom(fld.getType()))) {
                                fld.setAccessible(true);
                                singletonClasses.add(fld);
                            }
                        }
                    } catch (Throwable ignored) {
                        // classes that don't load here (missing optional libraries) hold no singleton in use
                    }
                });
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        for (java.lang.reflect.Field f : singletonClasses) {
            try {
                f.set(null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static java.util.List<java.lang.reflect.Field> singletonClasses;
}
