/*
 * Runs a pseudo-3D racing game on a full-screen canvas: it loads track, stage and animation-set
 * resources, projects road rows and cars into a draw queue each frame, and paints the menus, a
 * loading bar and the race HUD. A background thread repeatedly calls updateScreen, then repaint
 * and serviceRepaints. updateScreen switches on the current screen, and during a race it advances
 * the cars, the HUD and the road projection through updateRace. Key events are folded into the
 * keyState bitmask, which handleKeys and updateCars read. setScreen loads whatever the next screen
 * needs and restarts the thread. Track positions carry 8 fractional bits, and angles are 0..255
 * indices into the shared sineTable.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable, CommandListener {

    /**
     * Most recently created layer; addLayer replaces it each time it is called.
     */
    Vector layer;

    /**
     * Loader that holds the sound, auto-brake and turbo flags and supplies text, sounds and config
     * ints. initConfig sets it, and initGame stores the same object in assets.
     */
    public ResourceLoader host;

    /**
     * Vector of Vectors. A layer's id is its position here, as returned by addLayer.
     */
    Vector layers = new Vector();

    /**
     * Sound objects created by playSound; stopSounds stops every one of them.
     */
    Vector sounds = new Vector();

    /**
     * Resource ids already played; the position of an id here is used to look up its type and its
     * Sound.
     */
    Vector soundIds = new Vector();

    Vector soundTypes = new Vector();

    private int targetFps = 100;

    /**
     * gameLoop keeps running only while the thread executing it is this one.
     */
    public Thread gameThread = null;

    /**
     * Target milliseconds per frame for gameLoop. At 0 the loop always sleeps the 5 ms minimum.
     */
    int framePeriod = 0;

    /**
     * When true, directional game actions set the dedicated direction and fire bits; otherwise
     * they set the digit bits 4, 6, 2, 8 and 5, which the menu and race code test.
     */
    public boolean useAltKeys = false;

    /**
     * Signed samples loaded from resource 5, with a 256-step period where adding 64 is a quarter
     * turn. Callers scale by value * k >> 7, and updateCars uses index + 64 as the cosine.
     */
    public byte[] sineTable;

    /**
     * One bit per logical key in keyState: digits use bits 0-9, star and pound bits 10-11, soft
     * keys bits 14-15, and directions and fire bits 22-26.
     */
    public static final int KEY_0 = 1;

    public static final int KEY_1 = 2;

    public static final int KEY_2 = 4;

    public static final int KEY_3 = 8;

    public static final int KEY_4 = 16;

    public static final int KEY_5 = 32;

    public static final int KEY_6 = 64;

    public static final int KEY_7 = 128;

    public static final int KEY_8 = 256;

    public static final int KEY_9 = 512;

    public static final int KEY_STAR = 1024;

    public static final int KEY_POUND = 2048;

    public static final int KEY_BIT_4096 = 4096;

    public static final int KEY_BIT_8192 = 8192;

    public static final int KEY_SOFT_LEFT = 16384;

    public static final int KEY_SOFT_RIGHT = 32768;

    public static final int KEY_BIT_65536 = 65536;

    public static final int KEY_BIT_131072 = 131072;

    public static final int KEY_BIT_262144 = 262144;

    public static final int KEY_BIT_524288 = 524288;

    public static final int KEY_BIT_1048576 = 1048576;

    public static final int KEY_BIT_2097152 = 2097152;

    public static final int KEY_LEFT = 4194304;

    public static final int KEY_RIGHT = 8388608;

    public static final int KEY_UP = 16777216;

    public static final int KEY_DOWN = 33554432;

    public static final int KEY_FIRE = 67108864;

    /**
     * Same value as KEY_1.
     */
    public static final int KEY_BIT_2 = 2;

    /**
     * Raw key codes of the left and right soft keys, read in initConfig and sign-converted from 16
     * bits.
     */
    public int[] softKeyCodes = new int[2];
    
    /**
     * Bitmask of the logical keys held now. keyPressed sets bits, keyReleased clears them, and
     * updateCars reads it for the player's car.
     */
    protected long keyState;

    /**
     * Inverse sine table built in initGame. Its index is 127 plus a sine value and its entry is
     * the matching angle step.
     */
    byte[] angleTable;

    static final int SPEED_LIMIT = 200;

    /**
     * Size of the activeObjects pool; addObject returns -1 once this many objects exist.
     */
    static final int MAX_OBJECTS = 30;

    /**
     * Road state. trackPos is in units with 8 fractional bits, segIndex and segOffset locate it
     * inside the segment list, rowCount is the number of road rows projected,
     * viewX/viewY/viewWidth/viewHeight and horizon come from the track file, and renderDistance is
     * how far the camera sits behind the focus object.
     */
    int steer, cameraOffset, loadedTrack = -1, segmentCount, roadHeading,
            heightOffset, trackLength, rowCount, imageCount, loadedSet,
            viewWidth = getWidth(), horizon, viewHeight = getHeight(), trackPos, drawCount,
            animationSetCount, activeCount, focusIndex = -1, viewX, viewY, segIndex,
            renderDistance = 500, segOffset, heightSum;

    /**
     * Shared image pool. Sprite classes and frames store indices into it, and imageCount is the
     * number of slots used.
     */
    Image[] images;

    /**
     * sprites rows are [image, srcX, srcY, width, height]; segments rows are [length, curve,
     * height, road pattern]; drawQueue rows are [image index or negative ARGB colour, x, y, w, h,
     * srcX, srcY]; activeObjects rows are [animation set, transition, step, step value, lateral x,
     * track position, z, heading, visible]; rowObjects lists object ids per road row.
     */
    int[][] sprites, segments, roadPatterns, drawQueue,
            activeObjects, rowObjects;

    /**
     * blocks[block][row] is a flat list of 5-int entries, and blocks[block][rowCount][0] holds the
     * linked block index (255 for none). frameImages[set] holds sprite records laid out like
     * sprites.
     */
    int[][][] blocks, frameImages;

    /**
     * frameMasks[set][pose][distance level] holds 3 ints per facing direction [frame, dx, dy],
     * with frame 255 meaning empty. In frameTransitions[set][transition], step 0 holds the loop
     * flag and the later steps hold [pose, value].
     */
    int[][][][] frameMasks, frameTransitions;

    /**
     * blockOffsets[row] is the width of the last entry read for that row from an unlinked block;
     * drawBlock uses the difference between adjacent rows to spread linked blocks apart.
     */
    int[] rowObjectCounts, blockOffsets;

    /**
     * Horizon backdrop, scrolled sideways by steer at the end of updateRace.
     */
    TileMap background;

    public ResourceLoader assets;

    /**
     * steer may differ from roadHeading by at most 5120, which is 20 angle steps in 8.8 fixed
     * point.
     */
    static final int STEER_RANGE = 5120;

    public void setHost(ResourceLoader parent) {
        host = parent;
    }

    /**
     * Returns the new layer's index, which callers keep (arrowLayer, menuLayer, hudLayer) to
     * address the layer later.
     */
    public int addLayer() {
        layer = new Vector();
        layers.addElement(layer);
        return layers.size() - 1;
    }

    public void paint(Graphics g) {
        paintScreen(g);
    }

    public void playSoundEffect(int pId) {
        playSound(pId, false);
    }

    /**
     * Plays a sound resource once or looping, doing nothing when the host has sound off. The Sound
     * API treats a play count of 0 as endless looping, which is why loop maps to 0 and a single
     * shot to 1.
     */
    public void playSound(int pId, boolean loop) {
        if (!host.soundOn) {
            return;
        }
        // Every sound is stopped first, so at most one effect or tune plays at a time.
        stopSounds();
        Object s = null;
        int type = 0;

        // On a repeat id the cached Sound is replayed without reloading its bytes, and playback
        // exceptions are ignored.
        if (soundIds.indexOf(new Integer(pId)) > -1) {
            type = ((Integer) soundTypes
                    .elementAt(soundIds.indexOf(new Integer(pId)))).intValue();
            try {
                ((Sound) sounds.elementAt(soundIds
                        .indexOf(new Integer(pId)))).play(loop ? 0 : 1);
            } catch (Exception e) {
            }
        } else {
            // On first use the bytes are loaded and the host's current sound type is recorded with
            // the id. Only types 2 and 4 create a Sound, passing format 1 or 5 to its constructor.
            byte[] pData = ResourceLoader.loadBytes(pId);
            type = host.getSoundType();
            soundIds.addElement(new Integer(pId));
            soundTypes.addElement(new Integer(type));
            if (type == 2) {
                Sound snd = new Sound(pData, 1);
                try {
                    sounds.addElement(snd);
                    snd.play(loop ? 0 : 1);
                } catch (Exception e) {
                }
            } else if (type == 4) {
                Sound snd = new Sound(pData, 5);
                try {
                    sounds.addElement(snd);
                    snd.play(loop ? 0 : 1);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stops every cached Sound, whether or not it is playing.
     */
    public void stopSounds() {
        for (int i = 0; i < sounds.size(); i++) {
            ((Sound) sounds.elementAt(i)).stop();
        }
    }

    public void addToLayer(int layerIdx, Object obj) {
        ((Vector) layers.elementAt(layerIdx)).addElement(obj);
    }

    public void clearLayer(int layerIdx) {
        Vector layer = (Vector) layers.elementAt(layerIdx);
        while (layer.size() > 0) {
            layer.removeElementAt(0);
        }
    }

    /**
     * Walks the layer from last to first, so the earliest-added object is painted last and appears
     * on top. Elements that are neither Sprite nor TileMap are skipped.
     */
    public void drawLayer(int layerIdx, Graphics g, int x, int y) {
        Vector layer = (Vector) layers.elementAt(layerIdx);
        for (int i = layer.size() - 1; i >= 0; i--) {
            Object obj = layer.elementAt(i);
            if (obj instanceof Sprite) {
                ((Sprite) obj).paintAt(g, x, y);
            } else if (obj instanceof TileMap) {
                ((TileMap) obj).paintAt(g, x, y);
            }
        }
    }

    public void onAutoBrakeChanged(boolean enabled) {

    }

    /**
     * Must run before anything that reads sineTable or softKeyCodes; initGame calls it first.
     */
    public void initConfig(ResourceLoader pHost) {
        setHost(pHost);
        sineTable = ResourceLoader.loadBytes(5);
        for (int i = 0; i < 2; i++) {
            softKeyCodes[i] = pHost.getInt(5000 + i);
            // Key codes are stored as unsigned 16-bit values, so 65530 becomes -6 to match the
            // negative codes the canvas reports for soft keys.
            if (softKeyCodes[i] > 32767) {
                softKeyCodes[i] -= 65536;
            }
        }
    }

    /**
     * Update-and-paint loop that stops once gameThread is reassigned or cleared. Each pass
     * measures the real elapsed milliseconds and hands them to updateScreen.
     */
    public void gameLoop() {
        long lastTime = System.currentTimeMillis();
        long minDelay = 5L;

        while (Thread.currentThread() == gameThread && gameThread != null) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            lastTime = now;

            updateScreen(elapsed);
            repaint();
            serviceRepaints();

            try {
                // Sleeps for whatever remains of framePeriod after the work, but at least 5 ms.
                // For example, with a period of 40 and 12 ms of work it sleeps 28.
                Thread.sleep(Math.max(minDelay, framePeriod - (System.currentTimeMillis() - now)));
            } catch (Exception e) {
            }
        }
    }

    public void onTimer(long keys) {
    }

    public void onKeysChanged(long newKeys) {
    }

    public long getKeyState() {
        return keyState;
    }

    /**
     * Raw digit, star, pound and soft-key codes are tested before game actions, so those keys
     * always set their own bit even on devices that also map them to a direction.
     */
    public void keyPressed(int keyCode) {
        int action = 0;
        if (keyCode == KEY_NUM0) {
            keyState |= KEY_0;
        } else if (keyCode == KEY_NUM1) {
            keyState |= KEY_1;
        } else if (keyCode == KEY_NUM2) {
            keyState |= KEY_2;
        } else if (keyCode == KEY_NUM3) {
            keyState |= KEY_3;
        } else if (keyCode == KEY_NUM4) {
            keyState |= KEY_4;
        } else if (keyCode == KEY_NUM5) {
            keyState |= KEY_5;
        } else if (keyCode == KEY_NUM6) {
            keyState |= KEY_6;
        } else if (keyCode == KEY_NUM7) {
            keyState |= KEY_7;
        } else if (keyCode == KEY_NUM8) {
            keyState |= KEY_8;
        } else if (keyCode == KEY_NUM9) {
            keyState |= KEY_9;
        } else if (keyCode == Canvas.KEY_POUND) {
            keyState |= KEY_POUND;
        } else if (keyCode == Canvas.KEY_STAR) {
            keyState |= KEY_STAR;
        } else if (keyCode == softKeyCodes[0]) {
            keyState |= KEY_SOFT_LEFT;
        } else if (keyCode == softKeyCodes[1]) {
            keyState |= KEY_SOFT_RIGHT;
        } else {
            // getGameAction may throw for codes it does not know; action then stays 0 and no bit
            // is set.
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
            }
            if (action == LEFT) {
                if (useAltKeys) {
                    keyState |= KEY_LEFT;
                } else {
                    keyState |= KEY_4;
                }
            } else if (action == RIGHT) {
                if (useAltKeys) {
                    keyState |= KEY_RIGHT;
                } else {
                    keyState |= KEY_6;
                }
            } else if (action == UP) {
                if (useAltKeys) {
                    keyState |= KEY_UP;
                } else {
                    keyState |= KEY_2;
                }
            } else if (action == DOWN) {
                if (useAltKeys) {
                    keyState |= KEY_DOWN;
                } else {
                    keyState |= KEY_8;
                }
            } else if (action == FIRE) {
                if (useAltKeys) {
                    keyState |= KEY_FIRE;
                } else {
                    keyState |= KEY_5;
                }
            }
        }

        // handleKeys receives the whole held mask, not just the new key, so a key already held can
        // act again when another key is pressed.
        if (keyState != 0) {
            handleKeys(keyState);

        }
    }

    /**
     * Clears the bit for both the game action and the raw code of the released key, then reports
     * the new mask through onKeysChanged. Releasing a number key that is also a direction may
     * clear the same bit twice, which is harmless.
     */
    public final void keyReleased(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (action == LEFT) {
            if (useAltKeys) {
                keyState &= ~KEY_LEFT;
            } else {
                keyState &= ~KEY_4;
            }
        } else if (action == RIGHT) {
            if (useAltKeys) {
                keyState &= ~KEY_RIGHT;
            } else {
                keyState &= ~KEY_6;
            }
        } else if (action == UP) {
            if (useAltKeys) {
                keyState &= ~KEY_UP;
            } else {
                keyState &= ~KEY_2;
            }
        } else if (action == DOWN) {
            if (useAltKeys) {
                keyState &= ~KEY_DOWN;
            } else {
                keyState &= ~KEY_8;
            }
        } else if (action == FIRE) {
            if (useAltKeys) {
                keyState &= ~KEY_FIRE;
            } else {
                keyState &= ~KEY_5;
            }
        }

        if (keyCode == KEY_NUM0) {
            keyState &= ~KEY_0;
        } else if (keyCode == KEY_NUM1) {
            keyState &= ~KEY_1;
        } else if (keyCode == KEY_NUM2) {
            keyState &= ~KEY_2;
        } else if (keyCode == KEY_NUM3) {
            keyState &= ~KEY_3;
        } else if (keyCode == KEY_NUM4) {
            keyState &= ~KEY_4;
        } else if (keyCode == KEY_NUM5) {
            keyState &= ~KEY_5;
        } else if (keyCode == KEY_NUM6) {
            keyState &= ~KEY_6;
        } else if (keyCode == KEY_NUM7) {
            keyState &= ~KEY_7;
        } else if (keyCode == KEY_NUM8) {
            keyState &= ~KEY_8;
        } else if (keyCode == KEY_NUM9) {
            keyState &= ~KEY_9;
        } else if (keyCode == Canvas.KEY_POUND) {
            keyState &= ~KEY_POUND;
        } else if (keyCode == Canvas.KEY_STAR) {
            keyState &= ~KEY_STAR;
        } else if (keyCode == softKeyCodes[0]) {
            keyState &= ~KEY_SOFT_LEFT;
        } else if (keyCode == softKeyCodes[1]) {
            keyState &= ~KEY_SOFT_RIGHT;
        }

        onKeysChanged(keyState);
    }

    /**
     * Sets up config and the fixed object and draw pools, then builds angleTable. It must run
     * before any track, stage or animation set is loaded.
     */
    public void initGame(ResourceLoader r) {
        int i;

        initConfig(r);

        assets = r;

        activeCount = 0;
        // Fixed pools: 30 objects of 9 fields and 200 draw entries of 7 fields. Nothing in this
        // class grows them.
        activeObjects = new int[MAX_OBJECTS][9];
        drawQueue = new int[200][7];
        imageCount = 0;

        // Inverse sine lookup built from the sine table
        angleTable = new byte[256];
        // Steps 64..191 of the sine table sweep one half turn. Each angle step i is stored at the
        // slot addressed by its sine value plus 127.
        for (i = 0; i < 128; i++) {
            angleTable[127 + sineTable[64 + i]] = (byte) i;
        }
        // Slot 0 is seeded with a quarter turn, and any slot still holding 0 afterwards is filled
        // with the nearest nonzero value to its left, so every index maps to some angle.
        angleTable[0] = 64;
        byte k = 64;
        for (i = 0; i < 256; i++) {
            if (angleTable[i] == 0) {
                angleTable[i] = k;
            } else {
                k = angleTable[i];
            }
        }
    }

    /**
     * Reads a stage resource: a track-set id, then segmentCount rows of four shorts (length,
     * curve, height, pattern). Exceptions are swallowed, leaving whatever was read so far.
     */
    public void loadStage(int pId) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                    ResourceLoader.loadBytes(pId)));
            int i, set;
            int curve = 0;
            // The track's images, blocks and patterns are reloaded only when this stage names a
            // different set from the last one loaded successfully.
            if ((set = (dis.readByte() & 0xff)) != loadedTrack) {
                loadTrack(set);
            }
            trackLength = 0;
            segmentCount = dis.readShort();
            segments = new int[segmentCount][4];
            for (i = 0; i < segmentCount; i++) {
                for (int j = 0; j < 4; j++) {
                    segments[i][j] = dis.readShort();
                }
                // trackLength is the sum of segment lengths in whole units; positions elsewhere
                // use trackLength << 8.
                trackLength += segments[i][0];
                curve += segments[i][1];
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Appends an image to the pool and returns it. When the array is full it is reallocated with
     * room for 8 more; for example, 8 used out of 8 gives a new array of 16 with the old ones
     * copied.
     */
    Image addImage(int pId) {
        // Allocate image array if necessary:
        if (images == null || imageCount == images.length) {
            Image[] tmpImage = images;
            images = new Image[imageCount + 8];
            if (tmpImage != null) {
                System.arraycopy(tmpImage, 0, images, 0, tmpImage.length);
            }
        }

        // Add the new image:
        return (images[imageCount++] = assets.loadImage(pId));
    }

    /**
     * Parses a track resource in a fixed order: row count, viewport, image-set names, images,
     * sprite classes, background, road blocks, then road patterns. loadedTrack is updated only
     * when the whole read succeeds.
     */
    void loadTrack(int pId) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                    ResourceLoader.loadBytes(pId)));
            int i, j, firstImage, spriteCount, bgImage, backdropWidth, s, a, b,
                    bgTileCount, set;
            byte[] bgMap;
            // Reset so that the first image of this track always loads its image set again.
            loadedSet = -1;
            rowCount = (dis.readByte() & 0xff);
            blockOffsets = new int[rowCount + 1];
            rowObjects = new int[rowCount][30];
            rowObjectCounts = new int[rowCount];
            // Read viewport information:
            viewX = dis.readShort();
            viewY = dis.readShort();
            viewWidth = dis.readShort();
            viewHeight = dis.readShort();
            horizon = dis.readShort();

            int setCount = (dis.readByte() & 0xff);
            String[] sets = new String[setCount];
            for (i = 0; i < setCount; i++) {
                sets[i] = dis.readUTF();
            }

            // Read the images:
            int newImages = (dis.readByte() & 0xff);
            firstImage = imageCount;
            for (i = 0; i < newImages; i++) {
                // Each image entry is 16 bits: the high byte is an index into sets (0xff for
                // none), and the low byte is the image resource id passed to addImage.
                b = (dis.readShort() & 0xffff);
                set = ((b >> 8));
                if (set != 0xff && set != loadedSet) {
                    ResourceLoader.loadImageSet(this, sets[set]);
                    loadedSet = set;
                }
                // Create image:
                addImage(b & 0xff);

                advanceLoad();
            }

            // Read the sprite classes:
            spriteCount = dis.readShort();
            sprites = new int[spriteCount][5];
            for (i = 0; i < spriteCount; i++) {
                // Image bytes in the file are relative to this track's first pool slot, so
                // firstImage is added.
                sprites[i][0] = firstImage + ((dis.readByte()) & 0xff);
                sprites[i][1] = dis.readShort();
                // A srcX of -1 means the class uses the whole image; the other fields are not in
                // the stream and are taken from the image size.
                if (sprites[i][1] != -1) {
                    for (j = 2; j < 5; j++) {
                        sprites[i][j] = dis.readShort();
                    }
                } else {
                    sprites[i][1] = 0;
                    sprites[i][3] = images[sprites[i][0]].getWidth();
                    sprites[i][4] = images[sprites[i][0]].getHeight();
                }
            }

            // Read background information:
            bgImage = dis.readShort();
            backdropWidth = dis.readByte() & 0xff;
            bgTileCount = dis.readByte() & 0xff;
            bgMap = new byte[bgTileCount];
            for (i = 0; i < bgTileCount; i++) {
                bgMap[i] = dis.readByte();
            }
            background = new TileMap(bgTileCount, 1, images[sprites[bgImage][0]],
                    backdropWidth, images[sprites[bgImage][0]].getHeight(),
                    bgMap, getWidth(), getHeight());

            // Read road blocks:
            int blockCount = dis.readByte() & 0xff;
                blocks = new int[blockCount][rowCount + 1][];

            for (i = 0; i < blockCount; i++) {
                // The first byte of each block is its link: the index of another block drawn with
                // it, or 255 for none. It is stored in the extra row at index rowCount.
                int nextBlock = (s = dis.readByte() & 0xff);
                blocks[i][rowCount] = new int[] { s };
                for (j = 0; j < rowCount; j++) {
                    int k = (s = dis.readByte() & 0xff);
                    blocks[i][j] = new int[k * 5];
                    a = 0;
                    while (k-- > 0) {
                        // Each entry takes 5 ints. A non-negative first short is a sprite class
                        // followed by x and y, and the last two ints stay unused. A negative one
                        // is a colour followed by x, y, width and height.
                        if ((blocks[i][j][a++] = dis.readShort()) >= 0) {
                            for (b = 0; b < 2; b++) {
                                blocks[i][j][a++] = dis.readShort();
                            }
                            // For unlinked blocks, the row's width is taken from the sprite
                            // class's width; a later entry in the same row overwrites an earlier
                            // one.
                            if (nextBlock == 255) {
                                blockOffsets[j + 1] = sprites[blocks[i][j][a - 3]][3];
                            }
                            a += 2;
                        } else {
                            // Negative entries are 12-bit colors, widened to ARGB
                            blocks[i][j][a - 1] = 0xff000000
                                    | ((blocks[i][j][a - 1] & 0xf00) << 12)
                                    | ((blocks[i][j][a - 1] & 0xf0) << 8)
                                    | ((blocks[i][j][a - 1] & 0xf) << 4);
                            // The widened colour keeps 0xff in its top byte, so it stays negative
                            // and drawQueue and drawBlock treat it as a fill. For example, low
                            // bits 0x84C become 0xFF8040C0, each nibble moving to the top of its
                            // 8-bit channel.
                            for (b = 0; b < 4; b++) {
                                blocks[i][j][a++] = dis.readShort();
                            }

                            // a - 2 is the rectangle's width, read as the third of the four
                            // shorts.
                            if (nextBlock == 255) {
                                blockOffsets[j + 1] = blocks[i][j][a - 2];
                            }
                        }
                    }
                }
            }
            // Slot 0 has no row of its own to fill it, so it copies row 0's width and the nearest
            // row gets a zero difference in drawBlock.
            blockOffsets[0] = blockOffsets[1];

            // Read road patterns:
            int rPatternCount = dis.readByte() & 0xff;
            // Each pattern is a list of block indices that updateRace cycles through as the track
            // scrolls.
            roadPatterns = new int[rPatternCount][];
            for (i = 0; i < rPatternCount; i++) {
                int patternLength = dis.readByte() & 0xff;
                roadPatterns[i] = new int[patternLength];
                for (j = 0; j < patternLength; j++) {
                    roadPatterns[i][j] = dis.readByte() & 0xff;
                }
            }

            dis.close();
            // Recorded last, so a read that fails part way leaves the old id and the next
            // loadStage tries again.
            loadedTrack = pId;
        } catch (Exception e) {
        }
    }

    /**
     * Loads an animation set and returns its slot index, or -1 on any exception. The three per-set
     * arrays always grow together by 8, so a slot index is valid in all of them.
     */
    public int loadAnimationSet(int pId) {
        try {
            // Allocate animations array if necessary:
            if (frameImages == null || animationSetCount == frameImages.length) {
                int[][][] tmpFrImgs = frameImages;
                int[][][][] tmpFrMsks = frameMasks, tmpTransitions = frameTransitions;
                frameImages = new int[animationSetCount + 8][][];
                frameMasks = new int[animationSetCount + 8][][][];
                frameTransitions = new int[animationSetCount + 8][][][];
                if (tmpFrImgs != null) {
                    System.arraycopy(tmpFrImgs, 0, frameImages, 0, tmpFrImgs.length);
                    System.arraycopy(tmpFrMsks, 0, frameMasks, 0, tmpFrMsks.length);
                    System.arraycopy(tmpTransitions, 0, frameTransitions, 0, tmpTransitions.length);
                }
            }
            // Store the animation set:
            int offset = animationSetCount++;
            // The slot is claimed just above, before the resource is read, so a failed read still
            // uses it up.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                    ResourceLoader.loadBytes(pId)));
            int i, w, t, j, set, firstImage, spriteCount, n, setCount;

            // Skip the header byte:
            dis.readByte();

            // Read all sets needed by the images:
            setCount = dis.readByte() & 0xff;
            String[] sets = new String[setCount];
            for (i = 0; i < setCount; i++) {
                sets[i] = dis.readUTF();
            }

            // Read the images:
            int newImages = (dis.readByte() & 0xff);
            firstImage = imageCount;
            for (i = 0; i < newImages; i++) {
                w = (dis.readShort() & 0xffff);
                set = ((w >> 8));
                // As in loadTrack, an image set is loaded only when it differs from the one loaded
                // last; loadedSet is shared between both loaders.
                if (set != 0xff && set != loadedSet) {
                    // Load the image set if necessary
                    ResourceLoader.loadImageSet(this, sets[set]);
                    loadedSet = set;
                }

                // Create the image:
                addImage(w & 0xff);

                advanceLoad();
            }

            // Read the sprite classes:
            spriteCount = dis.readShort();
            // Frame records use the same 5-field layout as sprites, with image indices offset by
            // this set's first pool slot.
            frameImages[offset] = new int[spriteCount][5];
            for (i = 0; i < spriteCount; i++) {
                frameImages[offset][i][0] = firstImage
                        + ((dis.readByte()) & 0xff);
                frameImages[offset][i][1] = dis.readShort();
                if (frameImages[offset][i][1] != -1) {
                    frameImages[offset][i][2] = dis.readShort();
                    frameImages[offset][i][3] = dis.readShort();
                    frameImages[offset][i][4] = dis.readShort();
                } else {
                    Image frame = images[frameImages[offset][i][0]];
                    frameImages[offset][i][2] = frameImages[offset][i][1] = 0;
                    frameImages[offset][i][3] = frame.getWidth();
                    frameImages[offset][i][4] = frame.getHeight();
                }
            }

            // Read frame masks:
            int ac = dis.readByte() & 0xff;
            // ac poses, each holding af distance levels, each holding a list of facing directions.
            frameMasks[offset] = new int[ac][][];

            for (i = 0; i < ac; i++) {
                int af = dis.readByte() & 0xff;
                frameMasks[offset][i] = new int[af][];

                for (j = 0; j < af; j++) {
                    // Each direction takes three ints, [frame, dx, dy].
                    n = (dis.readByte() & 0xff) * 3;
                    frameMasks[offset][i][j] = new int[n];

                    for (t = 0; t < n; t += 3) {
                        // A frame byte of 255 marks an empty direction; its offsets are not in the
                        // stream and stay 0.
                        if ((frameMasks[offset][i][j][t] = dis.readByte() & 0xff) != 255) {
                            frameMasks[offset][i][j][t + 1] = dis.readShort();
                            frameMasks[offset][i][j][t + 2] = dis.readShort();
                        }
                    }
                }
            }

            // Read animation frames:
            int trc = dis.readByte() & 0xff;
            // Row 0 of each transition only stores the loop flag, so real steps start at index 1.
            frameTransitions[offset] = new int[trc][][];

            for (i = 0; i < trc; i++) {
                boolean loops = dis.readBoolean();
                int n2 = dis.readByte() & 0xff;
                frameTransitions[offset][i] = new int[n2 + 1][2];
                frameTransitions[offset][i][0][0] = (loops ? 1 : 0);

                for (j = 1; j <= n2; j++) {
                    frameTransitions[offset][i][j][0] = dis.readByte();
                    frameTransitions[offset][i][j][1] = dis.readShort();
                }
            }

            dis.close();
            return offset;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Selects the object whose position drives the camera in updateRace; with -1 the camera stays
     * where it was last placed.
     */
    public void setFocus(int objectId) {
        focusIndex = objectId;
    }

    /**
     * Starts a transition at its first real step (index 1) and copies that step's second value
     * into field 3.
     */
    public void setActiveFrame(int objectId, int transitionId) {
        int[][] animFrames = frameTransitions[activeObjects[objectId][0]][transitionId];
        activeObjects[objectId][1] = transitionId;
        activeObjects[objectId][2] = 1;
        activeObjects[objectId][3] = animFrames[1][1];
    }

    /**
     * Offset 0 selects step 1, the first real step, because row 0 of a transition only holds the
     * loop flag.
     */
    public void setFrameStep(int objectId, int offset) {
        activeObjects[objectId][2] = 1 + offset;
    }

    public void setObjectVisible(int objectId, boolean visible) {
        activeObjects[objectId][8] = (visible ? 1 : 0);
    }

    public void setObjectHeading(int objectId, int angle) {
        activeObjects[objectId][7] = angle;
    }

    /**
     * Wraps the track position into one lap, in fixed point; with trackLength 1000, the position
     * 260000 becomes 4000. A negative position keeps its sign under Java's remainder.
     */
    public void setObjectPos(int objectId, int posX, int posY, int lateral) {
        activeObjects[objectId][4] = posX;
        activeObjects[objectId][5] = posY % (trackLength << 8);
        activeObjects[objectId][6] = lateral;
    }

    /**
     * Only the count and camera headings are reset; the pool rows are overwritten by later
     * addObject calls.
     */
    public void resetObjects() {
        activeCount = steer = roadHeading = 0;

    }

    /**
     * pId must be a slot returned by loadAnimationSet. The new object is visible, faces heading 0
     * and plays transition 0, and its index is returned; -1 means the pool is full or the set is
     * unknown.
     */
    public int addObject(int pId, int posX, int posY, int lateral) {
        if (activeCount == MAX_OBJECTS) {
            return -1;
        }

        // Setup a basic animation:
        if (pId < animationSetCount) {
            int[] newAnim = activeObjects[activeCount];

            newAnim[0] = pId;
            newAnim[4] = posX;
            newAnim[5] = posY;
            newAnim[6] = lateral;
            newAnim[7] = 0;
            newAnim[8] = 1;

            setActiveFrame(activeCount, 0);
            return activeCount++;
        }
        return -1;
    }

    /**
     * Narrows a rectangle to the viewport before clipping. For example, with viewX 0 and viewWidth
     * 176, a rectangle at x 170 of width 20 gets width 6.
     */
    void setClipRect(Graphics g, int x, int y, int width, int height) {
        if (x < viewX) {
            width -= viewX - x;
            x = viewX;
        }
        if (y < viewY) {
            height -= viewY - y;
            y = viewY;
        }
        if (x + width >= viewX + viewWidth) {
            width = Math.max(0, viewX + viewWidth - x);
        }
        if (y + height >= viewY + viewHeight) {
            height = Math.max(0, viewY + viewHeight - y);
        }
        g.setClip(x, y, width, height);
    }

    /**
     * Paints the backdrop, then the queue that updateRace filled, so the road and cars cover the
     * backdrop.
     */
    public void paintGame(Graphics g) {
        if (background != null) {
            background.paint(g);
        }

        drawQueue(g);
    }

    /**
     * Paints entries from last to first. updateRace queues the nearest rows first, so distant rows
     * are painted first and near ones end up on top.
     */
    public void drawQueue(Graphics g) {
        for (int i = drawCount - 1, x, y, w, h; i >= 0; i--) {
            x = drawQueue[i][1];
            y = drawQueue[i][2];
            w = drawQueue[i][3];
            h = drawQueue[i][4];
            setClipRect(g, x, y, w, h);

            // An image entry is drawn shifted left and up by its source offset, so the clip window
            // shows just that sub-rectangle of the image. Negative entries are colours and fill
            // the rectangle instead.
            if (drawQueue[i][0] >= 0) {
                g.drawImage(images[drawQueue[i][0]], x - drawQueue[i][5], y
                        - drawQueue[i][6], Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(drawQueue[i][0]);
                g.fillRect(x, y, w, h);
            }
        }
    }

    /**
     * Places the camera at a track position and computes the road heading and height there.
     * Segments are walked from the start of the lap, adding up full-segment curve and height,
     * until the position falls inside one.
     */
    public void updateTrackPosition(int lateral, int newTrackPos) {
        int realTrackPos, segStart = 0;
        int len = trackLength << 8;
        // Adding one lap before the remainder keeps positions down to minus one lap inside
        // 0..len-1.
        trackPos = (newTrackPos + len) % len;
        realTrackPos = trackPos >> 8;
        segIndex = 0;
        heightSum = roadHeading = 0;

        // This needs at least one segment with a positive length. For example, with lengths 10 and
        // 20, position 15 << 8 skips the first segment and leaves segOffset = 5 << 8 in the
        // second.
        while (segments[segIndex][0] <= realTrackPos) {
            realTrackPos -= segments[segIndex][0];
            segStart += segments[segIndex][0] << 8;
            roadHeading += segments[segIndex][1] << 8;
            heightSum += segments[segIndex][2] << 8;
            segIndex = (segIndex + 1) % segments.length;
        }

        segOffset = trackPos - segStart;
        // Adds the current segment's curve in proportion to the distance covered: in the example,
        // curve * 1280 / 20, which equals (curve << 8) * 5 / 20.
        roadHeading += segments[segIndex][1] * segOffset / segments[segIndex][0];
        heightOffset = interpolate(heightSum, segments[segIndex][2] << 8,
                segOffset, segments[segIndex][0] << 8);
        cameraOffset = lateral;
    }

    /**
     * Keeps steer within STEER_RANGE of roadHeading. For example, with roadHeading 10000 and
     * heading 20000, steer becomes 15120.
     */
    public void clampSteer(int heading) {
        steer = Math.max(roadHeading - STEER_RANGE, Math.min(roadHeading
                + STEER_RANGE, heading));
    }

    public void setRenderDistance(int distance) {
        renderDistance = distance;
    }

    /**
     * Returns offset1 plus offset2 scaled by the sine of num/den of a quarter turn. num = 0 gives
     * index 0, and num = den gives index 64, so the change eases in. den must be nonzero.
     */
    int interpolate(int offset1, int offset2, int num, int den) {
        return offset1 + (sineTable[(num << 6) / den] * offset2 >> 7);
    }

    /**
     * Total race milliseconds, used to make objects bob by one pixel.
     */
    long totalTime;

    /**
     * Builds one frame's draw queue. It places the camera, buckets visible objects into road rows
     * by distance, then walks rows from near to far, projecting each row's block and the objects
     * two rows ahead. Last, it positions the backdrop.
     */
    public void updateRace(int deltaTime) {
        totalTime += deltaTime;

        // The camera sits renderDistance units behind the focus object, using that object's
        // lateral x as the camera offset.
        if (focusIndex != -1) {
            updateTrackPosition(activeObjects[focusIndex][4],
                    activeObjects[focusIndex][5] - renderDistance);
        }

        // j is the road's heading relative to the camera steer; it accumulates each row's curve as
        // the loop moves away.
        int n, j = roadHeading - steer, i, c, segmentOffset, segDepth, posOnSegment;

        int[] pattern;

        int objectId, y = horizon;

        int cu = heightSum, se = segIndex, seP = segOffset;

        clearDrawQueue();

        int horizonHeight = rowCount << 8;

        // Cleared every frame because object positions change.
        for (i = 0; i < rowObjectCounts.length; i++) {
            rowObjectCounts[i] = 0;
        }

        // Sort the visible objects into the lanes they are in
        for (i = 0; i < activeCount; i++) {
            if (activeObjects[i][8] == 1) {
                // Objects closer than one unit go in row 0; objects behind the camera or beyond
                // the last row are not drawn. A row holds at most 30 ids, which equals
                // MAX_OBJECTS.
                y = trackDistance(trackPos, activeObjects[i][5]) >> 8;

                if (y >= 0 && y < rowCount) {
                    rowObjects[y][rowObjectCounts[y]++] = i;
                }
            }
        }

        // Distance from the camera to the next row boundary: 255 minus the fractional position.
        // Rows slide smoothly instead of jumping a whole unit.
        segmentOffset = 255 - (trackPos & 0xff);

        segDepth = segments[se][0] << 8;

        // c is a height rate for the camera's own segment, taken from the sine table at the
        // camera's offset. Each projected row subtracts c times its offset from the eased height.
        c = sineTable[64 + (seP << 6) / segDepth] * segments[se][2]
                / segments[se][0];

        // Starting at -2 lets rows 0 and 1 get their objects queued before any road block. From
        // then on, objects in bucket row+2 are queued just before block row.
        for (int dist, x, row = -2; row < rowCount; row++) {

            // Screen x of the road centre: view centre, minus a shift from the accumulated
            // relative heading scaled by depth, minus the camera's lateral offset scaled to the
            // view width.
            x = viewX + (viewWidth / 2) - ((segmentOffset * ((sineTable[((j >> 8)) & 0xff] * 90) >> 7)) / horizonHeight)
                    - ((cameraOffset * viewWidth) >> 12);

            // Because of the queue order, these objects are painted after the road blocks up to
            // two rows nearer than their own row, so a car reaching into nearer rows is not
            // covered by them.
            if (row < rowCount - 2) {
                for (i = 0; i < rowObjectCounts[row + 2]; i++) {
                    objectId = rowObjects[row + 2][i];
                    int[] obj = activeObjects[objectId];
                    dist = trackDistance(trackPos, obj[5]);
                    posOnSegment = interpolate(cu, segments[se][2] << 8, seP,
                            segDepth)
                            - c * seP / segDepth;
                    // Perspective y is quadratic in depth: (H - d)^2 / H^2 of the span from
                    // horizon to view bottom, so an object halfway to the horizon lands a quarter
                    // of the way down from it. The height difference is subtracted as a hill term.
                    y = viewY + horizon
                            + (((horizonHeight - dist) * (horizonHeight - dist) * (viewHeight - horizon)) / (horizonHeight * horizonHeight))
                            - ((posOnSegment - heightOffset) * dist / (horizonHeight * 1000));

                    // Objects move right in proportion to their lateral x, less with depth, and
                    // bob by one pixel every 100 ms. zRatio is the distance scaled to 0..255 of
                    // the road depth.
                    drawObject(objectId, (x + ((obj[4] * 90 * (horizonHeight - dist)) / (horizonHeight << 11))), y
                            - (int) (((totalTime / 100L + y) & 1)), (dist << 8) / horizonHeight);
                }
            }

            if (row >= 0) {
                posOnSegment = interpolate(cu, segments[se][2] << 8, seP,
                        segDepth)
                        - c * seP / segDepth;

                y = viewY + horizon
                        + (((horizonHeight - segmentOffset)
                                * (horizonHeight - segmentOffset) * (viewHeight - horizon)) / (horizonHeight * horizonHeight))
                        - ((posOnSegment - heightOffset) * segmentOffset / (horizonHeight * 1000));

                // The block comes from the segment's pattern at the integer track position plus
                // the row, so blocks scroll by one row per unit travelled.
                pattern = roadPatterns[segments[se][3]];

                drawBlock(
                        blocks[pattern[((trackPos >> 8) + row) % pattern.length]],
                        (rowCount - 1) - row,
                        x,
                        y,
                        horizonHeight - 1 - segmentOffset);

                // Adds the segment's curve per unit in 8.8 fixed point, so farther rows bend more.
                j += ((segments[se][1] << 8) / segments[se][0]);

                seP += 256;

                // Crossing a segment end carries its height into the running total and moves on,
                // wrapping to the first segment after the last.
                if (seP >= segDepth) {
                    seP -= segDepth;
                    cu += segments[se][2] << 8;
                    se = (se + 1) % segments.length;
                    segDepth = segments[se][0] << 8;
                }
                segmentOffset += 256;
            }
        }

        // Turns -steer into an angle step 0..255.
        c = (-steer >> 8) & 0xff;

        // n is how far the backdrop can scroll: its width minus the tiles needed to cover the view
        // plus one.
        n = background.getMapWidthPx()
                - ((viewWidth / background.getTileWidth() + 1) * background
                        .getTileWidth());

        // Shifts the backdrop by c/256 of that range. Its bottom edge sits on the farthest
        // projected row, or on the horizon if that is lower.
        background.setOffset(viewX - ((c * n) >> 8), Math.max(horizon, y)
                - background.getMapHeightPx());
    }

    /**
     * Forward distance from sPos to dPos across the lap seam. If dPos has just passed the lap
     * start while sPos is near the end, a lap is added. For example, with a lap of 256000 and 20
     * rows, sPos 255000 and dPos 1000 give 2000. Otherwise the result is the plain difference,
     * negative for objects behind.
     */
    int trackDistance(int sPos, int dPos) {
        int tL = trackLength << 8;

        if ((sPos - dPos) >= tL - (rowCount << 8)) {
            return (tL - sPos + dPos);
        } else {
            return (dPos - sPos);
        }
    }

    /**
     * Must run before each frame's queue is rebuilt; entries are overwritten, not freed.
     */
    public void clearDrawQueue() {
        drawCount = 0;
    }

    /**
     * Appends one entry to the 200-slot queue built in initGame.
     */
    void enqueueDraw(int frameId, int x, int y, int width, int height,
            int srcX, int srcY) {
        drawQueue[drawCount][0] = frameId;
        drawQueue[drawCount][1] = x;
        drawQueue[drawCount][2] = y;
        drawQueue[drawCount][3] = width;
        drawQueue[drawCount][4] = height;
        drawQueue[drawCount][5] = srcX;
        drawQueue[drawCount][6] = srcY;
        drawCount++;
    }

    /**
     * Queues a sprite class with its bottom edge at y, so callers pass ground positions.
     */
    void enqueueFrame(int frameId, int x, int y) {
        enqueueDraw(

        sprites[frameId][0],

        x,

        y - sprites[frameId][4],

        sprites[frameId][3],

        sprites[frameId][4],

        sprites[frameId][1],

        sprites[frameId][2]);
    }

    /**
     * Queues one frame for an object. The pose comes from the current transition step, the
     * distance level from zRatio, and the facing direction from the object heading relative to the
     * camera steer.
     */
    public void drawObject(int objectId, int x, int y, int zRatio) {
        int j, i, n, c;
        int[] frame;
        int[] obj = activeObjects[objectId];
        // The current step's first value selects the pose's group of distance levels.
        int[][] masks = frameMasks[obj[0]][frameTransitions[obj[0]][obj[1]][obj[2]][0]];

        // zRatio must be below 256. For example, 128 with 4 levels selects level 2.
        i = (((zRatio * masks.length) >> 8));
        j = masks[i].length / 3;

        // Relative heading plus half a sector, wrapped to 0..255 and scaled to j directions. With
        // 8 directions, a relative heading of 0 maps to direction 0 and 20 maps to 1.
        n = (obj[7]) - ((steer >> 8));
        n += 128 / j;
        n = n & 0xff;
        n *= j;
        n >>= 8;

        // Skip empty directions towards the nearest end
        if (n < j / 2) {
            while (masks[i][(n) * 3] == 255 && n > 0) {
                n--;
            }
        } else {
            while (masks[i][(n) * 3] == 255 && n < j - 1) {
                n++;
            }
        }

        n *= 3;

        c = masks[i][n];
        // If every direction searched was empty, the object is skipped this frame.
        if (c == 255) {
            return;
        }
        frame = frameImages[obj[0]][c];
        // The direction's dx and dy nudge the frame from the projected point.
        x += masks[i][++n];
        y += masks[i][++n];
        enqueueDraw(frame[0], x, y, frame[3], frame[4], frame[1], frame[2]);
    }

    /**
     * Queues one row of a block at (x, y), then the linked block's same row. Linked blocks are
     * queued after their parent, so they are painted beneath it.
     */
    void drawBlock(int[][] block, int rowNo, int x, int y, int zRatio) {
        int i, n, linked = block[rowCount][0];

        int[] row = block[rowNo];
        // Half the width difference between this row and the next, scaled by the low byte of
        // zRatio. It widens linked blocks to follow road rows of different widths.
        int deltaX = (blockOffsets[rowNo] - blockOffsets[rowNo + 1])
                * (255 - (zRatio & 0xff)) >> 9;

        // Entries are queued in reverse, so drawQueue paints them in stored order.
        for (i = row.length - 5; i >= 0; i -= 5) {
            n = row[i + 1];

            // For linked blocks, entries left of centre move further left and entries right of
            // centre move further right; an entry at x 0 stays put.
            if (linked != 255) {
                if (n < 0) {
                    n -= deltaX;
                } else if (n > 0) {
                    n += deltaX;
                }
            }

            if (row[i] >= 0) {
                enqueueFrame(row[i], x + n, y + row[i + 2]);
            } else {
                // The rectangle is raised by its height so that its bottom sits at y plus dy, like
                // sprite frames.
                enqueueDraw(row[i], x + n, y + row[i + 2] - row[i + 4],
                        row[i + 3], row[i + 4], 0, 0);
            }
        }

        if (linked != 255) {
            // Follows the link chain; a block that links back into its own chain would recurse
            // endlessly.
            drawBlock(blocks[linked], rowNo, x, y, zRatio);
        }
    }

    /**
     * Whole units left in the camera's segment, as set by the last updateTrackPosition.
     */
    public int getRemainingDistance() {
        return segments[segIndex][0] - (segOffset >> 8);
    }

    /**
     * Curve per unit, in 8.8, of a segment counted ahead of the camera's with wrap. For example,
     * curve 40 over length 10 gives 1024.
     */
    public int getSegmentCurve(int segments_ahead) {
        int n = (segIndex + segments_ahead) % segments.length;
        return (segments[n][1] << 8) / segments[n][0];
    }

    public int getRoadHeading() {
        return roadHeading;
    }

    public int getSteer() {
        return steer;
    }

    /**
     * Integer square root found bit by bit over 16 result bits; for example, 10 gives 3. Results
     * are limited to 0..65535.
     */
    static final int isqrt(long num) {
        long result = 0;
        long bit = 1 << 15;
        long shift = 15;

        do {
            // ((2 * result + bit) << shift) equals (result + bit)^2 - result^2, since bit equals 1
            // << shift.
            long temp = (result << 1) + bit << shift;
            shift--;

            if (num >= temp) {
                result += bit;
                num -= temp;
            }
        } while ((bit >>= 1) > 0);

        return (int) (result);
    }

    public int getTrackLength() {
        return (trackLength) << 8;
    }

    /**
     * Returns the distance in the high 32 bits and a heading 0..65535 (8.8 angle steps) in the low
     * bits. A zero-length vector gives heading 0.
     */
    public long computeAngle(int x0, int y0, int xA, int yA) {
        int H, x = xA - x0, y = yA - y0, r = isqrt((long) x * x + (long) y * y);

        if (r == 0) {
            H = 0;
        } else {
            // y * 128 / r maps the sine range onto 0..256 and is clamped to the table; for
            // example, x 0 and y 5 give index 256, clamped to 255.
            H = angleTable[Math.min(255, Math.max(0, 128 + (y * 128 / r)))] << 8;
        }
        // angleTable only covers half a turn, so negative x mirrors the heading around the full
        // circle.
        if (x < 0) {
            H = 65536 - H;
        }

        return ((((long) r) << 32) + (H));
    }

    /**
     * Shortest signed difference on a circle of 65536. For example, 65000 to 500 gives 1036
     * instead of -64500.
     */
    public int wrapDelta(int pos1, int pos2) {
        int n = pos2 - pos1;
        if (n > 32768) {
            n = n - 65536;
        } else if (n < -32768) {
            n = n + 65536;
        }
        return n;
    }

    /**
     * Stateless lookup: it returns the whole units left in the segment containing trackPos in the
     * high 16 bits, and the road heading there in the low 16 bits. The parameter is reused to add
     * up the heading.
     */
    public int getSegmentAt(int trackPos) {
        int t = trackPos >> 8, index = 0;
        trackPos = 0;
        while (segments[index][0] <= t) {
            t -= segments[index][0];
            trackPos += segments[index][1] << 8;
            index = (index + 1) % segments.length;
        }
        return ((segments[index][0] - t) << 16)
                | ((trackPos + ((segments[index][1] << 8) * t)
                        / segments[index][0]) & 0xffff);
    }


    /** Options ********************************************************** */

    public void setOptions(boolean sound, boolean music, boolean autoBrake,
            boolean turbo) {
        // Applies all four options through their setters, so the command labels and sound state
        // follow.
        setSoundEnabled(sound);
        setMusicEnabled(music);
        setAutoBrake(autoBrake);
        setTurbo(turbo);
    }

    public void playSoundIfEnabled(int pId, boolean loop) {
        if (host.soundOn) {
            playSound(pId, loop);
        }
    }

    /**
     * Also swaps the sound entry of the options menu for the command matching the new state, which
     * commandAction finds by comparing against optionCommands[0].
     */
    public void setSoundEnabled(boolean enabled) {
        host.soundOn = enabled;
        optionCommands[0] = soundCommands[enabled ? 0 : 1];
        if (!enabled) {
            stopSounds();
        }
    }

    /**
     * Like the sound toggle, the shown music command changes with the flag.
     */
    public void setMusicEnabled(boolean enabled) {
        musicOn = enabled;
        optionCommands[1] = musicCommands[musicOn ? 0 : 1];
    }

    /**
     * onAutoBrakeChanged is an empty hook in this class.
     */
    public void setAutoBrake(boolean on) {
        host.autoBrake = on;
        onAutoBrakeChanged(on);
    }

    public void setTurbo(boolean on) {
        host.turbo = on;
    }

    /**
     * initGame must run first because it sets host and assets, which the later steps use to read
     * text, images and config ints.
     */
    public RaceCanvas(ResourceLoader r) {

        initGame(r);

        Image arrowImage = assets.loadImage(6);
        menuArrows = new Sprite[2];
        // Layers are created in order: arrows, then menu, then HUD; their ids come from that
        // order.
        arrowLayer = addLayer();
        for (int i = 0; i < 2; i++) {
            menuArrows[i] = new Sprite(arrowImage, 17, 17);
            addToLayer(arrowLayer, menuArrows[i]);
        }

        // The two arrows share one image, and the right one uses frame 1.
        menuArrows[1].setFrame(1);

        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);

        // Seven commands with consecutive text ids; their order fixes which one becomes each cmd
        // field.
        mainMenuCommands = makeCommands(201, 7, false);

        cmdStart = mainMenuCommands[0];
        cmdChallenge = mainMenuCommands[1];
        cmdTimeAttack = mainMenuCommands[2];
        cmdRecords = mainMenuCommands[3];
        cmdOptions = mainMenuCommands[4];
        cmdAbout = mainMenuCommands[5];
        cmdExit = mainMenuCommands[6];
        cmdResume = new Command(r.getText(208), Command.SCREEN, 1);

        cmdMenu = new Command(r.getText(209), Command.SCREEN, 1);

        pauseCommands = new Command[] { cmdResume, cmdOptions, cmdMenu };

        soundCommands = makeCommands(210, 2, false);
        musicCommands = makeCommands(212, 2, false);

        difficultyCommands = makeCommands(214, 2, false);

        lapCommands = makeCommands(216, 2, false);

        cmdBack = new Command(r.getText(218), Command.BACK, 1);
        // The first two slots are replaced by setSoundEnabled and setMusicEnabled as the options
        // change.
        optionCommands = new Command[] { soundCommands[0], musicCommands[0], cmdBack };

        infoForm = new Form(r.getText(206));
        infoForm.append(new StringBuffer().append(r
                        .getText(200)).append(r.versionPrefix).append(

                r.getAppProperty("MIDlet-Version"))
                        .toString());

        infoForm.setCommandListener(this);
        infoForm.addCommand(cmdBack);

        // All track and car choice commands share one label, so commandAction tells them apart by
        // screen and selectedIndex.
        trackCommands = makeCommands(220, 3, true);

        carCommands = makeCommands(230, 3, true);

        menuLayer = addLayer();
        hudLayer = addLayer();

        // Layout values from config: textOutline turns on outlined text, and each menu box is x, y
        // and width.
        textOutline = assets.getInt(5008);

        for (int i = 0; i < 3; i++) {
            titleMenuBox[i] = assets.getInt(5002 + i);
            choiceMenuBox[i] = assets.getInt(5005 + i);
        }

        labelWidth = assets.getInt(5010);
        // Three x,y pairs place the setup option sprites, and entries 6 and 7 place the start
        // prompt.
        for (int i = 0; i < 8; i++) {
            setupPositions[i] = assets.getInt(5011 + i);
        }
    }

    /**
     * Without commonLabel, each command takes the next text id; with it, all use commandId.
     */
    Command[] makeCommands(int commandId, int count, boolean commonLabel) {
        Command[] commands = new Command[count];
        for (int i = 0; i < count; i++) {
            commands[i] = new Command(host.getText(commandId
                    + (commonLabel ? 0 : i)), Command.SCREEN, 1);
        }
        return commands;
    }

    /**
     * Selection always restarts at the first command.
     */
    void setCommands(Command[] commands) {
        currentMenu = commands;
        selectedIndex = 0;
    }

    /**
     * Raises the progress bar by loadStep, capped at 100, and paints at once so the bar moves
     * during the blocking loads in setScreen.
     */
    public void advanceLoad() {
        loadProgress = Math.min(100, loadProgress + loadStep);
        repaint();
        serviceRepaints();
    }

    /**
     * needsClear makes the next paint draw the speed-line background under the bar.
     */
    void beginLoad() {
        loadProgress = 0;
        needsClear = true;
        repaint();
        serviceRepaints();
    }

    void drawSpeedLines(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        int start = getWidth();
        for (int i = start; i > -getHeight(); i -= 2) {
            g.drawLine(i, 0, start, start - i);
        }
    }

    /**
     * currentMenu is the list being scrolled; null means the screen has no scrolling commands.
     */
    Command cmdStart, cmdChallenge, cmdTimeAttack, cmdRecords, cmdOptions,
            cmdAbout, cmdExit, cmdResume, cmdMenu, currentMenu[];

    Command[] mainMenuCommands, pauseCommands, optionCommands, soundCommands,
            musicCommands, difficultyCommands, lapCommands, trackCommands,
            carCommands;

    Form infoForm;

    Command cmdBack;

    Font boldFont;

    Font smallFont;

    /**
     * -1 or 1 while a menu scroll animates, 0 otherwise.
     */
    int pendingScroll;

    /**
     * Per track, up to three names, matched by index with recordTimes.
     */
    String recordNames[][] = new String[3][3];

    /**
     * Stored as 16777216 minus hundredths of a second, so a larger value is a faster time; entry 0
     * is compared as the best.
     */
    int[][] recordTimes = new int[3][3];

    int[] recordCount = new int[3];

    /**
     * Car index of the player; during a race it is set to carCount / 2.
     */
    int playerIndex;

    int carPartSet;

    int labelWidth;

    int[] carBodyIds;

    int puffSet;

    int arrowLayer;

    int hudLayer;

    int menuLayer;

    Sprite[] menuArrows;

    static final int SCREEN_MAIN = 0;

    static final int SCREEN_OPTIONS = 4;

    static final int SCREEN_TRACK_CHOICE = 1;

    static final int SCREEN_CAR_CHOICE = 2;

    static final int SCREEN_RACE = 3;

    static final int SCREEN_SETUP = 5;

    static final int SCREEN_INTRO = 6;

    static final int SCREEN_RECORDS = 7;

    static final int SCREEN_PAUSE = 8;

    static final int SCREEN_ABOUT = 9;

    static final int TURN_FRAMES = 60;

    /**
     * Set by beginLoad and cleared by the next paint.
     */
    boolean needsClear;

    /**
     * previousScreen is where a plain Back returns to.
     */
    int screen, previousScreen;

    /**
     * Times are in milliseconds; scrollTimer runs 0..SCROLL_TIME and loadProgress 0..100.
     */
    int soundCooldown, selectedIndex, scrollTimer, loadProgress, warningTimer,
            loadStep, countdownTime, finishTimer, raceTime;

    Image screenImage, backdrop, logo, speedGauge;

    Sprite warningSign, countdownLights, gearSprite;

    Sprite[] optionSprites, speedDigits, rankSprites, lapSprites, timerDigits, bestTimeDigits;

    Image[] carPictures, trackPictures, resultImages, hudImages;

    Vector recordSlots;

    int[] titleMenuBox = new int[3];

    int[] choiceMenuBox = new int[3];

    int textOutline;

    int[] setupPositions = new int[8];

    /**
     * selectedOptions holds the three setup choices, each 0..2; maxLap is the number of laps
     * raced.
     */
    int raceMode, carCount, maxLap = 3, selectedOptions[] = new int[3],
            finishCounter;

    static final int MODE_SINGLE = 1;

    static final int MODE_CHALLENGE = 2;

    static final int MODE_TIME = 3;

    /**
     * Length of a menu scroll in milliseconds.
     */
    static final int SCROLL_TIME = 200;

    static final int COLOR_TEXT_LIGHT = -460560;

    static final int COLOR_TEXT_HIGHLIGHT = -335866;

    static final int[] BAR_COLORS = { -8083747, -3061178, -752 };

    static final int MAX_LAPS = 3;

    static final int UNUSED_LIMIT = 3;

    Car[] cars;

    int selectedTrack;

    /**
     * Indexed by car index modulo 3; the player uses its grid index.
     */
    static final int[] CAR_MASSES = { 15, 16, 14 };

    /**
     * Indexed by the first setup option for the player and by a random 0..2 for the other cars.
     */
    static final int[] ENGINES = { 0, 2, -1 };

    static final int[] GEARINGS = { 0, 1, 2 };

    Thread animThread;

    /**
     * elapsed adds up milliseconds across thread runs and drives menu animations.
     */
    int animFramePeriod, elapsed;

    boolean musicOn = true;

    /**
     * Stops the animation thread, records the old screen, loads and sets up what the new screen
     * needs, then shows it and starts a fresh thread.
     */
    synchronized void setScreen(int newScreen) {
        // The old thread leaves its loop at its next check, once it sees animThread changed.
        stopThread();
        previousScreen = screen;
        screen = newScreen;
        if (screen == SCREEN_MAIN) {
            screenImage = assets.loadImage(2);
            setCommands(mainMenuCommands);
            playSoundIfEnabled(162, true);
        } else if (screen == SCREEN_PAUSE) {
            screenImage = assets.loadImage(2);
            setCommands(pauseCommands);
            playSoundIfEnabled(161, true);
        } else if (screen == SCREEN_OPTIONS) {
            setCommands(optionCommands);
        } else if (screen == SCREEN_TRACK_CHOICE || screen == SCREEN_INTRO
                || screen == SCREEN_RECORDS) {
            // Three loads of 33 percent each; the bar is forced to 100 at the end of setScreen.
            beginLoad();
            loadStep = 33;
            if (backdrop == null) {
                backdrop = assets.loadImage(3);
            }
            advanceLoad();
            if (logo == null) {
                logo = assets.loadImage(80);
            }
            advanceLoad();
            if (trackPictures == null) {
                trackPictures = new Image[3];
                for (int i = 0; i < 3; i++) {
                    trackPictures[i] = assets.loadImage(81 + i);
                }
            }
            advanceLoad();
            if (screen == SCREEN_TRACK_CHOICE) {
                setCommands(trackCommands);
            } else {
                // Intro and records have no commands; selectedIndex is reused as the track index
                // shown.
                setCommands(null);
                selectedIndex = selectedTrack;
            }
            playSoundIfEnabled(161, true);
        } else if (screen == SCREEN_SETUP) {
            beginLoad();
            loadStep = 33;
            if (optionSprites == null) {
                optionSprites = new Sprite[3];
                clearLayer(menuLayer);
                for (int i = 0; i < 3; i++) {
                    Image image = assets.loadImage(118 + i);
                    advanceLoad();
                    int height = image.getHeight();
                    optionSprites[i] = new Sprite(image, height, height);
                    optionSprites[i].setPosition(setupPositions[i * 2], setupPositions[i * 2 + 1]);
                    addToLayer(menuLayer, optionSprites[i]);
                }
            }
            setCommands(null);
            // Index 3 is the start prompt below the three options.
            selectedIndex = 3;
            playSoundIfEnabled(161, true);
        } else if (screen == SCREEN_CAR_CHOICE) {
            if (backdrop == null) {
                backdrop = assets.loadImage(3);
            }
            beginLoad();
            // 4 percent for each of the six car pictures.
            loadStep = 4;
            if (carPictures == null) {
                carPictures = new Image[6];
                for (int i = 0; i < 6; i++) {
                    carPictures[i] = assets.loadImage(112 + i);
                    advanceLoad();
                }
            }
            loadCarImages();
            resetObjects();
            // Three preview cars, one per body, which the car choice screen draws and sways.
            cars = new Car[3];
            for (int i = 0; i < 3; i++) {
                cars[i] = new Car(this, i, carBodyIds[i], carPartSet, puffSet);
            }
            setCommands(carCommands);
            playSoundIfEnabled(161, true);
        } else if (screen == SCREEN_RACE) {
            startRace();
            stopSounds();
            if (!musicOn) {
                playSoundIfEnabled(162, true);
            }
        }
        // The about screen is a form, so the canvas is replaced until Back returns.
        if (screen == SCREEN_ABOUT) {
            Display.getDisplay(host).setCurrent(infoForm);
        } else {
            Display.getDisplay(host).setCurrent(this);
        }
        // Switches painting from the loading bar to the screen itself.
        loadProgress = 100;
        startThread();
    }

    /**
     * Loads the car animation sets only once; the puff and part sets come first, then one body set
     * per car.
     */
    void loadCarImages() {
        if (carBodyIds == null) {
            carBodyIds = new int[3];
            puffSet = loadAnimationSet(148);
            carPartSet = loadAnimationSet(149);
            for (int i = 0; i < 3; i++) {
                carBodyIds[i] = loadAnimationSet(145 + i);
            }
        }
    }

    /**
     * A new thread is made for each screen; run keeps looping while it is still animThread.
     */
    public void startThread() {
        animThread = new Thread(this);
        animThread.start();
    }

    public void stopThread() {
        animThread = null;
    }

    /**
     * Same loop as gameLoop but keyed to animThread, with animFramePeriod as the frame period.
     */
    public void run() {
        long lastTime = System.currentTimeMillis();
        while (Thread.currentThread() == animThread) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            lastTime = now;
            // The field elapsed gets the running total, not the per-frame value.
            this.elapsed += elapsed;

            updateScreen(elapsed);
            repaint();
            serviceRepaints();

            try {
                Thread.sleep(Math.max(5L, animFramePeriod - (System.currentTimeMillis() - now)));
            } catch (Exception e) {
            }
        }
    }

    public void onPause() {
    }

    /**
     * Builds the grid of cars, loads the stage and, the first time only, the HUD sprites. It then
     * configures the cars and places them before the countdown.
     */
    public void startRace() {
        beginLoad();
        loadStep = (3);
        boolean reanimate = carBodyIds != null;

        loadCarImages();

        int i;

        resetObjects();

        cars = new Car[carCount];

        for (i = 0; i < carCount; i++) {
            // Bodies are rotated so that the middle grid slot gets the chosen body. For example,
            // with 4 cars and player 1, car 2 gets body (2 + 1 + 3 - 2) % 3 = 1.
            cars[i] = new Car(this, i,
                    carBodyIds[(i + playerIndex + 3 - carCount / 2) % 3],
                    carPartSet, puffSet);
        }

        // From here on the player is the middle car, matching the rotation above.
        playerIndex = carCount / 2;

        // If the car sets were already loaded, the bar restarts with larger steps for the
        // remaining loads.
        if (reanimate) {
            beginLoad();
            loadStep = 6;
        } else {
            loadStep = 3;
        }

        loadStage(128 + selectedTrack);

        // HUD sprites are created once and reused by later races.
        if (warningSign == null) {
            clearLayer(hudLayer);
            advanceLoad();

            warningSign = new Sprite(assets.loadImage(8), 32, 32);
            warningSign.setPosition(
                    (getWidth() - warningSign.getFrameWidth()) / 2, 55 - warningSign.getFrameHeight() / 2);
            addToLayer(hudLayer, warningSign);

            advanceLoad();

        speedGauge = assets.loadImage(7);

            advanceLoad();

    resultImages = new Image[2];
            for (i = 0; i < 2; i++) {
                resultImages[i] = assets.loadImage(122 + i);
                advanceLoad();
            }

    hudImages = new Image[3];
            for (i = 0; i < 3; i++) {
                hudImages[i] = assets.loadImage(96 + i);
                advanceLoad();
            }

    speedDigits = new Sprite[4];
            for (i = 0; i < 3; i++) {
                speedDigits[i] = new Sprite(hudImages[0], 15, 19);
                speedDigits[i].setPosition(115 + i * 12, 2);
                addToLayer(hudLayer, speedDigits[i]);
            }

            speedDigits[3] = new Sprite(hudImages[2], 23, 13);
            speedDigits[3].setPosition(153, 2);
            speedDigits[3].setFrame(1);
            addToLayer(hudLayer, speedDigits[3]);

            gearSprite = new Sprite(hudImages[1], 10, 13);
            gearSprite.setPosition(160, 18);
            addToLayer(hudLayer, gearSprite);

            lapSprites = new Sprite[4];

            lapSprites[0] = new Sprite(hudImages[2], 23, 13);
            lapSprites[0].setPosition(2, 2);
            addToLayer(hudLayer, lapSprites[0]);

            for (i = 1; i < 4; i++) {
                lapSprites[i] = new Sprite(hudImages[1], 10, 13);
            lapSprites[i].setPosition(20 + i * 8, 2);
            addToLayer(hudLayer, lapSprites[i]);
        }

        lapSprites[2].setFrame(11);

            rankSprites = new Sprite[2];

            rankSprites[0] = new Sprite(hudImages[0], 15, 19);
            rankSprites[0].setPosition(14, 20);
            addToLayer(hudLayer, rankSprites[0]);

            rankSprites[1] = new Sprite(hudImages[2], 23, 13);
            rankSprites[1].setPosition(26, 20);
            addToLayer(hudLayer, rankSprites[1]);

            timerDigits = new Sprite[8];
            bestTimeDigits = new Sprite[8];
            for (i = 0; i < 8; i++) {
                timerDigits[i] = new Sprite(hudImages[1], 10, 13);
                timerDigits[i].setPosition(2 + i * 7, 47);
                addToLayer(hudLayer, timerDigits[i]);

                bestTimeDigits[i] = new Sprite(hudImages[1], 10, 13);
                bestTimeDigits[i].setPosition(2 + i * 7, 62);
                addToLayer(hudLayer, bestTimeDigits[i]);
            }
            timerDigits[2].setFrame(10);
            timerDigits[5].setFrame(10);
            bestTimeDigits[2].setFrame(10);
            bestTimeDigits[5].setFrame(10);
            countdownLights = new Sprite(assets.loadImage(4), 26, 76);
            countdownLights.setPosition(77, 20);
            addToLayer(hudLayer, countdownLights);
        }

        warningSign.setVisible(false);

    // Six seconds of countdown; cars start moving once under 2000 ms.
    countdownTime = 6000;

        cars[playerIndex].configure(CAR_MASSES[playerIndex],
                ENGINES[selectedOptions[0]], GEARINGS[selectedOptions[1]],
                0);

        // The other cars get their mass by index and a random engine, but share the player's
        // gearing choice.
        for (i = 0; i < carCount; i++) {
            if (i != playerIndex) {
                cars[i].configure(CAR_MASSES[cars[i].index % 3],
                        ENGINES[ResourceLoader.random(3)],
                        GEARINGS[(selectedOptions[1])], 0);

            }
        }

        // The camera follows the player's body object.
        setFocus(cars[playerIndex].bodyObject);

        // A zero-time step puts every object in position before the first frame.
        updateCars(0);

        finishCounter = finishTimer = raceTime = warningTimer = 0;

        // The sound flag is forced on around these calls and then restored, so the user's setting
        // is unchanged.
        boolean sound = host.soundOn;

        host.soundOn = true;

        for (i = 101; i <= 118; i++) {
            playSoundIfEnabled(103, false);
        }
        stopSounds();

        host.soundOn = sound;

    }

    /**
     * warningTimer gives the sign 3000 ms, during which updateScreen blinks it.
     */
    void showWarning(int i) {
        warningTimer = 3000;
        warningSign.setFrame(i);
        warningSign.setVisible(false);
    }

    /**
     * Writes a time in hundredths into digit slots 0,1,3,4,6,7, skipping the colon slots 2 and 5.
     * For example, 8345 shows 01:23:45.
     */
    void setDigits(Sprite[] digits, int value) {
        digits[7].setFrame(value % 10);
        digits[6].setFrame((value / 10) % 10);
        digits[4].setFrame((value / 100) % 10);
        digits[3].setFrame((value / 1000) % 6);
        digits[1].setFrame((value / 6000) % 10);
        digits[0].setFrame((value / 60000) % 6);
    }

    /**
     * Refreshes gear, speed, lap, timers and rank from the cars. Speed shows 0..220 as the speed
     * ratio scaled from 256.
     */
    void updateHud() {
        int i, n = getSpeedRatio() * 220 >> 8;

        gearSprite.setFrame(cars[playerIndex].gear);

        for (i = 0; i < 3; i++) {
            speedDigits[2 - i].setFrame(n % 10);

            // Leading zeros are hidden; the units digit always shows.
            speedDigits[2 - i].setVisible(i == 0 || n != 0);

            n /= 10;
        }

        lapSprites[1].setFrame(Math.min(cars[playerIndex].lap, maxLap));

        lapSprites[3].setFrame(maxLap);

        setDigits(timerDigits, raceTime / 10);

        // Turns the stored record back into a time for display.
        if (recordCount[selectedTrack] > 0) {
            setDigits(bestTimeDigits, 16777216
                    - recordTimes[selectedTrack][0]);
        }

        // Only in time mode with a record does the best time blink, on for 250 ms and off for 250.
        boolean visible = raceMode == MODE_TIME && recordCount[selectedTrack] > 0
                && (raceTime / 250 & 1) == 0;

        for (i = 0; i < bestTimeDigits.length; i++) {
            bestTimeDigits[i].setVisible(visible);
        }

        // Rank is 1 plus the cars ahead, comparing the lap-weighted positions, each lap counting
        // 16777216.
        n = 1;

        for (i = 0; i < carCount; i++) {
            if ((i != playerIndex)
                    && ((cars[i].car_world_y + cars[i].lap * 16777216) > (cars[playerIndex].car_world_y + cars[playerIndex].lap
                            * 16777216))) {
                n++;
            }
        }

        rankSprites[0].setFrame(n);
        rankSprites[1].setFrame(Math.min(5, 1 + n));
    }

    /**
     * Advances whatever animates on the current screen by the elapsed milliseconds; screens not
     * listed do nothing here.
     */
    public void updateScreen(long elapsed) {
        int n;
        switch (screen) {
            case SCREEN_MAIN:
            case SCREEN_OPTIONS:
            case SCREEN_TRACK_CHOICE:
            case SCREEN_CAR_CHOICE:
            case SCREEN_PAUSE:

                if (pendingScroll != 0) {
                    // After SCROLL_TIME the selection moves and wraps. For example, with 7 items,
                    // moving back from 0 gives 6.
                    if ((scrollTimer = Math.min(SCROLL_TIME, scrollTimer + (int) elapsed)) == SCROLL_TIME) {
                        selectedIndex = (selectedIndex + currentMenu.length + pendingScroll)
                                % currentMenu.length;

                        scrollTimer = pendingScroll = 0;
                    }
                }
                break;
            case SCREEN_RACE:
                // The value before this frame, used to detect the moment the countdown crosses
                // 2000.
                int countdown = this.countdownTime;

                soundCooldown -= (int) elapsed;

                if ((this.countdownTime -= (int) elapsed) > 0) {

                    // The lights step frames 0, 1, 2 at 6000, 4000 and 2000 ms left.
                    countdownLights.setFrame(2 - this.countdownTime / 2000);

                    // The camera starts far back and moves in: at 6000 ms the distance is 500 +
                    // 1300^2/500 = 3880, settling at 500 from 4700 ms.
                    n = Math.max(0, this.countdownTime - 4700);

                    setRenderDistance(500 + (n * n / 500));

                }
                if (this.countdownTime < 2000) {
                    // Plays once, on the frame that crosses 2000 ms.
                    if (musicOn && countdown >= 2000) {
                        playSoundIfEnabled(103, false);
                    }

                    updateCars((int) elapsed);

                    // The race clock stops once finishTimer has started.
                    if (finishTimer == 0) {
                        raceTime += elapsed;
                    }

                    // Warnings start only after the countdown ends, within 25 units of a segment's
                    // end.
                    if (this.countdownTime < 0) {
                        if (warningTimer > 0) {
                            if ((warningTimer -= (int) elapsed) > 0
                                    && getRemainingDistance() <= 25) {
                                warningSign.setVisible((warningTimer / 200 & 1) == 0);
                            } else {
                                warningSign.setVisible(false);
                            }
                        }

                        else if (getRemainingDistance() < 25) {
                            // Pick the warning sign for the coming curve
                            int n2 = -1;
                            // The sign depends on how sharp the next segment bends in each
                            // direction; signs 3 and 7 mark a sharp bend followed by an opposite
                            // one.
                            n = getSegmentCurve(1);

                            if ((n > 700) && (getSegmentCurve(2) < 0)) {
                                n2 = 3;
                            } else if (n > 700) {
                                n2 = 0;
                            } else if (n > 500) {
                                n2 = 1;
                            } else if (n > 300) {
                                n2 = 2;
                            } else if ((n < -700) && (getSegmentCurve(2) > 0)) {
                                n2 = 7;
                            } else if (n < -700) {
                                n2 = 4;
                            } else if (n < -500) {
                                n2 = 5;
                            } else if (n < -300) {
                                n2 = 6;
                            }

                            if ((n2 != -1) && (this.countdownTime < 0)) {
                                showWarning(n2);
                            }
                        }
                    }
                }

                countdownLights.setVisible(this.countdownTime > 0);

                // When the finish delay runs out, the host takes over and this frame's HUD and
                // road update are skipped.
                if (finishTimer > 0 && (finishTimer -= (int) elapsed) <= 0) {
                    assets.finishRace();
                    return;
                }

                updateHud();

                updateRace((int) elapsed);
                break;
        }
    }

    /**
     * 256 at top speed, in 8.8 fixed point.
     */
    public int getSpeedRatio() {
        return (cars[playerIndex].speed << 8) / cars[playerIndex].topSpeed;
    }

    /**
     * The arrows sit outside the box edges and bounce in and out by up to about 5 pixels.
     */
    void drawMenuArrows(Graphics g, int x, int y, int width) {
        int n = (sineTable[(elapsed / 5) & 0xff] * 5) >> 7;

        menuArrows[0].setPosition(x + n - menuArrows[0]
                                                              .getFrameWidth(), y);

        menuArrows[1].setPosition(x + width - n, y);

        drawLayer(arrowLayer, g, 0, 0);
    }

    /**
     * Draws the arrows and the current label. During a scroll the label changes halfway
     * (scrollTimer 100) and dips on a half sine wave back to its place.
     */
    void drawMenuBox(Graphics g, int x, int y, int boxWidth) {
        drawMenuArrows(g, x, y, boxWidth);

        if (currentMenu != null) {
            int i = scrollTimer < 100 ? selectedIndex : (selectedIndex
                    + currentMenu.length + pendingScroll)
                    % currentMenu.length;

            y += (sineTable[scrollTimer * 128 / SCROLL_TIME] * 35) >> 7;

            drawText(g, currentMenu[i].getLabel(), x + boxWidth / 2, y
                    + boldFont.getHeight() + 2, Graphics.HCENTER
                    | Graphics.BOTTOM, COLOR_TEXT_LIGHT);

        }
    }

    /**
     * With textOutline set, the text is first drawn in black at the 8 neighbouring offsets to give
     * an outline.
     */
    void drawText(Graphics g, String text, int x, int y, int pos, int col) {
        if (textOutline != 0) {
            g.setColor(0);
            for (int i = -1; i <= 1; i++) {
                for (int j = -1; j <= 1; j++) {
                    if (j != 0 || i != 0) {
                        g.drawString(text, x + i, y + j, pos);
                    }
                }
            }
        }
        g.setColor(col);
        g.drawString(text, x, y, pos);
    }

    /**
     * Paints the current screen, or the loading bar while loading is under way. It shares the
     * canvas lock with setScreen and handleKeys, and any exception ends the frame's painting
     * quietly.
     */
    public synchronized void paintScreen(Graphics g) {
        try {
            g.setFont(boldFont);

            g.setClip(0, 0, getWidth(), getHeight());

            if (needsClear) {
                g.setColor(0xffffff);
                drawSpeedLines(g);
                needsClear = false;
            }

            // The bar is half the screen wide and is filled in proportion to loadProgress.
            if (loadProgress != 100) {

                int w = getWidth() / 2;
                int h = getHeight() / 2;
                g.setColor(0);

                g.fillRoundRect(w - w / 2 - 2, h - 7, w + 4, 14, 3, 3);
                g.setColor(BAR_COLORS[0]);
                g.fillRect(w - w / 2, h - 5, w, 10);
                g.setColor(COLOR_TEXT_LIGHT);
                g.fillRect(w - w / 2, h - 5, w * loadProgress / 100, 10);
            } else {
                 int textHeight;

                if (screen != SCREEN_MAIN && screen != SCREEN_OPTIONS && screen != SCREEN_PAUSE) {
                    if (screen == SCREEN_TRACK_CHOICE || screen == SCREEN_INTRO || screen == SCREEN_RECORDS) {
                        g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(logo, 88, 7, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(trackPictures[selectedIndex], 29, 136
                                        - trackPictures[selectedIndex].getHeight() / 2,
                                Graphics.TOP | Graphics.LEFT);

                        if (screen != SCREEN_RECORDS) {
                            for (int i = 0; i < 3; i++) {

                                drawText(g, 
                                        assets
                                                .getText((i == 2 ? 221
                                                        : 222 + selectedIndex * 2 + i)),
                                        88, 28 + i * 20, Graphics.TOP
                                                | Graphics.HCENTER,
                                        COLOR_TEXT_HIGHLIGHT);
                            }

                        } else {

                            drawText(g, 
                                    assets.getText((222 + selectedIndex * 2)), 88, 28,
                                    Graphics.TOP | Graphics.HCENTER,
                                    COLOR_TEXT_HIGHLIGHT);
                            textHeight = 47;

                            if (recordCount[selectedIndex] != 0) {
                                for (int i = 0; i < recordCount[selectedIndex]; i++) {
                                    drawText(g, 
                                            new StringBuffer().append("").append(
                                                    (i + 1)).toString(), 10,
                                            textHeight, Graphics.TOP
                                                    | Graphics.RIGHT,
                                            COLOR_TEXT_HIGHLIGHT);

                                    drawText(g, 
                                            recordNames[selectedIndex][i], 16,
                                            textHeight, Graphics.TOP
                                                    | Graphics.LEFT,
                                            COLOR_TEXT_HIGHLIGHT);

                                    // Converts the record back to hundredths and prints it as in
                                    // setDigits; for example, 8345 prints 01:23:45.
                                    int seconds = 16777216
                                            - recordTimes[selectedIndex][i];
                                    drawText(g, 
                                            new StringBuffer().append("").append(
                                                    (seconds / 60000 % 6))
                                                    .append((seconds / 6000 % 10))
                                                    .append(":").append(
                                                            (seconds / 1000 % 6))
                                                    .append((seconds / 100 % 10))
                                                    .append(":").append(
                                                            (seconds / 10 % 10))
                                                    .append((seconds % 10))
                                                    .toString(), getWidth() - 8,
                                            textHeight, Graphics.TOP
                                                    | Graphics.RIGHT,
                                            COLOR_TEXT_HIGHLIGHT);

                                    textHeight += 20;
                                }
                            } else {
                                drawText(g, 
                                        host.getText(238), getWidth() / 2,
                                        textHeight + 20, Graphics.TOP
                                                | Graphics.HCENTER,
                                        COLOR_TEXT_HIGHLIGHT);
                            }

                        }

                        if (screen == SCREEN_TRACK_CHOICE) {
                            drawMenuBox(g, choiceMenuBox[0], choiceMenuBox[1],
                                    choiceMenuBox[2]);
                        } else if (screen == SCREEN_INTRO) {
                            drawText(g, 
                                    assets.getText(234), setupPositions[6] + 40, setupPositions[7],
                                    Graphics.TOP | Graphics.HCENTER,
                                    COLOR_TEXT_HIGHLIGHT);

                            drawMenuArrows(g, setupPositions[6], setupPositions[7] - 3,
                                    80);

                        }

                        else if (screen == SCREEN_RECORDS) {
                            drawText(g,
                                    assets.getText(204),
                                    setupPositions[6] + 40,
                                    setupPositions[7],
                                    Graphics.TOP | Graphics.HCENTER,
                                    COLOR_TEXT_HIGHLIGHT);

                            drawMenuArrows(g, setupPositions[6], setupPositions[7] - 3,
                                    80);
                        }

                    } else if (screen == SCREEN_SETUP) {
                        g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
                        clearDrawQueue();
                        // The setup screen shows the chosen car from the draw queue, filled here
                        // because updateRace does not run on this screen.
                        drawObject(cars[playerIndex].bodyObject, getWidth() - 45, 30, 0);

                        drawObject(cars[playerIndex].partObject, getWidth() - 45, 30, 0);

                        drawLayer(menuLayer, g, 0, 0);

                        for (int i = 0; i < 3; i++) {
                            drawText(g, assets
                                            .getText(231 + i), setupPositions[i
                                            * 2] + labelWidth / 2,
                                    setupPositions[i * 2 + 1] - 2, Graphics.HCENTER
                                            | Graphics.BOTTOM,
                                    COLOR_TEXT_HIGHLIGHT);

                        }

                        drawText(g, assets
                                        .getText(234), setupPositions[6]
                                        + 40, setupPositions[7],
                                Graphics.TOP | Graphics.HCENTER,
                                COLOR_TEXT_HIGHLIGHT);

                        // The arrows bracket the selected option, or the start prompt at index 3.
                        if (selectedIndex < 3) {

                            drawMenuArrows(g, setupPositions[selectedIndex * 2] - 5,
                                    setupPositions[selectedIndex * 2 + 1] + labelWidth
                                            / 2 - 8, labelWidth + 10);

                        } else {

                            drawMenuArrows(g, setupPositions[6], setupPositions[7] - 3,
                                    80);

                        }

                        drawQueue(g);

                    } else if (screen == SCREEN_CAR_CHOICE) {
                        g.drawImage(backdrop, 0, 0,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawImage(carPictures[selectedIndex * 2], getWidth()
                                        / 2, 10, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(carPictures[selectedIndex * 2 + 1], 15,
                                133, Graphics.TOP | Graphics.LEFT);

                        drawMenuBox(g, choiceMenuBox[0], choiceMenuBox[1],
                                choiceMenuBox[2]);

                        clearDrawQueue();

                        int cameraX;

                        // All three preview cars sway their heading on a sine, each a quarter turn
                        // apart in phase.
                        for (int i = 0; i < 3; i++) {
                            setObjectHeading(cars[i].bodyObject,
                                    sineTable[((elapsed / 20) + (i * 32)) & 0xff] * 30 >> 7);

                            setObjectHeading(cars[i].partObject,
                                    sineTable[((elapsed / 20) + (i * 32)) & 0xff] * 30 >> 7);
                        }

                        // The selected car slides out by up to about 120 pixels as the scroll
                        // runs.
                        int dy = (sineTable[scrollTimer * 64 / SCROLL_TIME] * 120) >> 7;
                        cameraX = 88 - pendingScroll * dy;

                        drawObject(cars[selectedIndex].bodyObject, cameraX, 85
                                        - ((elapsed / 100) & 1), 0);

                        drawObject(cars[selectedIndex].partObject, cameraX, 85
                                        - ((elapsed / 100) & 1), 0);
                        if (pendingScroll != 0) {

                            // The next car slides in from the opposite side while the current one
                            // leaves.
                            drawObject(

                            cars[(selectedIndex + pendingScroll + currentMenu.length)
                                    % currentMenu.length].bodyObject,

                            88
                                    + pendingScroll
                                    * ((sineTable[64 - scrollTimer * 64 / SCROLL_TIME] * 120) >> 7),

                            85, 64);
                        }

                        drawQueue(g);
                    } else if (screen == SCREEN_RACE) {

                    paintGame(g);

                    g.setClip(0, 0, getWidth(), getHeight());

                    // The result shows for the last 8000 ms of the 10000 ms finish delay.
                    if (finishTimer != 0 && finishTimer <= 8000) {
                        Image img;


                        if (raceMode == MODE_TIME) {

                            // In time mode, image 1 means a new best: no record yet, or a higher
                            // score, which is a faster time.
                            int i = (recordCount[selectedTrack] == 0 || getTimeScore() > recordTimes[selectedTrack][0]) ? 1 : 0;

                            img = resultImages[i];
                        } else {

                            img = resultImages[cars[playerIndex].place == 1 ? 1 : 0];
                        }

                        g.drawImage(img, (getWidth() - img.getWidth()) / 2,
                                (getHeight() - img.getHeight()) / 2 - 16,
                                Graphics.TOP | Graphics.LEFT);

                        String text;
                        if (raceMode == MODE_TIME) {
                            if (recordCount[selectedTrack] == 0 || getTimeScore() > recordTimes[selectedTrack][0]) {
                                text = assets.getText(236);
                            } else {
                                text = assets.getText(237);
                            }
                        } else {
                            text = new StringBuffer().append(cars[playerIndex].place).append(". ").append(assets.getText(235)).toString();
                        }

                        drawText(g, 
                                text, getWidth()

                                / 2, (getHeight() + resultImages[0].getHeight())

                                / 2 - 8, Graphics.TOP
                                        | Graphics.HCENTER,
                                COLOR_TEXT_HIGHLIGHT);
                        } else {

                        // The gauge image is clipped from the bottom up to the speed fraction of
                        // its height.
                        int n = speedGauge.getWidth();

                        int h = speedGauge.getHeight();

                        int i = getSpeedRatio() * h >> 8;
                        g.setClip(getWidth() - 5 - n, 25 + h - i, n, i);

                        g.drawImage(speedGauge, getWidth() - n - 5, 25,
                                Graphics.TOP | Graphics.LEFT);

                        drawLayer(hudLayer, g, 0, 0);

                    }

                    }
                } else {
                    // Title screen
                    g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                    drawMenuBox(g, titleMenuBox[0], titleMenuBox[1],
                            titleMenuBox[2]);

                }
            }
        } catch (Exception e) {
        }
    }

        /**
         * Routes commands by identity. Any command not matched explicitly is treated as picking
         * the current item on the track or car choice screen.
         */
        public void commandAction(Command c, Displayable s) {

        if (c == cmdExit) {
            host.exitApp();

        } else if (c == cmdBack) {
            // Back walks the setup chain backwards; from any other screen it returns to
            // previousScreen.
            if (screen == SCREEN_CAR_CHOICE) {
                setScreen(SCREEN_TRACK_CHOICE);
            } else if (screen == SCREEN_SETUP) {
                setScreen(SCREEN_CAR_CHOICE);
            } else if (screen == SCREEN_TRACK_CHOICE) {
                setScreen(SCREEN_MAIN);
            } else if (screen == SCREEN_PAUSE) {
                // Resuming sets the screen directly because the animation thread is still running.
                stopSounds();
                screen = SCREEN_RACE;
                if (!musicOn) {
                    playSoundIfEnabled(162, true);
                }
            } else {
                setScreen(previousScreen);
            }
        }

        else if (c == cmdStart) {
            // Quick race: a random track, 2 to 4 cars and a random car, straight to the intro.
            raceMode = MODE_SINGLE;
            selectedTrack = ResourceLoader.random(3);
            selectedOptions[0] = 0;
            selectedOptions[1] = 0;
            selectedOptions[2] = 0;
            carCount = 2 + ResourceLoader.random(3);
            playerIndex = ResourceLoader.random(3);
            setScreen(SCREEN_INTRO);
        }

        else if (c == cmdChallenge) {
            raceMode = MODE_CHALLENGE;
            carCount = 4;
            setScreen(SCREEN_TRACK_CHOICE);
        }

        else if (c == cmdTimeAttack) {
            raceMode = MODE_TIME;
            carCount = 1;
            setScreen(SCREEN_TRACK_CHOICE);
        }

        else if (c == cmdOptions) {
            setScreen(SCREEN_OPTIONS);
        }

        else if (c == cmdMenu) {
            setScreen(SCREEN_MAIN);
        }

        else if (c == cmdAbout) {
            setScreen(SCREEN_ABOUT);
        }

        else if (c == cmdResume) {
            stopSounds();
            screen = SCREEN_RACE;
            if (!musicOn) {
                playSoundIfEnabled(162, true);
            }
        } else if (c == cmdRecords) {
            setScreen(SCREEN_RECORDS);
        }

        else if (c == optionCommands[0]) {
            // Matched against the command currently shown for the option, which the setter then
            // swaps.
            setSoundEnabled(!host.soundOn);
        }

        else if (c == optionCommands[1]) {
            setMusicEnabled(!(musicOn));
        }

        else if (screen == SCREEN_TRACK_CHOICE) {
            // Only the shared-label track commands reach here on this screen; the selection picks
            // the track.
            selectedTrack = selectedIndex;
            setScreen(SCREEN_CAR_CHOICE);
        }

        else if (screen == SCREEN_CAR_CHOICE) {

            // The chosen car is shown turned at heading 30 on the setup screen.
            playerIndex = selectedIndex;
            setObjectHeading(cars[playerIndex].bodyObject, 30);
            setObjectHeading(cars[playerIndex].partObject, 30);
            setScreen(SCREEN_SETUP);
        }

    }

        /**
         * Reacts to a new key mask for the current screen. Most tests use bit masks, while soft
         * keys match only when the mask is exactly one soft key bit.
         */
        public synchronized void handleKeys(long keys) {

        switch (screen) {
            case SCREEN_MAIN:
            case SCREEN_OPTIONS:
            case SCREEN_TRACK_CHOICE:
            case SCREEN_CAR_CHOICE:
            case SCREEN_PAUSE:

            if ((keys & KEY_6) != 0) {
                pendingScroll = 1;
                scrollTimer = 0;
            }

            else if ((keys & KEY_4) != 0) {
                pendingScroll = -1;
                scrollTimer = 0;
            }

            else if ((keys & KEY_5) != 0) {
                commandAction(currentMenu[selectedIndex], this);
            }

            else if (keys == KEY_SOFT_LEFT || keys == KEY_SOFT_RIGHT) {
                // A soft key held together with another key does nothing here.
                commandAction(cmdBack, this);
            }

            break;

        case SCREEN_RACE:

                // A soft key pauses the race; the pause screen then stops the race thread through
                // setScreen.
                if (keys == KEY_SOFT_LEFT || keys == KEY_SOFT_RIGHT) {
                    setScreen(SCREEN_PAUSE);
                }

                // Fire during the finish delay shortens it to 10 ms, so the host takes over on the
                // next frame.
                if (finishTimer > 0 && (keys & KEY_5) != 0) {
                    finishTimer = 10;
                }

            break;

        case SCREEN_SETUP:

            if (keys == KEY_SOFT_LEFT || keys == KEY_SOFT_RIGHT) {
                commandAction(cmdBack, this);
            }

            else if ((keys & KEY_5) != 0 && selectedIndex == 3) {
                if (raceMode == MODE_SINGLE) {
                    setScreen(SCREEN_INTRO);
                } else {
                    setScreen(SCREEN_RACE);
                }
            }

            else if ((keys & KEY_8) != 0) {
                // The four setup items (three options and start) wrap around.
                selectedIndex = (selectedIndex + 1) % 4;
            }

            else if ((keys & KEY_2) != 0) {
                selectedIndex = (selectedIndex + 3) % 4;
            }

            else if (selectedIndex < 3) {
                // Right or fire cycles the option forward, left backward, and the sprite frame
                // shows the choice.
                if ((keys & KEY_6) != 0 || (keys & KEY_5) != 0) {
                    selectedOptions[selectedIndex] = (selectedOptions[selectedIndex] + 1) % 3;
                    optionSprites[selectedIndex]
                            .setFrame(selectedOptions[selectedIndex]);
                }

                else if ((keys & KEY_4) != 0) {
                    selectedOptions[selectedIndex] = (selectedOptions[selectedIndex] + 2) % 3;
                    optionSprites[selectedIndex]
                            .setFrame(selectedOptions[selectedIndex]);
                }
            }
            break;

                case SCREEN_INTRO:

                if ((keys & KEY_5) != 0) {

                    setScreen(SCREEN_RACE);
                }

                else if (keys == KEY_SOFT_LEFT || keys == KEY_SOFT_RIGHT) {
                    commandAction(cmdBack, this);
                }

                break;

            case SCREEN_RECORDS:

                // Here fire must be the only key held.
                if (keys == KEY_SOFT_LEFT || keys == KEY_SOFT_RIGHT || keys == KEY_5) {

                    setScreen(SCREEN_MAIN);
                }

                else if ((keys & KEY_6) != 0) {
                    selectedIndex = (selectedIndex + 1) % 3;
                }

                else if ((keys & KEY_4) != 0) {
                    selectedIndex = (selectedIndex + 3 - 1) % 3;
                }
                break;
            case SCREEN_ABOUT:

                if ((keys == KEY_SOFT_LEFT || keys == KEY_SOFT_RIGHT || keys == KEY_5)) {
                    setScreen(SCREEN_MAIN);
                }
                break;
            }
        // onTimer is an empty hook in this class.
        onTimer(keys);
    }

    /**
     * Advances every car by dt ms, handles lap crossing and finishing, and moves each car's body,
     * part and puff objects to match. It ends by clamping the camera steer to the player's
     * heading.
     */
    void updateCars(int dt) {
        for (int i = 0; i < carCount; i++) {
            for (int j = 0; j < carCount; j++) {
                // Collision flags are cleared for every pair before any car steps.
                cars[i].collided[j] = false;
            }
        }

        for (int i = 0; i < carCount; i++) {
            if (i == playerIndex) {
                // The player's car follows the held keys; the others steer themselves.
                cars[i].setControlFlags(getKeyState());
            } else {
                cars[i].updateSteering();
            }
            cars[i].step(dt);

            // Crossing the lap end wraps the car's position and increases its lap count.
            if (cars[i].car_world_y > getTrackLength()) {
                cars[i].car_world_y -= getTrackLength();

                // Reaching maxLap + 1 means the race is done; places are given in finishing order
                // until the finish delay starts.
                if (++cars[i].lap == maxLap + 1) {

                    if (finishTimer == 0) {

                        cars[i].place = ++finishCounter;

                        // The delay starts when the player finishes, or when all but one car have
                        // finished; in that case the player is given last place.
                        if (i == playerIndex

                                || finishCounter == carCount - 1) {
                            if (i != playerIndex) {
                                cars[playerIndex].place = carCount;
                            }
                            finishTimer = 10000;
                        }
                    }
                    cars[i].finished = true;
                }
            }

            // The body and part objects share the car's position, but the part always uses z 0.
            setObjectPos(cars[i].bodyObject, cars[i].car_world_x, cars[i].car_world_y,
                    cars[i].car_world_z);

            setObjectHeading(cars[i].bodyObject, cars[i].car_target_heading >> 8);

            setObjectPos(cars[i].partObject, cars[i].car_world_x, cars[i].car_world_y, 0);

            setObjectHeading(cars[i].partObject, cars[i].car_target_heading >> 8);

            int s2 = getSteer();

            // Two puffs sit behind the car at 25 angle steps either side of its heading relative
            // to the camera steer, using sine for x and cosine for depth.
            for (int j = 0, an; j < 2; j++) {
                an = (cars[i].car_target_heading - s2 >> 8)
                        - 25 + j * 50;

                setObjectPos(cars[i].puffObjects[j], cars[i].car_world_x + ((sineTable[(an) & 0xff] * 700) >> 7), cars[i].car_world_y
                                - ((sineTable[(an + 64) & 0xff] * 400) >> 7)
                                - 1, cars[i].car_world_z);

                setObjectHeading(cars[i].puffObjects[j], cars[i].car_target_heading >> 8);
                setFrameStep(cars[i].puffObjects[j], ((elapsed / 100) + i) & 1);

                // Puffs are shown only above a sixth of the car's top speed.
                setObjectVisible(cars[i].puffObjects[j], cars[i].speed > cars[i].topSpeed / 6);
            }
        }

        // Must come after the player's step so the camera uses this frame's heading.
        clampSteer(cars[playerIndex].car_target_heading);
    }

    /**
     * Higher for faster races: a race of 83450 ms gives 16777216 - 8345.
     */
    int getTimeScore() {
        return 16777216 - raceTime / 10;
    }
}
