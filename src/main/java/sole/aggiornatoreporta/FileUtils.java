/*
 * Copies, moves, deletes and counts files and directory trees recursively, with one
 * FilenameFilter, fixed at construction, choosing which children of every directory are visited. A
 * FileOperationCallback, replaceable through setCallback, is told about elements as they are
 * handled; the default does nothing. move is copy followed by delete with the same filter, so
 * entries the filter rejects stay in the source. The two filter classes restrict only the names
 * directly inside a chosen root directory and accept everything deeper.
 */
package sole.aggiornatoreporta;

import it.cup2000.utils.FileOperationCallback;
import it.cup2000.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class FileUtils {
    private static final Logger logger = Logger.getLogger(FileUtils.class.getName());

    /**
     * Not final, unlike the filter, so setCallback can swap it between operations.
     */
    private FileOperationCallback callback;
    private final FilenameFilter filenameFilter;

    public void setCallback(FileOperationCallback callback) {
        this.callback = callback;
    }

    private static final FilenameFilter ALL_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return true;
        }
    };

    private static final FileOperationCallback NOP_CALLBACK = new FileOperationCallback() {
        @Override
        public void completed(File file) {
        }
    };

    public FileUtils(FilenameFilter filter) {
        this(NOP_CALLBACK, filter);
    }

    public FileUtils() {
        this(NOP_CALLBACK, ALL_FILTER);
    }


    public FileUtils(FileOperationCallback callback, FilenameFilter filenameFilter) {
        this.callback = callback;
        this.filenameFilter = filenameFilter;
    }

    public static void main(String[] args) throws IOException {
        ZipUtils.zip("C://MIRAWMMG_HIDDEN/exe/sole.dll", "C://MIRAWMMG_HIDDEN/exe/backupTest.zip");
    }


    public void move(String sourceDir, String destDir) throws IOException {
        copy(sourceDir, destDir);
        delete(sourceDir);
    }

    public int countResources(String sourceDir) throws IOException {
        return countResources(new File(sourceDir));
    }


    /**
     * Counts the element itself plus every accepted descendant. A directory holding two files
     * gives 3 and a single file gives 1. A path that is not a directory counts 1 even when it does
     * not exist.
     */
    private int countResources(File srcPath) throws IOException {
        int c = 1;
        if (srcPath.isDirectory()) {
            String[] files = srcPath.list(filenameFilter);

            logger.trace("countResources: " + srcPath);
            for (String f : files) {
                c += countResources(new File(srcPath, f));
            }
            return c;
        } else {
            return c;
        }
    }


    public void delete(String sourceDir) throws IOException {
        delete(new File(sourceDir));
    }

    /**
     * Children go first, since File.delete removes only empty directories. A directory that still
     * holds entries rejected by the filter stays, and the failure is logged at trace level only.
     * The callback is invoked whether or not the deletion succeeded.
     */
    private void delete(File srcPath) throws IOException {
        if (srcPath.isDirectory()) {
            //ricorsione
            String[] files = srcPath.list(filenameFilter);

            for (String f : files) {
                delete(new File(srcPath, f));
            }
        }

        if (srcPath.delete()) {
            logger.trace("delete OK: " + srcPath);
        } else {
            logger.trace("delete KO: " + srcPath);
        }
        callback.completed(srcPath);
    }


    public static class SimpleFilter implements FilenameFilter {
        private final Set<String> contentToAccept = new HashSet<String>();
        private final File rootDir;

        public SimpleFilter(String rootDir, String... resourceInRootDir) {
            this(rootDir, Arrays.asList(resourceInRootDir));
        }

        public SimpleFilter(String rootDir, List<String> resourceInRootDir) {
            this.rootDir = new File(rootDir);
            contentToAccept.addAll(resourceInRootDir);
        }

        @Override
        public boolean accept(File dir, String name) {
            // Only names directly inside rootDir are restricted. dir is compared with File.equals,
            // which compares path names rather than locations, so a relative and an absolute form
            // of the same directory differ. With rootDir r and accepted name a, the name b inside
            // r is rejected, while b inside r/a is accepted.
            return !dir.equals(rootDir) || contentToAccept.contains(name);
        }
    }


    public static class CaseInsensitiveSimpleFilter implements FilenameFilter {
        private final Set<String> contentToAccept = new HashSet<String>();
        private final File rootDir;

        public CaseInsensitiveSimpleFilter(String rootDir, String... resourcesInRootDir) {
            this(rootDir, Arrays.asList(resourcesInRootDir));
        }

        public CaseInsensitiveSimpleFilter(String rootDir, List<String> resourcesInRootDir) {
            this.rootDir = new File(rootDir);
            for (String resource : resourcesInRootDir) {
                // Names are stored upper-cased and compared upper-cased in accept, so "Sole.DLL"
                // matches "sole.dll".
                contentToAccept.add(resource.toUpperCase());
            }
        }

        @Override
        public boolean accept(File dir, String name) {
            return !dir.equals(rootDir) || contentToAccept.contains(name.toUpperCase());
        }
    }


    public void copy(String srcPath, String dstPath) throws IOException {
        copy(new File(srcPath), new File(dstPath));
    }

    /**
     * Closes only the input; the output stays open and the caller must close it. The loop ends on
     * the first read returning 0 or -1.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
    }


    /**
     * A missing source is skipped without error and without a callback.
     */
    public void copy(File srcPath, File dstPath) throws IOException {
        if (srcPath.exists()) {
            if (srcPath.isDirectory()) {
                //è una directory, la creo nella destinazione e inizio a fare la ricorsione sul mio contenuto
                if (!dstPath.exists()) {
                    // mkdir creates only the last level, so the parent of dstPath must already
                    // exist. Within the recursion this holds because the parent is created first.
                    // A directory is reported to the callback only when it is created here.
                    dstPath.mkdir();
                    logger.trace("copy: mkdir " + dstPath);
                    callback.completed(srcPath);
                }
                //ricorsione
                String[] files = srcPath.list(filenameFilter);

                for (String f : files) {
                    copy(new File(srcPath, f), new File(dstPath, f));
                }
            } else {
                //è un file, lo copio
                logger.trace("copy: copying " + srcPath + " -->" + dstPath);
                InputStream in = new FileInputStream(srcPath);
                OutputStream out;
                try {
                    // If the output can't be opened, the input already opened is closed before the
                    // exception is passed on.
                    out = new FileOutputStream(dstPath);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                try {
                    copy(in, out);

                } finally {
                    out.close();
                }
                // Only the executable flag is carried over from the source.
                dstPath.setExecutable(srcPath.canExecute());
                callback.completed(srcPath);
            }
        }
    }
}
