/*
 * Zips a file or directory tree into a ZIP archive and extracts one back into a directory, using
 * Commons Compress streams. The path and File overloads open a stream and hand it down to
 * zipEntries or unzipEntries, which work on an already open archive stream. Zipping walks the tree
 * with explicit stacks instead of recursion, and unzipping checks each entry's resolved path
 * against the destination before writing.
 */
package cn.calrania.rsq.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class ZipUtils {
    public static void zipPath(String path, String destZipFile) throws IOException {
        File srcFile = new File(path);
        File zipFile = new File(destZipFile);

        zipFile(srcFile, zipFile);
    }

    public static void zipFile(File srcFile, File destZipFile) throws IOException {
        try (OutputStream fos = new FileOutputStream(destZipFile)) {
            zipFileToStream(srcFile, fos);
        }
    }

    public static void zipFileToStream(File srcFile, OutputStream fos) throws IOException {
        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(fos)) {
            zipEntries(srcFile, zos);
        }
    }


    public static void zipEntries(File srcFile, ZipArchiveOutputStream zos) throws IOException {
        // Parallel stacks: each pushed file is paired with the entry path of its parent directory,
        // null for the root, so pushes and pops must stay in step.
        Stack<File> files = new Stack<>();
        Stack<String> entryPaths = new Stack<>();
        // A missing source pushes nothing, so the loop is skipped and no entries are written.
        if (srcFile.exists()) {
            entryPaths.push(null);
            files.push(srcFile);
        }

        while (!files.isEmpty()) {
            File file = files.pop();
            String parentPath = entryPaths.pop();

            if (file.isDirectory()) {

                // Directory entries end with "/" and carry no data, so zipping directory a that
                // holds b.txt gives the entries "a/" and "a/b.txt".
                ZipArchiveEntry e = new ZipArchiveEntry(parentPath == null ? file.getName() + "/"
                        : parentPath + "/" + file.getName() + "/");
                e.setTime(file.lastModified());
                zos.putArchiveEntry(e);

                zos.closeArchiveEntry();

                // listFiles returns null on an I/O error, and the loop condition then adds no
                // children.
                File[] cs = file.listFiles();
                for (int i = 0; cs != null && i < cs.length; i++) {
                    File child = cs[i];
                    // Children are popped in reverse of listFiles order, since the last one pushed
                    // is taken first.
                    String pp = parentPath == null ? file.getName() : parentPath + "/" + file.getName();
                    entryPaths.push(pp);
                    files.push(child);
                }
            } else {
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    ZipArchiveEntry entry = null;
                    if (parentPath == null) {
                        entry = new ZipArchiveEntry(file, file.getName());
                    } else {
                        entry = new ZipArchiveEntry(file, parentPath + "/" + file.getName());
                    }

                    zos.putArchiveEntry(entry);

                    IOUtils.copy(is, zos);

                    zos.closeArchiveEntry();
                } finally {
                    // Closed in finally so the file handle is released even if writing the entry
                    // fails.
                    IOUtils.closeQuietly(is);
                }
            }

        }
    }

    public static void unzipPath(String zipFileName, String dirPath) throws IOException {
        File zipFile = new File(zipFileName);
        File destDirFile = new File(dirPath);

        unzipFile(zipFile, destDirFile);
    }

    public static void unzipFile(File zipFile, File destDirFile) throws IOException {
        try (InputStream is = new FileInputStream(zipFile)) {
            unzipFromStream(is, destDirFile);
        }
    }

    public static void unzipFromStream(InputStream fis, File destDirFile) throws IOException {

        try (ZipArchiveInputStream zis = new ZipArchiveInputStream(fis)) {
            unzipEntries(zis, destDirFile);
        }

    }

    public static void unzipEntries(ZipArchiveInputStream zis, File destDirFile) throws IOException {
        ZipArchiveEntry zipEntry = null;
        // getNextZipEntry returns null after the last entry, which ends the loop.
        while ((zipEntry = zis.getNextZipEntry()) != null) {
            if (zipEntry.isDirectory()) {
                File dirs = new File(destDirFile, zipEntry.getName());
                // Checked before any directory is created, so an entry name that escapes leaves
                // nothing on disk.
                ensureInsideDir(destDirFile, dirs);
                // mkdirs also returns false when the directory appears in the meantime, so
                // existence is tested again and only a still-missing directory is an error.
                if (!dirs.exists() && !dirs.mkdirs()) {
                    //create folder failed, throw exception
                    if (!dirs.exists()) {
                        throw new IOException("could not make directory: " + dirs);
                    }
                }
            } else {
                FileOutputStream fos = null;
                try {
                    File f = new File(destDirFile, zipEntry.getName());
                    ensureInsideDir(destDirFile, f);
                    File parentFile = f.getParentFile();
                    if (!parentFile.exists() && !parentFile.mkdirs()) {
                        //create folder failed, throw exception
                        if (!parentFile.exists()) {
                            throw new IOException("could not make directory: " + parentFile);
                        }
                    }

                    fos = new FileOutputStream(f);
                    // Copies only the current entry's data, because the archive stream reports end
                    // of input at the end of each entry.
                    IOUtils.copy(zis, fos);
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            }

        }
    }

    // rejects entries whose path would resolve outside the destination directory
    private static void ensureInsideDir(File destDirFile, File target) throws IOException {
        // Canonical paths resolve ".." and symbolic links before comparing; with destination /out,
        // the entry "../etc/x" resolves to /etc/x and is rejected.
        String destPath = destDirFile.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator keeps a sibling such as /out2 from passing as inside /out, while
        // the destination itself is still accepted.
        if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
            throw new IOException("entry is outside of the target dir: " + target);
        }
    }

}
