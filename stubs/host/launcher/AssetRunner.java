/*
 * Part of the launcher, the host's side of a run. Robolectric serves the app's assets from the
 * resource APK that aapt built; for a class marked @ApkS this runner hands Robolectric a copy of
 * that APK whose assets/apk.s names the given official app.
 */
package launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class AssetRunner extends RobolectricTestRunner {
    private static final String APK_KEY = "android_resource_apk";
    private static final String APK_S = "assets/apk.s";
    private final String officialPackage;

    public AssetRunner(Class<?> testClass) throws InitializationError {
        this(testClass, testClass.isAnnotationPresent(ApkS.class) ? testClass.getAnnotation(ApkS.class).value() : null);
    }

    public AssetRunner(Class<?> testClass, String officialPackage) throws InitializationError {
        super(testClass);
        this.officialPackage = officialPackage;
    }

    /**
     * Unlike RobolectricTestRunner, which hands the build's properties on as read, a run with an
     * official package gets android_resource_apk pointed at a temporary copy whose assets/apk.s is
     * rewritten.
     */
    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = super.getBuildSystemApiProperties();
        if (officialPackage == null) {
            return properties;
        }
        Properties changed = new Properties();
        changed.putAll(properties);
        try {
            changed.setProperty(APK_KEY, withApkS(new File(properties.getProperty(APK_KEY))).getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return changed;
    }

    private File withApkS(File resourceApk) throws IOException {
        File copy = File.createTempFile("resources-" + officialPackage, ".ap_");
        copy.deleteOnExit();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(resourceApk));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(APK_S.equals(entry.getName())
                        ? ("1 " + officialPackage + "\n").getBytes(StandardCharsets.UTF_8)
                        : in.readAllBytes());
                out.closeEntry();
            }
        }
        return copy;
    }
}
