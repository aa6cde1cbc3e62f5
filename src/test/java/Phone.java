import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the game in MicroEmulator's headless phone, in this JVM, and drives it
// through RaceCanvas's own entry points on the phone's event thread.
class Phone {

    static ResourceLoader midlet;

    static RaceCanvas canvas;

    interface Check {
        boolean ok();
    }

    /**
     * The phone starts once per JVM, and every test shares this MIDlet and canvas.
     */
    static synchronized RaceCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "racer.jad", "ResourceLoader" });
            // ask for the Display only once the MIDlet has shown its canvas
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ResourceLoader
                    && ((ResourceLoader) MIDletBridge.getCurrentMIDlet()).canvas != null
                    && ((ResourceLoader) MIDletBridge.getCurrentMIDlet()).canvas.isShown());
            midlet = (ResourceLoader) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.canvas;
        }
        return canvas;
    }

    static void waitFor(Check check) throws Exception {
        // Polls for up to 5 s (500 × 10 ms) and returns silently on timeout. Callers assert
        // afterwards.
        for (int i = 0; i < 500 && !check.ok(); i++) {
            Thread.sleep(10);
        }
    }

    // runs r on the event thread and waits for it (and for what was queued before it)
    static void onEvents(Runnable r) throws Exception {
        // The array lets the lambda set the flag and also serves as the lock.
        final boolean[] ran = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } finally {
                synchronized (ran) {
                    ran[0] = true;
                    ran.notifyAll();
                }
            }
        });
        synchronized (ran) {
            while (!ran[0]) {
                ran.wait(10000);
            }
        }
    }

    static void press(int keyCode) throws Exception {
        onEvents(() -> {
            canvas.keyPressed(keyCode);
            // Press and release happen in one event, so no key stays held afterwards.
            canvas.keyReleased(keyCode);
        });
    }

    static void command(Command command) throws Exception {
        onEvents(() -> canvas.commandAction(command, canvas));
    }

    // from the title screen to a race: the game's own screens, then the canvas's thread stopped
    static void race(int mode, int cars, int track) throws Exception {
        onEvents(() -> {
            canvas.raceMode = mode;
            canvas.carCount = cars;
            canvas.selectedTrack = track;
            canvas.setScreen(RaceCanvas.SCREEN_RACE);
        });
        stopThread();
    }

    static void stopThread() throws Exception {
        // Taken first, because after stopThread the field is null. join then waits for the loop to
        // end.
        Thread t = canvas.animThread;
        canvas.stopThread();
        if (t != null) {
            t.join();
        }
    }

    // steps the race with these keys held, ms at most or until the finish display runs out
    static void step(long keys, int ms) throws Exception {
        // Runs on the test thread, so the thread must already be stopped.
        canvas.keyState = keys;
        for (int t = 0; t < ms; t += 20) {
            boolean finishing = canvas.finishTimer > 0;
            canvas.updateScreen(20);
            // Breaks only when the timer crosses from above 0 to 0 or below within this step.
            if (finishing && canvas.finishTimer <= 0) {
                break;
            }
        }
        canvas.keyState = 0;
        // Flushes events queued while stepping, such as the records update from finishRace.
        onEvents(() -> { });
    }
}
