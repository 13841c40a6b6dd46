/*
 * Reads its settings from the MIDlet's application properties. It posts a score, together with a
 * locally stored byte blob, to a configured URL. It also shows a form for texting a game link to a
 * phone number. initialize must run first: it stores the MIDlet in a static field that run,
 * loadStoredData and buildForm all read, then builds and shows the form. Pressing Send makes
 * commandAction read the form items by position and send the SMS on a new thread, while run,
 * steered by the static mode, posts a score of zero. Errors are caught rather than thrown, and
 * their messages go into lastMessage.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Handles score submission over HTTP and sharing a game link by SMS.
 * Configuration is read from the MIDlet's application properties.
 */
public final class ScoreSharer implements CommandListener, Runnable {

    // Global switches used by the SDK integration
    public static boolean initialized = true;
    /**
     * Holds caught error text and, after an HTTP 200 reply, up to 1024 response characters
     * appended to whatever it already held.
     */
    public static String lastMessage = "";

    // App-level config
    private String targetUrl;
    /**
     * Combined with gameId as operation * 1000 + gameId; for example operation 2 and game 15 post
     * id=2015.
     */
    private int    operation;
    private int    gameId;

    // Stored data blob
    private byte[] storedData = new byte[30];

    // Application property keys holding the configuration
    private String urlPropertyKey  = "Play2Me-URL";
    private String opPropertyKey   = "Play2Me-OP";
    private String gaPropertyKey   = "Play2Me-GA";
    private String txtPropertyKey  = "Play2Me-TXT";

    // UI strings
    private String shareTitle  = "Diselo a un amigo";
    private String phoneLabel  = "N\u00famero de tel\u00e9fono";
    private String commentHint = "Tu comentario...";
    private String sendLabel   = "Enviar";
    private String cancelLabel = "Cancelar";
    private String prefixText  = "";

    // Internal state
    private Displayable previousScreen;
    /**
     * Value 1 makes run submit, open the URL and exit; 2 only submits; any other value makes run
     * do nothing.
     */
    public static int  mode     = 0;
    /**
     * Static, so it is shared by all instances; it is set by initialize and submitScore and is
     * needed for every display, property and record store access.
     */
    private static MIDlet midlet;

    // ---- UI callbacks ----

    public final void commandAction(Command cmd, Displayable dsp) {
        if (cmd.getCommandType() == Command.OK) {
            // Items are read by index, so this depends on buildForm appending phone, comment and
            // link in that order.
            Form f = (Form) dsp;
            final String phone = ((TextField) f.get(0)).getString();
            String comment = ((TextField) f.get(1)).getString();
            String link    = ((StringItem) f.get(2)).getText();
            final String body  = comment + ". " + link;
            // Sent off the UI thread, as a send can block.
            new Thread() {
                public void run() {
                    // A send failure only updates lastMessage; the screen has already been
                    // restored.
                    sendSms(phone, body, false);
                }
            }.start();
        }
        // OK or Cancel — always return to previous screen
        Display.getDisplay(midlet).setCurrent(previousScreen);
    }

    public final void run() {
        try {
            if (mode == 1) {
                // The -1 failure result is ignored, so the URL still opens after a failed post.
                submitScore(midlet, 0L);
                targetUrl = orEmpty(midlet.getAppProperty(urlPropertyKey));
                midlet.platformRequest(targetUrl);
                midlet.notifyDestroyed();
            } else if (mode == 2) {
                submitScore(midlet, 0L);
            }
        } catch (Exception e) {
            // The "e " prefix marks errors caught here, such as a non-numeric property failing to
            // parse or platformRequest failing.
            lastMessage = "e " + e.getMessage();
        }
    }

    // ---- Initialization ----

    public final void initialize(MIDlet midlet) {
        // When initialized is false, no properties are read and no form is shown.
        if (!initialized) return;

        ScoreSharer.midlet = midlet;
        targetUrl    = orEmpty(midlet.getAppProperty(urlPropertyKey));
        // A missing property gives 0; a non-numeric one throws, and initialize does not catch it.
        operation    = parseOrZero(midlet.getAppProperty(opPropertyKey));
        gameId       = parseOrZero(midlet.getAppProperty(gaPropertyKey));
        prefixText   = orEmpty(midlet.getAppProperty(txtPropertyKey));

        // Must follow the reads above, because the link text uses prefixText, targetUrl and
        // gameId.
        buildForm();
    }

