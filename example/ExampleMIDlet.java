/*
 * Shows a form with a numeric score field, a line for ScoreSharer's last message and four
 * commands, and routes each command to ScoreSharer. Share calls initialize, Submit score calls
 * submitScore with the typed score, and the two Submit 0 commands set the shared static mode to 1
 * or 2 before running the sharer on a new thread. After every command the message line is
 * refreshed from ScoreSharer.lastMessage.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Example game MIDlet that embeds ScoreSharer: a score field, what ScoreSharer last said,
 * and a command for each of its jobs. Its settings are in ExampleMIDlet.jad.
 */
public final class ExampleMIDlet extends MIDlet implements CommandListener {

    private final ScoreSharer sharer = new ScoreSharer();

    private final Form       screen      = new Form("Example game");
    /**
     * At most 9 digits, so the value parsed in commandAction always fits in a long.
     */
    private final TextField  scoreField  = new TextField("Score", "0", 9, TextField.NUMERIC);
    private final StringItem messageItem = new StringItem("Last message", "");

    private final Command shareCmd  = new Command("Share",              Command.SCREEN, 1);
    private final Command submitCmd = new Command("Submit score",       Command.SCREEN, 2);
    private final Command mode2Cmd  = new Command("Submit 0 (thread)",  Command.SCREEN, 3);
    private final Command mode1Cmd  = new Command("Submit 0 and open",  Command.SCREEN, 4);

    public ExampleMIDlet() {
        screen.append(scoreField);
        screen.append(messageItem);
        screen.addCommand(shareCmd);
        screen.addCommand(submitCmd);
        screen.addCommand(mode2Cmd);
        screen.addCommand(mode1Cmd);
        screen.setCommandListener(this);
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command cmd, Displayable dsp) {
        if (cmd == shareCmd) {
            sharer.initialize(this);
        } else if (cmd == submitCmd) {
            sharer.submitScore(this, Long.parseLong(scoreField.getString()));
        } else {
            // Every command other than Share, Submit score and mode1Cmd selects mode 2. The mode
            // is static and set before start(), so the new thread sees it.
            ScoreSharer.mode = (cmd == mode1Cmd) ? 1 : 2;
            new Thread(sharer).start();
        }
        // Read right after the call returns, so for the thread commands it can still hold an
        // earlier message.
        messageItem.setText(ScoreSharer.lastMessage);
    }
}
