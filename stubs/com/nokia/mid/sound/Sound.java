// Stand-in for Nokia UI API's com.nokia.mid.sound.Sound, which no registry serves.
// The phone's speaker is a device: this keeps the data and the playing state, and plays nothing.
package com.nokia.mid.sound;

public class Sound {

    byte[] data;

    int type;

    int loops = -1;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    // 0 loops plays for ever
    public void play(int loops) {
        // Unlike the Nokia class, a finite play never ends here.
        this.loops = loops;
    }

    public void stop() {
        loops = -1;
    }
}
