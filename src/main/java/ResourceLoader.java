/*
 * Runs the racing game as a MIDlet and serves its data, which is stored as classpath resources
 * named by number. startApp builds one RaceCanvas and opens the title screen; destroyApp and
 * exitApp stop its thread and sounds. Images are looked up first in the folder of the current
 * image set and then at the root, and texts are decoded as UTF-8. finishRace hands the end of a
 * race to the display's event thread, where a time-attack score may enter its track's three-entry
 * record table before the records screen opens.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// ResourceLoader: the game's MIDlet, its data by resource id, and the end of a race
public class ResourceLoader extends MIDlet {

    static Random rnd = new Random();

    static String imageSet;

    RaceCanvas canvas;

    boolean soundOn = true;

    boolean autoBrake;

    boolean turbo;

    String versionPrefix = " v";

    public void startApp() {
        // startApp can run again after a pause, so the canvas and its state are built only once.
        if (canvas == null) {
            canvas = new RaceCanvas(this);
            canvas.setScreen(RaceCanvas.SCREEN_MAIN);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopThread();
        canvas.stopSounds();
    }

    void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Returns the whole resource, or null when it is missing or any read fails; the loop stops on
     * a read of 0 or -1 bytes.
     */
    static byte[] read(String name) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] loadBytes(int id) {
        return read("/" + id);
    }

    // The images of a set stand in a folder of that name, before the ones that belong to no set
    static void loadImageSet(RaceCanvas canvas, String name) {
        imageSet = name;
    }

    Image loadImage(int id) {
        // With set "race" and id 10 this tries "/race/10" and then "/10"; with no set, only the
        // root is read.
        byte[] data = imageSet == null ? null : read("/" + imageSet + "/" + id);
        if (data == null) {
            data = loadBytes(id);
        }
        // If neither path exists, data is null and this throws NullPointerException, which the
        // image-set test relies on.
        return Image.createImage(data, 0, data.length);
    }

    String getText(int id) {
        try {
            // A missing resource makes loadBytes return null, and the exception from new String is
            // caught, giving "".
            return new String(loadBytes(id), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    int getInt(int id) {
        // A missing resource gives "", so parseInt throws NumberFormatException.
        return Integer.parseInt(getText(id).trim());
    }

    int getSoundType() {
        return getInt(5009);
    }

    static int random(int n) {
        return rnd.nextInt(n);
    }

    // Called on the game thread when the finish display runs out
    void finishRace() {
        // callSerially makes the record tables and the screen change on the event thread, not on
        // the game thread that calls this.
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                RaceCanvas c = canvas;
                if (c.raceMode != RaceCanvas.MODE_TIME) {
                    c.setScreen(RaceCanvas.SCREEN_MAIN);
                    return;
                }
                int track = c.selectedTrack, time = c.getTimeScore();
                int i = c.recordCount[track];
                // Scores are kept highest first. The new score enters when fewer than three are
                // held or when it beats the third. Example: with [900, 800, 700], 750 enters and
                // 650 does not.
                if (i < 3 || time > c.recordTimes[track][2]) {
                    // When the table is full, the search starts at slot 2, so the third score is
                    // the one dropped.
                    if (i == 3) {
                        i = 2;
                    } else {
                        c.recordCount[track]++;
                    }
                    // move the slower times down to make room
                    for (; i > 0 && c.recordTimes[track][i - 1] < time; i--) {
                        c.recordTimes[track][i] = c.recordTimes[track][i - 1];
                        c.recordNames[track][i] = c.recordNames[track][i - 1];
                    }
                    c.recordTimes[track][i] = time;
                    // The record's name is text resource 239.
                    c.recordNames[track][i] = getText(239);
                }
                c.setScreen(RaceCanvas.SCREEN_RECORDS);
            }
        });
    }
}
