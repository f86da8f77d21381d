/*
 * Extracts a named native library from the app's installed APKs into a destination file. i first
 * calls findLibrary, which searches the base APK and then any split APKs, trying each requested
 * ABI under lib/<abi>/<filename>. On a match, i copies the entry to the destination in up to five
 * attempts and then sets its permissions. With no match, it asks findAbisWithFile which ABIs do
 * carry the file and throws b1 with both lists. The ZipFile that findLibrary opens stays open
 * until i's finally block closes it.
 */
package ms.bz.bd.c.Pgl;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class pbld implements h1.pgla {

    /**
     * Pairs an entry with the still-open ZipFile it came from, because the entry's bytes can only
     * be read through that archive.
     */
    private final static class LibraryEntry {
        public ZipFile zipFile;

        public ZipEntry entry;

        public LibraryEntry(ZipFile zipFile, ZipEntry entry) {
            this.zipFile = zipFile;
            this.entry = entry;
        }
    }

    /**
     * Returns the first entry found, or null when no source APK holds lib/<abi>/<filename> for any
     * given ABI. On a match the returned ZipFile is left open and the caller must close it.
     */
    private static LibraryEntry findLibrary(final Context context, final String[] abis, final String filename, j1 logger) {
        ApplicationInfo appinfo = context.getApplicationInfo();
        final String[] sources;
        // Example: with two splits, sources becomes [sourceDir, split0, split1], so the base APK
        // is always searched first.
        if (appinfo.splitSourceDirs == null || appinfo.splitSourceDirs.length == 0) {
            sources = new String[] {
                    appinfo.sourceDir
            };
        } else {
            // Pad the APK Splits entries and put "base" APK first
            sources = new String[appinfo.splitSourceDirs.length + 1];
            sources[0] = appinfo.sourceDir;
            System.arraycopy(appinfo.splitSourceDirs, 0, sources, 1, appinfo.splitSourceDirs.length);
        }

        for (String sourceApk : sources) {
            ZipFile zipFile = null;

            int tries = 5;
            // Opening is attempted up to five times; if every attempt throws, this APK is skipped
            // without any error.
            while (tries-- > 0 && zipFile == null) {
                try {
                    // Open the APK file
                    zipFile = new ZipFile(new File(sourceApk), ZipFile.OPEN_READ);
                } catch (IOException ignored) {
                }
            }

            // Did we manage to open the APK ?
            if (zipFile != null) {
                tries = 5;
                while (tries-- > 0) {
                    // Walk through available ABIs
                    for (String abi : abis) {
                        // Look for the library
                        final String entryName = "lib" + File.separatorChar + abi + File.separatorChar + filename;

                        // Formatted but not logged
                        String.format(Locale.US, "Looking for %s in APK %s...", entryName, sourceApk);
                        ZipEntry entry = zipFile.getEntry(entryName);

                        if (entry != null) {
                            return new LibraryEntry(zipFile, entry);
                        }
                    }
                }

                // Reached only when no ABI matched, so the archive is closed before the next APK
                // is tried.
                try {
                    // Close the APK file
                    zipFile.close();
                } catch (IOException ignored) {
                    // Ignored...
                }
            }
        }

        return null;
    }

    /**
     * Used only to build the failure report. It scans every entry of every openable APK and
     * collects the ABI directory names that hold the file. The HashSet merges duplicates across
     * APKs and gives no order; APKs that fail to open are skipped.
     */
    private static String[] findAbisWithFile(Context context, String filename) {
        // group(1) matches a single path segment with no separator, so lib/x86/libfoo.so yields
        // "x86" while deeper paths do not match.
        Pattern pattern = Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + filename);
        Set<String> abis = new HashSet<String>();

        ApplicationInfo appinfo = context.getApplicationInfo();
        final String[] sources;
        if (appinfo.splitSourceDirs == null || appinfo.splitSourceDirs.length == 0) {
            sources = new String[] {
                    appinfo.sourceDir
            };
        } else {
            // Pad the APK Splits entries and put "base" APK first
            sources = new String[appinfo.splitSourceDirs.length + 1];
            sources[0] = appinfo.sourceDir;
            System.arraycopy(appinfo.splitSourceDirs, 0, sources, 1, appinfo.splitSourceDirs.length);
        }

        for (String sourceApk : sources) {
            ZipFile zipFile;
            try {
                // Open the APK file
                zipFile = new ZipFile(new File(sourceApk), ZipFile.OPEN_READ);
            } catch (IOException ignored) {
                continue;
            }

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                Matcher matcher = pattern.matcher(entry.getName());
                if (matcher.matches()) {
                    abis.add(matcher.group(1));
                }
            }

            try {
                zipFile.close();
            } catch (IOException ignored) {
                // Ignored...
            }
        }

        return abis.toArray(new String[abis.size()]);
    }

    /**
     * Returns after a successful copy, and also returns without error once five attempts have
     * failed. It throws b1 only when no APK holds the file.
     */
    public final void i(final Context context, final String[] abis, final String filename, final File destination, j1 logger) {
        LibraryEntry source = null;
        try {
            source = findLibrary(context, abis, filename, logger);

            if (source != null) {
                int tries = 5;
                while (tries-- > 0) {
                    // Formatted but not logged
                    String.format(Locale.US, "Found %s! Extracting...", filename);

                    // A missing destination is created first; if creation fails or throws, that
                    // attempt is used up and the loop retries.
                    if (!destination.exists()) {
                        try {
                            if (!destination.createNewFile()) {
                                continue;
                            }
                        } catch (IOException ioe) {
                            continue;
                        }
                    }

                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        inputStream = source.zipFile.getInputStream(source.entry);
                        outputStream = new FileOutputStream(destination);

                        byte[] buffer = new byte[4096];
                        int read;
                        long count = 0;

                        // Copies in 4096-byte chunks and tallies the bytes written, for the size
                        // check below.
                        while ((read = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, read);
                            count += read;
                        }

                        // Flushing and syncing force the bytes to disk before the length check, so
                        // destination.length() reflects what was written.
                        outputStream.flush();
                        outputStream.getFD().sync();

                        // A size mismatch, for example 10240 bytes copied but 8192 on disk,
                        // discards this attempt; the finally block still closes both streams.
                        if (count != destination.length()) {
                            continue;
                        }
                    } catch (IOException e) {
                        continue;
                    } finally {
                        closeQuietly(inputStream);
                        closeQuietly(outputStream);
                    }

                    // Makes the file readable and executable by all users; setWritable(true)
                    // grants write access to the owner only.
                    destination.setReadable(true, false);
                    destination.setExecutable(true, false);
                    destination.setWritable(true);
                    return;
                }

                return;
            }

            String[] foundAbis;
            try {
                foundAbis = findAbisWithFile(context, filename);
            } catch (Exception e) {
                // If the scan itself throws, the exception text is reported in place of ABI names,
                // so the report still carries a cause.
                foundAbis = new String[] {
                    e.toString()
                };
            }

            throw new b1(filename, abis, foundAbis);
        } finally {
            // Closes the archive findLibrary left open, on every exit path including the throw.
            if (source != null && source.zipFile != null) {
                try {
                    source.zipFile.close();
                } catch (IOException ignored) {
                    // Ignored...
                }
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Ignored...
            }
        }
    }
}