    // ---- Send SMS ----
    // Opens sms:// connection and sends the message.
    // If dry-run is true, just opens and closes without sending.
    private void sendSms(String phoneNumber, String text, boolean dryRun) {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection)
                    Connector.open("sms://" + phoneNumber);
            if (!dryRun) {
                TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setPayloadText(text);
                conn.send(msg);
            }
            // Reached only when nothing above threw; the catch closes the connection on the
            // failure path.
            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
            lastMessage = e.getMessage();
            if (conn != null) {
                try { conn.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ---- Score submission ----

    public final int submitScore(MIDlet midlet, long score) {
        ScoreSharer.midlet = midlet;
        // Replaces storedData with record 1 if the store has one; otherwise the current array is
        // kept, which starts as 30 zero bytes.
        loadStoredData();

        targetUrl = orEmpty(midlet.getAppProperty(urlPropertyKey));
        operation = parseOrZero(midlet.getAppProperty(opPropertyKey));
        gameId    = parseOrZero(midlet.getAppProperty(gaPropertyKey));

        int operationAndGame = operation * 1000 + gameId;
        String payload = "id=" + operationAndGame + "&score=" + score + "&data=";
        // Each byte is written as a signed decimal followed by a dot; for example, bytes 5 and -1
        // give data=5.-1.
        for (int i = 0; i < storedData.length; i++) {
            payload = payload + storedData[i] + ".";
        }

        HttpConnection http  = null;
        InputStream  is = null;
        OutputStream os = null;
        int resp;

        try {
            http = (HttpConnection) Connector.open(targetUrl);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("Cache-Control", "no-cache");
            // The payload holds only ASCII letters, digits, '=', '&', '.' and '-', so its
            // character count equals its byte count.
            http.setRequestProperty("Content-Length", "" + payload.length());

            os = http.openOutputStream();
            os.write(payload.getBytes());
            os.close();

            resp = http.getResponseCode();
            if (resp == HttpConnection.HTTP_OK) {
                is = http.openInputStream();
                int ch;
                int counter = 0;
                // Stops at end of stream or after 1024 reads, converting each byte to one char.
                while ((ch = is.read()) != -1 && counter < 1024) {
                    lastMessage = lastMessage + (char) ch;
                    counter++;
                }
                is.close();
            }
            http.close();
            http = null;
            // Returns 0 whenever the exchange finishes, even if the status is not 200; only an
            // exception gives -1.
            return 0;
        } catch (Exception e) {
            lastMessage = e.getMessage();
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (Exception ignored) {}
            if (http != null) {
                try { http.close(); } catch (Exception ignored) {}
            }
            return -1;
        }
    }

    // ---- RecordStore: tracking ----

    private void loadStoredData() {
        // Loads the data blob from the first record of the app's record store, if one exists.
        RecordStore rs = null;
        try {
            // The store name is "P2M_" plus the MIDlet-Name property; true creates the store if it
            // is absent.
            rs = RecordStore.openRecordStore(
                    "P2M_" + midlet.getAppProperty("MIDlet-Name"), true);
            // A next record ID above 1 means a record was once added; if record 1 is gone,
            // getRecord throws and storedData stays unchanged.
            if (rs.getNextRecordID() > 1) {
                storedData = rs.getRecord(1);
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception ignored) {}
            }
        }
    }

    // ---- Helpers ----

    private static int parseOrZero(String value) {
        if (value != null) {
            // Non-numeric text throws NumberFormatException here; among the callers, only run's
            // catch handles it.
            return Integer.parseInt(value);
        }
        return 0;
    }

    private static String orEmpty(String value) {
        if (value != null) return value;
        return "";
    }

    // ---- Form builder ----

    public final void buildForm() {
        Form form = new Form(shareTitle);

        // Limited here to 12 digits.
        TextField phoneField   = new TextField(phoneLabel,  "",  12,  TextField.PHONENUMBER);
        // The comment's capacity is 160 minus the prefix length, so a 40-character prefix allows
        // 120; a prefix of 160 or more characters gives a size TextField rejects.
        TextField commentField = new TextField(commentHint, "", 160 - prefixText.length(), TextField.ANY);
        StringItem linkItem    = new StringItem(null, prefixText + " " + targetUrl + "?idG=" + gameId);

        form.append(phoneField);
        form.append(commentField);
        form.append(linkItem);
        form.addCommand(new Command(sendLabel,   Command.OK,     1));
        form.addCommand(new Command(cancelLabel, Command.CANCEL, 1));
        form.setCommandListener(this);

        // Taken before the switch so that commandAction can return to it on Send or Cancel.
        previousScreen = Display.getDisplay(midlet).getCurrent();
        Display.getDisplay(midlet).setCurrent(form);
    }
}
