package sole.aggiornatoreporta.pages;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import sole.aggiornatoreporta.TestSupport;

/**
 * Pages run against the stand-in update server, with the new client payload in the working folder.
 */
public abstract class PageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A dialog that nobody answers fails the test instead of hanging it. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
        TestSupport.payload();
    }
}
