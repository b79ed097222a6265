package com.renvavik.android.utils;

import android.content.Context;
import android.util.Log;

import com.renvavik.android.activities.MainActivityKt;
import com.renvavik.android.models.FileEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * This is a group of java functions
 */
public class JavaHelper {

    /**
     * This is a function to convert string to md5
     *
     * @param s << the string needs to be converted
     * @return << the string converted to md5
     */
    public static final String md5(final String s) {
        try {
            //Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // across devices.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            //Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The mask stops sign extension, so byte -1 gives "ff" rather than "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // This pads single digits, so 0x0a gives "0a" and the result is always 32 hex
                // characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // This is reached only when MD5 is unavailable.
        return "";
    }

    /**
     * this is a function to copy contents of an input stream
     * to a file
     *
     * @param iStream << the input stream
     * @param file    << target file
     */
    public static void copyInputStreamToFile(InputStream iStream, File file) {
        int nRead;
        byte[] data = new byte[1024];

        try (iStream; OutputStream outStream = new FileOutputStream(file)) {
            //Reading and writing the stream in 1KB chunks
            while ((nRead = iStream.read(data)) > 0) {
                outStream.write(data, 0, nRead);
            }
        } catch (Exception e) {
            // Failures are printed, and the partial file is deleted so the caller sees no file.
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * Unpacks a tar archive into a target directory.
     *
     * @param context         << context of the app
     * @param sourceTarFile   << the Tar file
     * @param targetDirectory << the directory to unpack into
     * @throws FileNotFoundException << if file not found
     * @throws IOException           <<if there is some IO issue
     * @throws ArchiveException      <<File not a tar
     */
    public static List<FileEntry> unTar(
            Context context,
            final File sourceTarFile,
            final File targetDirectory)
            throws FileNotFoundException, IOException, ArchiveException {
        List<File> untaredFiles = new LinkedList<>();

        FileInputStream fileInputStream = new FileInputStream(sourceTarFile);
        ArchiveInputStream archiveInputStream = new ArchiveStreamFactory().createArchiveInputStream("tar", fileInputStream);
        TarArchiveInputStream tarInputStream = (TarArchiveInputStream) archiveInputStream; // create a TarArchiveInputStream object.

        TarArchiveEntry entry;
        try {
            while ((entry = (TarArchiveEntry) tarInputStream.getNextEntry()) != null) {
                // Skip MacOS special files for archiving
                if (entry.getName().contains("._")) continue;

                String fileName = entry.getName();

                // Only one leading "cache/" or "./cache/" is removed, so "cache/a.txt" unpacks to
                // "a.txt" in the target directory.
                if (fileName.startsWith("cache/")) fileName = fileName.replaceFirst("cache/", "");
                if (fileName.startsWith("./cache/")) fileName = fileName.replaceFirst("./cache/", "");

                File outputFile = new File(targetDirectory, fileName);
                // Entries that would land outside the target are skipped one by one here, whereas
                // unzip aborts the whole extraction.
                if (!isInsideDirectory(targetDirectory, outputFile)) {
                    Log.d("AppTag:", "unTar: entry outside of target directory skipped: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory() && !outputFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    outputFile.mkdirs();
                    continue;
                }
                try {
                    // Existing files are never overwritten, but they are still added to the returned
                    // list.
                    if (!outputFile.exists()) {
                        // The tar stream yields only the current entry's bytes, so this copy stops at
                        // the entry's end.
                        try (OutputStream out = new FileOutputStream(outputFile)) {
                            IOUtils.copy(tarInputStream, out);
                        } catch (IOException e) {
                            // A partial file would pass as existing on every later unpacking.
                            outputFile.delete();
                            throw e;
                        }
                        UntarTaskKt.logTar("File created: " + outputFile.getAbsolutePath());
                    } else {
                        UntarTaskKt.logTar("File creation skipped (File already exist): " + outputFile.getAbsolutePath());
                    }

                    untaredFiles.add(outputFile);
                } catch (Exception e) {
                    // A failed entry is logged and left out of the list, and extraction goes on with
                    // the next one.
                    Log.d("AppTag:", "unTar: " + e.getMessage());
                }
            }
        } finally {
            tarInputStream.close();
        }

        ArrayList<FileEntry> fileEntries = new ArrayList<>();
        // Every entry, including an already existing directory, is reported with an absolute path
        // and false.
        for (File file : untaredFiles) fileEntries.add(new FileEntry(file.getAbsolutePath(), false));

        return fileEntries;
    }

    public static ArrayList<FileEntry> unzip(InputStream inputStream, File targetDirectory)
            throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ArrayList<FileEntry> fileEntries = new ArrayList<>();

        MainActivityKt.log("Unzipping file " + inputStream.toString());

        try {
            ZipEntry zipEntry;
            int count;
            byte[] buffer = new byte[8192];
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    // All slashes are removed, so "a/b/" becomes "ab", and "/" becomes empty and
                    // is not listed.
                    String entryName = zipEntry.getName().replaceAll("/", "");
                    if (entryName.length() > 0)
                        fileEntries.add(new FileEntry(entryName, true));
                }

                File file = new File(targetDirectory, zipEntry.getName());
                // One escaping entry throws and stops the unzip. Files already written stay on
                // disk.
                if (!isInsideDirectory(targetDirectory, file))
                    throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
                // Directory entries create themselves, and file entries create their parent
                // directory.
                File dir = zipEntry.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (zipEntry.isDirectory()) continue;

                // Unlike unTar, the name stays relative to the target directory.
                fileEntries.add(new FileEntry(zipEntry.getName(), false));

                // Existing files are overwritten here.
                FileOutputStream fileOutputStream = new FileOutputStream(file);

                try {
                    // A return of -1 marks the end of the current entry, not of the whole archive.
                    while ((count = zipInputStream.read(buffer)) != -1)
                        fileOutputStream.write(buffer, 0, count);
                } finally {
                    fileOutputStream.close();
                }
            }
        } finally {
            zipInputStream.close();
            MainActivityKt.log("Zip stream closed");
        }
        return fileEntries;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The trailing separator keeps a
     * sibling such as "/data/out2" from matching the base "/data/out". The base directory itself
     * also counts as inside.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
}
