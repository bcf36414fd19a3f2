package flipboard;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import flipboard.objects.SectionId;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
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
        // Ten-second deadline; the condition is checked before each sleep, so one that already
        // holds returns without touching the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Running what the app's background threads posted to the main looper is what lets the
            // condition change between checks.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Waits until the start is over: the default section updated and the user synced.
     */
    public static User awaitStart() {
        FlipboardManager manager = FlipboardManager.instance;
        Section cover = manager.getSection(SectionId.of("flipboard"));
        await(() -> cover.hasItems() && !cover.isInProgress() && manager.getUser().getSections().size() >= 8);
        return manager.getUser();
    }

    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * A server that gives every request the same reply, for replies the stand-in never gives.
     */
    public static String respond(int status, String body) throws IOException {
        // Port 0 lets the system pick a free loopback port, which the returned URL carries.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpServer to send no body, used when the body is empty.
            exchange.sendResponseHeaders(status, body.isEmpty() ? -1 : body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }
}
