/*
 * Draws one frame of a sprite sheet: the image is cut into frame_width by frame_height cells,
 * numbered row by row. Painting clips to a single cell at the sprite's position and shifts the
 * whole image so that the chosen frame lands in that cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	int frame_index;

	int x;

	int y;

	int frame_width;

	int frame_height;

	int frames_x;

	int frames_y;

	boolean visible;

	public Image image;

	public int collision_x;

	public int collision_y;

	public int collision_width;

	public int collision_height;

	boolean[] frame_sequence_mask;

	byte[][] frame_keysequence;

	short[][] frame_keyframe;

	int frame_sequence_index;

	int anim_speed;

	int anim_frame_counter;

	public Sprite(Image image, int frame_width, int frame_height) {
		this.visible = true;
		this.image = image;
		this.frame_width = frame_width;
		this.frame_height = frame_height;
		this.frames_x = image.getWidth() / frame_width;
		this.frames_y = image.getHeight() / frame_height;
		this.collision_y = 0;
		this.collision_x = 0;
		this.collision_width = frame_width;
		this.collision_height = frame_height;
	}

	/**
	 * Shares the image and sequence arrays with other; position, frame, animation counters and the
	 * collision box are not copied, so they keep their default values.
	 */
	public Sprite(Sprite other) {
		this.visible = true;
		this.image = other.image;
		this.frame_width = other.frame_width;
		this.frame_height = other.frame_height;
		this.frames_x = other.frames_x;
		this.frames_y = other.frames_y;
		this.frame_sequence_mask = other.frame_sequence_mask;
		this.frame_keysequence = other.frame_keysequence;
		this.frame_keyframe = other.frame_keyframe;
	}

	public void setFrame(int frame_index) {
		this.frame_index = frame_index;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public int getFrameWidth() {
		return this.frame_width;
	}

	public int getFrameHeight() {
		return this.frame_height;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public void paint(Graphics gfx) {
		paintAt(gfx, 0, 0);
	}

	public void paintAt(Graphics gfx, int x, int y) {
		if (!this.visible) {
			return;
		}
		// These hold the caller's clip rectangle, as x, y, width and height, so it can be put back
		// after the frame clip.
		int x1 = gfx.getClipX();
		int y1 = gfx.getClipY();
		int x2 = gfx.getClipWidth();
		int y2 = gfx.getClipHeight();
		gfx.setClip(x + this.x, y + this.y, this.frame_width, this.frame_height);
		// With frames_x 4, frame 6 is column 2, row 1, so the image is drawn 2 frame widths left
		// and 1 frame height up.
		gfx.drawImage(this.image, (x + this.x) - ((this.frame_index % this.frames_x) * this.frame_width), (y + this.y) - ((this.frame_index / this.frames_x) * this.frame_height), Graphics.TOP | Graphics.LEFT);
		gfx.setClip(x1, y1, x2, y2);
	}

	public void setSequence(int i) {
		// Choosing a sequence restarts its counter and speed at zero.
		this.frame_sequence_index = i;
		this.anim_frame_counter = 0;
		this.anim_speed = 0;
	}
}
