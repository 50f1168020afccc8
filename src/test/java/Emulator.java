import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMain in MicroEmulator's headless device, 208x208, the way org.microemu.app.Headless
 * does, and plays it through the device's keys: arrows -1 to -4, FIRE -5, soft keys -6 and -7.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

    static synchronized GameMain start() {
        if (GameMain.instance == null) {
            Headless.main(new String[] {"--resizableDevice", "208", "208", "--appclassloader", "system", "GameMain"});
        }
        return GameMain.instance;
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        pause(120);
    }

    /**
     * Moves the menu's selection to the item that starts with label and confirms it.
     */
    static void choose(String label) {
        List menu = (List) current();
        int index = 0;
        while (!menu.getString(index).startsWith(label)) {
            ++index;
        }
        while (menu.getSelectedIndex() != index) {
            press(menu.getSelectedIndex() < index ? DOWN : UP);
        }
        press(FIRE);
    }

    interface Condition {
        boolean holds();
    }

    static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    /**
     * What the program prints while action runs; SoundManager prints each clip it is asked for.
     */
    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
}
