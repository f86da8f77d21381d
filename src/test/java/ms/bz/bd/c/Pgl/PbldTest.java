/*
 * Checks that pbld.i copies a named library out of the app's APK from the first listed ABI whose
 * lib folder holds it. It also checks that when no listed ABI holds the file, the call throws b1.
 */
package ms.bz.bd.c.Pgl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PbldTest {

    @Test
    public void copiesTheLibraryOfTheFirstAbiThatHoldsItAndFailsForAMissingOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A zip built in the cache dir serves as the APK. The armeabi-v7a entry holds three bytes
        // and the arm64-v8a entry four, so the copied bytes show which entry was used.
        File apk = new File(context.getCacheDir(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/armeabi-v7a/libx.so"));
            zip.write(new byte[] {1, 2, 3});
            zip.putNextEntry(new ZipEntry("lib/arm64-v8a/libx.so"));
            zip.write(new byte[] {4, 5, 6, 7});
        }
        // Pointing sourceDir at the zip and clearing splitSourceDirs leaves that zip as the only
        // APK path in the application info.
        context.getApplicationInfo().sourceDir = apk.getPath();
        context.getApplicationInfo().splitSourceDirs = null;

        File destination = new File(context.getCacheDir(), "libx.so");
        // The zip has no x86 entry, so arm64-v8a, the next ABI in the array, is expected to supply
        // {4, 5, 6, 7}. This holds even though armeabi-v7a was written to the zip first, because
        // the array order decides.
        new pbld().i(context, new String[] {"x86", "arm64-v8a", "armeabi-v7a"}, "libx.so", destination, null);
        assertArrayEquals(new byte[] {4, 5, 6, 7}, Files.readAllBytes(destination.toPath()));

        try {
            new pbld().i(context, new String[] {"x86"}, "libx.so", new File(context.getCacheDir(), "y"), null);
            fail("no ABI asked for holds the file");
        } catch (b1 expected) {
            assertTrue(expected.getMessage().contains("arm64-v8a"));
        }
    }
}
