/*
 * Drives the game in a headless emulator through Phone. Keys and commands run on the event thread,
 * and races are stepped by hand in 20 ms ticks after the canvas thread is stopped. All tests share
 * one MIDlet and canvas, because Phone.start builds them only once. For that reason each test
 * returns to the title screen first. The tests cover the menus, the three race modes, pausing,
 * options, the record table, the About form, the curve warning, collisions and image sets.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

public class GameTest {

    /**
     * The digit constants are the character codes of '2', '4', '5', '6' and '8'.
     */
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, SOFT_LEFT = -6;

    RaceCanvas c;

    /**
     * The canvas is shared, so this resets the screen left by the previous test.
     */
    @Before
    public void toTitle() throws Exception {
        c = Phone.start();
        Phone.onEvents(() -> c.setScreen(RaceCanvas.SCREEN_MAIN));
    }

    /**
     * waitFor gives up after about five seconds without failing, so the assert turns a timeout
     * into a failure.
     */
    void scrollRight(int to) throws Exception {
        Phone.press(KEY_6);
        Phone.waitFor(() -> c.selectedIndex == to);
        assertEquals(to, c.selectedIndex);
    }

    @Test
    public void titleMenuScrollsAndPicks() throws Exception {
        assertSame(c.mainMenuCommands, c.currentMenu);
        scrollRight(1);
        Phone.press(KEY_4);
        Phone.waitFor(() -> c.selectedIndex == 0);
        assertEquals(0, c.selectedIndex);
        scrollRight(1);
        Phone.press(KEY_5);
        assertEquals(RaceCanvas.SCREEN_TRACK_CHOICE, c.screen);
        assertEquals(RaceCanvas.MODE_CHALLENGE, c.raceMode);
    }

    @Test
    public void quickRaceShowsTheTrackThenRaces() throws Exception {
        Phone.press(KEY_5);
        assertEquals(RaceCanvas.SCREEN_INTRO, c.screen);
        assertTrue(c.carCount >= 2 && c.carCount <= 4);
        Phone.press(SOFT_LEFT);
        assertEquals(RaceCanvas.SCREEN_MAIN, c.screen);
        Phone.press(KEY_5);
        Phone.press(KEY_5);
        assertEquals(RaceCanvas.SCREEN_RACE, c.screen);
        assertEquals(c.carCount, c.cars.length);
    }

    @Test
    public void challengeChoosesTrackCarAndSetup() throws Exception {
        Phone.command(c.cmdChallenge);
        scrollRight(1);
        Phone.press(KEY_5);
        assertEquals(RaceCanvas.SCREEN_CAR_CHOICE, c.screen);
        assertEquals(1, c.selectedTrack);
        scrollRight(1);
        Phone.press(KEY_5);
        assertEquals(RaceCanvas.SCREEN_SETUP, c.screen);
        Phone.press(KEY_8);
        Phone.press(KEY_6);
        assertEquals(1, c.selectedOptions[0]);
        Phone.press(KEY_2);
        Phone.press(KEY_5);
        assertEquals(RaceCanvas.SCREEN_RACE, c.screen);
        assertEquals(4, c.cars.length);
    }

    @Test
    public void timeAttackEntersTheRecords() throws Exception {
        Phone.command(c.cmdTimeAttack);
        Phone.press(KEY_5);
        Phone.press(KEY_5);
        Phone.press(KEY_5);
        assertEquals(RaceCanvas.SCREEN_RACE, c.screen);
        assertEquals(1, c.cars.length);
        int track = c.selectedTrack, before = c.recordCount[track];
        // With the thread stopped, step alone advances the race until the finish display runs out,
        // which calls finishRace.
        Phone.stopThread();
        Phone.step(RaceCanvas.KEY_2, 400000);
        assertEquals(RaceCanvas.SCREEN_RECORDS, c.screen);
        assertEquals(track, c.selectedIndex);
        // The table holds three at most, so a full table keeps its count.
        assertEquals(Math.min(3, before + 1), c.recordCount[track]);
        assertEquals("Player", c.recordNames[track][0]);
        assertEquals(c.getTimeScore(), c.recordTimes[track][0]);
    }

    @Test
    public void raceRunsThreeLapsToTheFinish() throws Exception {
        // Sets up a challenge with one car on track 0.
        Phone.race(RaceCanvas.MODE_CHALLENGE, 1, 0);
        Car player = c.cars[c.playerIndex];
        // letting go of one key keeps the others held
        Phone.onEvents(() -> {
            c.keyPressed(KEY_2);
            c.keyPressed(KEY_4);
            c.keyReleased(KEY_4);
        });
        assertEquals(RaceCanvas.KEY_2, c.keyState);
        TileMap sky = c.background;
        // The background map is not square, and its pixel size matches the image's size.
        assertNotEquals(sky.getMapWidthPx(), sky.getMapHeightPx());
        assertEquals(sky.getMapWidthPx(), sky.getWidthPx());
        assertEquals(sky.getMapHeightPx(), sky.getHeightPx());
        Phone.step(RaceCanvas.KEY_2, 30000);
        assertTrue(player.speed > 0);
        Phone.step(RaceCanvas.KEY_2, 400000);
        assertEquals(RaceCanvas.SCREEN_MAIN, c.screen);
        // When the player finishes, lap stands one past maxLap.
        assertEquals(c.maxLap + 1, player.lap);
        assertEquals(3, c.lapSprites[1].frame_index);
        assertTrue(player.finished && player.place == 1);
        // The race must take between 60 and 150 seconds of game time.
        assertTrue(c.raceTime > 60000 && c.raceTime < 150000);
    }

    @Test
    public void pauseAndResume() throws Exception {
        Phone.race(RaceCanvas.MODE_SINGLE, 2, 1);
        Phone.step(RaceCanvas.KEY_2, 5000);
        // SOFT_LEFT during a race opens the pause menu, and KEY_5 on its first entry resumes.
        Phone.press(SOFT_LEFT);
        assertEquals(RaceCanvas.SCREEN_PAUSE, c.screen);
        assertSame(c.pauseCommands, c.currentMenu);
        Phone.press(KEY_5);
        assertEquals(RaceCanvas.SCREEN_RACE, c.screen);
    }

    @Test
    public void optionsToggleSoundAndRaceMusic() throws Exception {
        Phone.command(c.cmdOptions);
        assertEquals(RaceCanvas.SCREEN_OPTIONS, c.screen);
        Phone.press(KEY_5);
        assertFalse(Phone.midlet.soundOn);
        assertEquals("Sound: off", c.optionCommands[0].getLabel());
        Phone.press(KEY_5);
        assertTrue(Phone.midlet.soundOn);
        scrollRight(1);
        Phone.press(KEY_5);
        assertFalse(c.musicOn);
        assertEquals("Race: music", c.optionCommands[1].getLabel());
        Phone.press(KEY_5);
        assertTrue(c.musicOn);
    }

    @Test
    public void recordsScreenTurnsThroughTracks() throws Exception {
        // The records screen opens on the selected track, and KEY_6 wraps from 2 back to 0.
        c.selectedTrack = 2;
        Phone.command(c.cmdRecords);
        assertEquals(RaceCanvas.SCREEN_RECORDS, c.screen);
        assertEquals(2, c.selectedIndex);
        Phone.press(KEY_6);
        assertEquals(0, c.selectedIndex);
        Phone.press(KEY_5);
        assertEquals(RaceCanvas.SCREEN_MAIN, c.screen);
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        Phone.command(c.cmdAbout);
        Display display = Display.getDisplay(Phone.midlet);
        Form about = c.infoForm;
        Phone.waitFor(() -> display.getCurrent() == about);
        assertSame(about, display.getCurrent());
        assertEquals("About", about.getTitle());
        assertEquals("Racer v1.0.0", ((StringItem) about.get(0)).getText());
        Phone.onEvents(() -> c.commandAction(c.cmdBack, about));
        Phone.waitFor(() -> display.getCurrent() == c);
        assertSame(c, display.getCurrent());
        assertEquals(RaceCanvas.SCREEN_MAIN, c.screen);
    }

    /**
     * The empty onEvents waits until the runnable that finishRace queued has run, because
     * callSerially runs in order.
     */
    void timeAttackFinish(int raceTime) throws Exception {
        c.raceMode = RaceCanvas.MODE_TIME;
        c.selectedTrack = 2;
        c.raceTime = raceTime;
        Phone.midlet.finishRace();
        Phone.onEvents(() -> { });
    }

    /**
     * Turns a stored score back into a time; the asserts show a raceTime of 400000 coming back as
     * 40000.
     */
    int record(int i) {
        return 16777216 - c.recordTimes[2][i];
    }

    @Test
    public void recordsKeepTheThreeBestInOrder() throws Exception {
        c.recordCount[2] = 0;
        timeAttackFinish(500000);
        timeAttackFinish(400000);
        timeAttackFinish(600000);
        assertEquals(3, c.recordCount[2]);
        assertArrayEquals(new int[] { 40000, 50000, 60000 }, new int[] { record(0), record(1), record(2) });
        // 700000 is slower than the third record, so it is dropped. 450000 enters at slot 1 and
        // pushes 60000 out.
        timeAttackFinish(700000);
        timeAttackFinish(450000);
        assertEquals(3, c.recordCount[2]);
        assertArrayEquals(new int[] { 40000, 45000, 50000 }, new int[] { record(0), record(1), record(2) });
    }

    @Test
    public void playerWhoNeverStartsFinishesLast() throws Exception {
        // With no keys held for 600 seconds, the player never starts, so the three other cars take
        // places 1 to 3.
        Phone.race(RaceCanvas.MODE_CHALLENGE, 4, 2);
        Phone.step(0, 600000);
        boolean[] places = new boolean[5];
        for (int i = 0; i < 4; i++) {
            places[c.cars[i].place] = true;
        }
        assertEquals(4, c.cars[c.playerIndex].place);
        assertTrue(places[1] && places[2] && places[3]);
    }

    @Test
    public void curveWarningShowsOnlyNearTheBend() throws Exception {
        // track 0 opens with a 120-row straight before a gentle bend (sign 2)
        Phone.race(RaceCanvas.MODE_TIME, 1, 0);
        Phone.step(0, 6100);
        Car player = c.cars[0];
        // Places the player 50 rows in, offset by renderDistance; rows are counted in steps of
        // 256.
        player.car_world_y = (50 << 8) + c.renderDistance;
        Phone.step(0, 40);
        assertEquals(0, c.warningTimer);
        // At 100 rows the bend at 120 is close enough for the warning, which shows frame 2 for
        // this sign.
        player.car_world_y = (100 << 8) + c.renderDistance;
        Phone.step(0, 40);
        assertTrue(c.warningTimer > 0);
        assertEquals(2, c.warningSign.frame_index);
    }

    @Test
    public void collidingCarsArePushedApart() throws Exception {
        Phone.race(RaceCanvas.MODE_CHALLENGE, 2, 0);
        Phone.step(0, 4100);
        Car a = c.cars[0], b = c.cars[1];
        // The two cars overlap, 300 apart at the same y, and one 20 ms step must push them farther
        // apart.
        a.car_world_x = 0;
        b.car_world_x = 300;
        a.car_world_y = b.car_world_y = 5000;
        Phone.step(0, 20);
        assertTrue(b.car_world_x - a.car_world_x > 300);
    }

    @Test
    public void imageSetServesItsImagesOnceLoaded() throws Exception {
        // Image 10 exists only in the "race" folder, so with no set, loadImage reads null and
        // throws. Once the set is chosen, it loads at a height of 220.
        ResourceLoader.imageSet = null;
        try {
            Phone.midlet.loadImage(10);
            fail("image 10 belongs to a set");
        } catch (NullPointerException e) {
        }
        ResourceLoader.loadImageSet(c, "race");
        assertEquals(220, Phone.midlet.loadImage(10).getHeight());
    }
}
