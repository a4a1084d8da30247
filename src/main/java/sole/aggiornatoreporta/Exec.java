package sole.aggiornatoreporta;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public final class Exec {
    private static final Logger logger = Logger.getLogger(Exec.class.getName());

    public static void main(String[] arg) {
    }

    private Exec() {
    }

    /**
     * Returns true only when the dump text starts with "OK". Any Throwable, including
     * interruption, is logged at debug level and yields false.
     */
    public static boolean runDllTester(String execDir) {
        try {
            String dumpfile = "CheckDump" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt";
            logger.warn("Exec.run...");
            Process proc = new ProcessBuilder(new File(execDir, "dllTester.exe").toString(), dumpfile).directory(new File(execDir)).start();

            // attendo che il tester scriva il file di dump
            File fdump = new File(execDir, dumpfile);
            // Polls every 700 ms until the tester has created the dump in execDir, or has ended
            // without it: then the dump can't be read and the result is false.
            while (!fdump.exists() && proc.isAlive()) {
                Thread.sleep(700);
            }
            // The extra 500 ms lets the tester finish writing before it is destroyed and the file
            // is read.
            Thread.sleep(500);
            proc.destroy();
            String dump = org.apache.commons.io.FileUtils.readFileToString(fdump);
            fdump.delete();
            logger.warn("DUMP:");
            logger.warn(dump);
            if (dump != null && dump.startsWith("OK")) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            logger.debug("Errore durante Exec", t);
            return false;
        }
    }
}
