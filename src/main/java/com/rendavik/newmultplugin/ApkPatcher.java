/*
 * Builds an installable copy of this plug-in from a template APK and starts its install.
 * patchAsync runs patch off the main thread. patch copies every entry of the template zip into a
 * file in the cache directory and sends only the manifest through patchManifest. patchManifest
 * parses the binary XML, writes this app's package, label and provider values into it, and
 * serialises it again. The path given to the callback is the one installApk later takes.
 */
package com.rendavik.newmultplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rendavik.newmultplugin.bean.Constact;
import com.rendavik.newmultplugin.binxml.AxmlFile;
import com.rendavik.newmultplugin.manifest.LabelPatcher;
import com.rendavik.newmultplugin.manifest.PackagePatcher;
import com.rendavik.newmultplugin.manifest.ProviderPatcher;
import com.rendavik.newmultplugin.utils.InstallFileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Self-upgrade: builds this plug-in for the other bitness from the template APK kept in
 * Constact's directory for that bitness, with this app's package, label and provider authorities
 * in its manifest, and hands it to the system installer.
 */
public class ApkPatcher {
    private static final String TEMPLATE_NAME = "plugin.apk";
    private static final String MANIFEST_NAME = "AndroidManifest.xml";
    private static ApkPatcher instance;

    public interface PatchCallback {
        void onPatched(boolean result, String apkPath);
    }

    public static synchronized ApkPatcher getInstance() {
        if (instance == null) {
            instance = new ApkPatcher();
        }
        return instance;
    }

    /**
     * Patches on a worker thread; the callback runs on the main thread, with the new APK's path,
     * or false and null when there is no template or it can't be patched.
     */
    public void patchAsync(boolean is64bit, Context context, PatchCallback callback) {
        new Thread(() -> {
            String apkPath = null;
            try {
                apkPath = patch(is64bit, context);
            } catch (Exception e) {
                // Any exception from patch, whether from I/O or manifest parsing, is only logged,
                // so the callback still runs, with false.
                Log.e("ROM_DEBUG", "patch failed", e);
            }
            boolean result = apkPath != null;
            String path = apkPath;
            // The result and path are copied into effectively final locals because the posted
            // lambda can't capture apkPath, which is reassigned.
            new Handler(Looper.getMainLooper()).post(() -> callback.onPatched(result, path));
        }).start();
    }

    private String patch(boolean is64bit, Context context) throws Exception {
        File template = new File(is64bit ? Constact.CASH_64_DIR_PATH : Constact.CASH_32_DIR_PATH, TEMPLATE_NAME);
        if (!template.isFile()) {
            Log.e("ROM_DEBUG", "no template: " + template);
            return null;
        }
        // The name depends only on bitness, so each patch overwrites the earlier output for that
        // bitness.
        File target = new File(context.getCacheDir(), (is64bit ? "upgrade64" : "upgrade32") + ".apk");
        // try-with-resources closes the zip output, which finishes the archive, before the path is
        // returned.
        try (ZipFile zip = new ZipFile(template);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                byte[] data;
                try (InputStream in = zip.getInputStream(entry)) {
                    // Only the entry named exactly AndroidManifest.xml at the zip root is patched;
                    // every other entry is copied byte for byte.
                    data = MANIFEST_NAME.equals(entry.getName()) ? patchManifest(in, context) : in.readAllBytes();
                }
                // A fresh ZipEntry carrying only the name is written, so every entry gets the
                // stream's default method, deflate, whatever method the template used.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
        return target.getAbsolutePath();
    }

    private byte[] patchManifest(InputStream in, Context context) throws Exception {
        AxmlFile manifest = new AxmlFile();
        manifest.read(in);
        String packageName = context.getPackageName();
        // All three patchers edit the same parsed manifest in place. Every apply has to run before
        // write, which serialises their combined edits.
        PackagePatcher packagePatcher = new PackagePatcher(manifest);
        packagePatcher.setPackageName(packageName);
        packagePatcher.apply();
        LabelPatcher labelPatcher = new LabelPatcher(manifest);
        // The label is the one the package manager loads for this app, which may come from a
        // resource.
        labelPatcher.setLabel(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        labelPatcher.apply();
        ProviderPatcher providerPatcher = new ProviderPatcher(manifest);
        providerPatcher.setPackageName(packageName);
        providerPatcher.apply();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        manifest.write(bytes);
        return bytes.toByteArray();
    }

    /**
     * Starts the system installer on the APK through InstallFileProvider.
     */
    public static void installApk(Activity activity, String apkPath) {
        Uri uri = InstallFileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The installer gets a content URI, not a file path. FLAG_GRANT_READ_URI_PERMISSION lets
        // it read that URI, and NEW_TASK starts it in a task of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
