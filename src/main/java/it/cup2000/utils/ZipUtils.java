/*
 * Packs a file or directory tree into a zip archive and extracts an archive into a directory, each
 * through a worker object created for the one call. Zipper walks the source tree depth-first and
 * writes a directory's entry before its contents, while Unzipper streams the entries to disk one
 * by one. Both report every file or directory they handle to a FileOperationCallback and close the
 * archive stream in a finally block. The shorter overloads fill in a filter that accepts every
 * name and a callback that does nothing.
 */
package it.cup2000.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ZipUtils {
    private static final Logger logger = Logger.getLogger(ZipUtils.class.getName());

    private static final FileOperationCallback DO_NOTHING_CALLBACK = new FileOperationCallback() {
        @Override
        public void completed(File file) {
        }
    };
    private static final FilenameFilter ACCEPT_ALL_FILES = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return true;
        }
    };

    private static final class Unzipper {
        private final byte[] buf = new byte[10 * 1024];
        private final FileOperationCallback callback;

        private Unzipper(FileOperationCallback callback) {
            this.callback = callback;
        }

        public void unzip(String zip, String destDir) throws IOException {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            ZipEntry entry;
            try {
                // Canonical form of the destination, computed once and used by checkInside to
                // compare each entry's resolved path against it.
                String basePath = new File(destDir, ".").getCanonicalPath();
                while ((entry = zis.getNextEntry()) != null) {
                    File destFile = new File(destDir, entry.getName());
                    // This check runs before anything is created for the entry, so an entry such
                    // as "../x" stops the extraction with an IOException. Entries already written
                    // stay on disk.
                    checkInside(basePath, destFile, entry.getName());
                    if (entry.isDirectory()) {
                        // An existing directory is left as it is, but the callback below is still
                        // invoked for it.
                        if (!destFile.exists()) {
                            destFile.mkdirs();
                            logger.info("unzip[D]: " + destFile);
                        }
                    } else {
                        // Parents are created here because an archive need not list a directory
                        // entry before the files inside it.
                        destFile.getParentFile().mkdirs();

                        FileOutputStream fos = new FileOutputStream(destFile);

                        BufferedOutputStream dest = new BufferedOutputStream(fos, buf.length);
                        int count;
                        logger.info("unzip[F]: " + destFile);
                        try {
                            // getNextEntry has positioned the stream on this entry, so -1 marks
                            // the end of the entry, not of the archive.
                            while ((count = zis.read(buf)) != -1) {
                                dest.write(buf, 0, count);
                            }
                        } finally {
                            dest.close();
                        }
                    }

                    callback.completed(destFile);
                }
            } finally {
                zis.close();
            }
        }

        /**
         * The separator is appended so that a sibling does not pass as inside: with base /out, the
         * path /out2/f does not start with "/out/". Equality with basePath accepts an entry that
         * resolves to the destination itself, such as "./".
         */
        private static void checkInside(String basePath, File destFile, String entryName) throws IOException {
            String destPath = destFile.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!destPath.equals(basePath) && !destPath.startsWith(prefix)) {
                throw new IOException("Voce dello zip fuori dalla directory di destinazione: " + entryName);
            }
        }
    }

    /**
     * The output stream is opened in the constructor and closed by zip(String), so each instance
     * serves a single archive. currentDir holds the names of the directories between the root and
     * the element being written.
     */
    private static final class Zipper {
        private final ZipOutputStream zipOS;
        private final List<String> currentDir = new ArrayList<String>();
        private final byte[] buf = new byte[10 * 1024];
        private final FileOperationCallback callback;
        private final FilenameFilter filenameFilter;

        private Zipper(String dstFile, FileOperationCallback callback, FilenameFilter filenameFilter) throws FileNotFoundException {
            // The output buffer is twice the copy buffer, 20 KB, and level 9 is the strongest
            // Deflater compression.
            zipOS = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dstFile), buf.length * 2));
            zipOS.setLevel(9);
            this.callback = callback;
            this.filenameFilter = filenameFilter;
        }

        public void zip(String srcPath) throws IOException {
            try {
                zip(new File(srcPath), 0);
            } finally {
                zipOS.close();
            }
        }

        /**
         * level is the depth below the element passed in. At level 0 that element gets no
         * directory entry of its own, so its children at level 1 are stored relative to it.
         */
        private void zip(File srcPath, int level) throws IOException {
            if (srcPath.isDirectory()) {
                // dobbiamo scrivere una dir
                if (level > 0) {
                    // la dir radice non viene aggiunta come voce dello zip
                    String relativePath = StringUtils.collectionToDelimitedString(currentDir, "", "", "/") + srcPath.getName();
                    logger.info("zip[D]: " + relativePath + "/");
                    zipOS.putNextEntry(new ZipEntry(relativePath + "/"));
                    zipOS.closeEntry();
                }
                callback.completed(srcPath);

                // The filter decides which children of every directory are archived; a rejected
                // directory name skips its whole subtree.
                String[] files = srcPath.list(filenameFilter);

                // tengo traccia della path relativa per le voci contenute
                if (level > 0) {
                    // Pushed after this directory's own entry is written and popped after its
                    // children, so while the children are written currentDir ends with this
                    // directory's name.
                    currentDir.add(srcPath.getName());
                }

                for (String f : files) {
                    zip(new File(srcPath, f), level + 1);
                }
                if (level > 0) {
                    currentDir.remove(currentDir.size() - 1);
                }
            } else {
                // dobbiamo scrivere un file
                InputStream in = new FileInputStream(srcPath);

                String relativePath = StringUtils.collectionToDelimitedString(currentDir, "", "", "/") + srcPath.getName();
                zipOS.putNextEntry(new ZipEntry(relativePath));

                logger.info("zip[F]: " + relativePath);
                try {
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        zipOS.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                    // closeEntry also runs when the copy fails, before the IOException reaches
                    // zip(String), which then closes the archive.
                    zipOS.closeEntry();
                }
                callback.completed(srcPath);
            }
        }
    }


    public static void zip(String srcPath, String dstFile, FilenameFilter filter, FileOperationCallback callback) throws IOException {
        new Zipper(dstFile, callback, filter).zip(srcPath);
    }

    public static void unzip(String zip, String destDir, FileOperationCallback callback) throws IOException {
        new Unzipper(callback).unzip(zip, destDir);
    }


    public static void zip(String srcPath, String dstFile, FileOperationCallback callback) throws IOException {
        zip(srcPath, dstFile, ACCEPT_ALL_FILES, callback);
    }

    public static void zip(String srcPath, String dstFile, FilenameFilter filter) throws IOException {
        zip(srcPath, dstFile, filter, DO_NOTHING_CALLBACK);
    }

    public static void zip(String srcPath, String dstFile) throws IOException {
        zip(srcPath, dstFile, ACCEPT_ALL_FILES, DO_NOTHING_CALLBACK);
    }

    public static void unzip(String zip, String destDir) throws IOException {
        unzip(zip, destDir, DO_NOTHING_CALLBACK);
    }

}
