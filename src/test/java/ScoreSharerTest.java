import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

/** Drives the real ScoreSharer through the example MIDlet in a headless MicroEmulator. */
public class ScoreSharerTest {

    /**
     * The port in the link matches the server started in startExample.
     */
    private static final String LINK = "Juega conmigo: http://localhost:18080/score?idG=42";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private HttpServer server;
    private ExampleMIDlet midlet;
    private Displayable home;

    @Before
    public void startExample() throws Exception {
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        // With initialized true, Share opens the share form. shareFormShowsLinkFromJad sets it to
        // false to check the opposite case.
        ScoreSharer.initialized = true;
        ScoreSharer.lastMessage = "";
        ScoreSharer.mode = 0;
        // With the system class loader, the MIDlet uses the same ScoreSharer class as this test,
        // so the static fields set here reach it.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "example/ExampleMIDlet.jad", "ExampleMIDlet"});
        midlet = (ExampleMIDlet) MIDletBridge.getCurrentMIDlet();
        home = settle();
        assertEquals("Example game", home.getTitle());
    }

    @After
    public void stop() {
        server.stop(0);
        System.setOut(stdout);
    }

    @Test
    public void shareFormShowsLinkFromJad() throws Exception {
        press(home, "Share");
        Form form = (Form) settle();
        assertEquals("Diselo a un amigo", form.getTitle());
        assertEquals(LINK, ((StringItem) form.get(2)).getText());
        // The comment field leaves room for the link's prefix: 160 minus the 14 characters of
        // "Juega conmigo:" gives 146.
        assertEquals(160 - "Juega conmigo:".length(), ((TextField) form.get(1)).getMaxSize());
        assertEquals(TextField.PHONENUMBER, ((TextField) form.get(0)).getConstraints());

        ScoreSharer.initialized = false;
        Display.getDisplay(midlet).setCurrent(home);
        // With initialized false, Share must leave the home screen current.
        press(settle(), "Share");
        assertSame(home, settle());
    }

    @Test
    public void sendSendsCommentAndLinkToTypedNumber() throws Exception {
        Form form = shareForm("555123", "Mira esto");
        synchronized (System.out) { // holds up the send
            press(form, "Enviar");
            assertSame(home, settle());
            assertFalse(out.toString().contains("SMS to"));
        }
        // The text is the comment, ". ", then the link.
        await(() -> out.toString().contains("SMS to 555123: Mira esto. " + LINK + "\n"));
    }

    @Test
    public void cancelOrNoNumberSendsNothing() throws Exception {
        press(shareForm("555123", "Mira esto"), "Cancelar");
        assertSame(home, settle());
        press(shareForm("", "Mira esto"), "Enviar");
        assertSame(home, settle());
        await(() -> ScoreSharer.lastMessage.equals("No phone number in sms://"));
        assertFalse(out.toString().contains("SMS to"));
    }

    @Test
    public void submitScorePostsIdScoreAndStoredData() throws Exception {
        ((TextField) ((Form) home).get(0)).setString("77");
        press(home, "Submit score");
        // With no stored record, the data sent is 30 zeros, each written as "0.".
        assertTrue(out.toString().contains("id=3042 score=77 data=" + new String(new char[30]).replace("\0", "0.") + "\n"));
        assertEquals("Score 77 saved for id 3042", ((StringItem) ((Form) home).get(1)).getText());

        RecordStore rs = RecordStore.openRecordStore("P2M_Example", true);
        // A stored record of bytes 5 and -1 is sent instead, as signed values "5.-1.".
        rs.addRecord(new byte[] {5, -1}, 0, 2);
        rs.closeRecordStore();
        assertEquals(0, new ScoreSharer().submitScore(midlet, 9));
        assertTrue(out.toString().contains("id=3042 score=9 data=5.-1.\n"));
        // Each server answer is appended to lastMessage without a separator.
        assertEquals("Score 77 saved for id 3042Score 9 saved for id 3042", ScoreSharer.lastMessage);
    }

    @Test
    public void submitScoreFailsWithNothingListening() throws Exception {
        server.stop(0);
        // With nothing listening, submitScore returns -1 and the connection error reaches
        // lastMessage.
        assertEquals(-1, new ScoreSharer().submitScore(midlet, 9));
        assertTrue(ScoreSharer.lastMessage, ScoreSharer.lastMessage.contains("Connection refused"));
    }

    @Test
    public void threadModeTwoSubmitsZeroAndModeZeroNothing() throws Exception {
        // Runs in mode 0 from startExample. The single "Score received" line counted below proves
        // that this run posted nothing.
        new ScoreSharer().run();
        press(home, "Submit 0 (thread)");
        await(() -> out.toString().contains("score=0"));
        assertEquals(1, out.toString().split("Score received").length - 1);
        // Mode 2 leaves the MIDlet running.
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void threadModeOneSubmitsOpensUrlAndEnds() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<String>();
        Message.addListener((level, title, text, e) -> messages.add(text));
        press(home, "Submit 0 and open");
        // Mode 1 ends the MIDlet and makes the emulator report the opened URL.
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet && !messages.isEmpty());
        assertTrue(messages.get(0), messages.get(0).endsWith("URL: http://localhost:18080/score"));
        assertEquals(1, out.toString().split("score=0 ").length - 1);
    }

    private Form shareForm(String number, String comment) throws Exception {
        press(home, "Share");
        Form form = (Form) settle();
        ((TextField) form.get(0)).setString(number);
        ((TextField) form.get(1)).setString(comment);
        return form;
    }

    /** Chooses a command of the screen by its label, as the emulator does: through the screen's own listener. */
    private static void press(Displayable screen, String label) throws Exception {
        // These are private methods of MicroEmulator's Displayable, reached through reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object cmd : (Vector<?>) commands.invoke(screen)) {
            if (((Command) cmd).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction((Command) cmd, screen);
                return;
            }
        }
        fail("no command " + label);
    }

    /** Waits until the emulator's event thread has handled what was asked of it, and returns the current screen. */
    private Displayable settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after events already queued, so once the latch opens, earlier screen
        // changes have taken effect. The wait is limited to 5 seconds.
        Display.getDisplay(midlet).callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return Display.getDisplay(midlet).getCurrent();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, for about 5 seconds in all.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 250);
            Thread.sleep(20);
        }
    }
}
