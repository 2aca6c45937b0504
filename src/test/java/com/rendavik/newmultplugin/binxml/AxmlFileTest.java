/*
 * Checks the binary manifest model against real aapt output. compiledManifest builds an APK with
 * Device.buildApk and pulls out its AndroidManifest.xml, read parses that into an AxmlFile, and
 * write serialises it again. Tests compare the written bytes with the input, patch the package,
 * label and provider authority and parse the result back, and feed a hand-built string pool chunk
 * straight through StringPool, AxmlReader and AxmlWriter. Running them needs aapt on the PATH and
 * the framework APK at Device.FRAMEWORK_RES.
 */
package com.rendavik.newmultplugin.binxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.rendavik.newmultplugin.manifest.LabelPatcher;
import com.rendavik.newmultplugin.manifest.PackagePatcher;
import com.rendavik.newmultplugin.manifest.ProviderPatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipFile;

import launcher.Device;

import org.junit.Test;

/** A compiled AndroidManifest.xml read, patched, written and read back. */
public class AxmlFileTest {
    private static byte[] compiledManifest() throws Exception {
        return compiledManifest("template");
    }

    private static byte[] compiledManifest(String label) throws Exception {
        // The label is spliced into the XML as it is, so it must hold no quote, '<' or '&'; the
        // provider authority starts with the template package, which the patch test relies on.
        try (ZipFile apk = new ZipFile(Device.buildApk("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.huihu.multplugin00\"><application android:label=\"" + label + "\">"
                + "<activity android:name=\"p.Main\" />"
                + "<provider android:name=\"p.Files\" android:authorities=\"com.huihu.multplugin00.fileProvider\" />"
                + "</application></manifest>"))) {
            return apk.getInputStream(apk.getEntry("AndroidManifest.xml")).readAllBytes();
        }
    }

    private static AxmlFile read(byte[] bytes) throws Exception {
        AxmlFile file = new AxmlFile();
        file.read(new ByteArrayInputStream(bytes));
        return file;
    }

    private static byte[] write(AxmlFile file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        file.write(out);
        return out.toByteArray();
    }

    private static String attribute(AxmlFile file, XmlNode node, String name) {
        StringPool pool = file.getStringBlock();
        // Looks the attribute up by the string-pool index of its name and turns the value index
        // back into text; node must be an XmlElement or the cast throws.
        return pool.getString(((XmlElement) node).getAttributeValue(pool.indexOfString(name)));
    }

    @Test
    public void unchangedFileIsWrittenBackByteForByte() throws Exception {
        byte[] manifest = compiledManifest();
        // Any change in how read or write handles a chunk, padding or offset shows up here as a
        // byte difference.
        assertArrayEquals(manifest, write(read(manifest)));
    }

    @Test
    public void patchersChangePackageLabelAndAuthorities() throws Exception {
        AxmlFile file = read(compiledManifest());
        PackagePatcher packagePatcher = new PackagePatcher(file);
        packagePatcher.setPackageName("com.example.plugin");
        packagePatcher.apply();
        LabelPatcher labelPatcher = new LabelPatcher(file);
        labelPatcher.setLabel("分身");
        labelPatcher.apply();
        ProviderPatcher providerPatcher = new ProviderPatcher(file);
        providerPatcher.setPackageName("com.example.plugin");
        providerPatcher.apply();

        // Parses the written bytes again, so the checks below see what was serialised, not the
        // in-memory objects the patchers changed.
        AxmlFile patched = read(write(file));
        XmlNode application = patched.findApplication();
        assertEquals("com.example.plugin", attribute(patched, patched.findManifest(), "package"));
        assertEquals("分身", attribute(patched, application, "label"));
        // The activity's name survives the patches; children keep the order of the source XML,
        // activity first and provider second.
        assertEquals("p.Main", attribute(patched, application.getChildren().get(0), "name"));
        // Only the template package prefix of the authority is replaced:
        // com.huihu.multplugin00.fileProvider becomes com.example.plugin.fileProvider.
        assertEquals("com.example.plugin.fileProvider", attribute(patched, application.getChildren().get(1), "authorities"));
    }

    @Test
    public void longStringsAreRead() throws Exception {
        // 200 characters is above 127, so if aapt writes the pool as UTF-8, both of its length
        // prefixes take the two-byte form.
        String label = "分".repeat(200);
        AxmlFile file = read(compiledManifest(label));
        assertEquals(label, attribute(file, file.findApplication(), "label"));
    }

    /** A string pool chunk holding "ab" and one style, whose ints follow the string data. */
    private static byte[] poolWithStyle(int... style) {
        // Seven header ints (28 bytes) and two offset words put the string data at 36. 'ab' with
        // its length and zero terminator takes 8 more bytes, so the style ints start at 44 and the
        // chunk is 44 plus 4 per int: 60 bytes for four.
        ByteBuffer chunk = ByteBuffer.allocate(44 + 4 * style.length).order(ByteOrder.LITTLE_ENDIAN);
        chunk.putInt(0x001C0001).putInt(chunk.capacity()).putInt(1).putInt(1).putInt(0).putInt(36).putInt(44)
                .putInt(0).putInt(0).putShort((short) 2).putChar('a').putChar('b').putShort((short) 0);
        for (int word : style) {
            chunk.putInt(word);
        }
        return chunk.array();
    }

    @Test
    public void stylesAreWrittenBackAndUntrimmedStringsAdded() throws Exception {
        // One style with three ints before its -1 and one with -1 alone; both must survive the
        // read and write unchanged.
        for (byte[] chunk : new byte[][]{poolWithStyle(0, 0, 1, -1), poolWithStyle(-1)}) {
            AxmlReader reader = new AxmlReader(new ByteArrayInputStream(chunk), false);
            // Consumes the first int itself, so readFrom starts on the chunk's size word.
            reader.readInt();
            StringPool pool = new StringPool();
            pool.readFrom(reader);
            pool.updateOffsets();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pool.write(new AxmlWriter(out, false));
            assertArrayEquals(chunk, out.toByteArray());
            // ' ab ' differs from the stored 'ab' only by its spaces; it must come back with them,
            // not be matched to the trimmed 'ab'.
            assertEquals(" ab ", pool.getString(pool.getOrAddString(" ab ")));
        }
    }

    @Test
    public void fileThatIsNotAxmlIsRefused() {
        // Bytes that are not a compiled manifest must raise exactly this message rather than some
        // other failure.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> read("PK\3\4 not a manifest".getBytes()));
        assertEquals("Not valid AXML format", refused.getMessage());
    }
}
