package flipboard;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.FlapServer;

/**
 * Base of the tests: the app runs in Robolectric against the server stand-in on the port that
 * the setting server_url names. One stand-in serves the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void startServer() throws IOException {
        try {
            FlapServer.start(8088);
        } catch (BindException e) {
            // started by an earlier test class of this run
        }
    }

    /**
     * Runs the main looper until the condition holds, as the app's threads report back.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
