/*
 * Paints a grid of byte cells, stored row by row, using tiles from an atlas image: cell value v
 * draws atlas tile v-1, and 0 leaves the cell empty. paintAt adds the scroll offset, finds the
 * first cell and screen position inside the caller's clip, and counts how many tiles fit.
 * paintTiles then draws them row by row, clipping each tile, and paintAt restores the caller's
 * clip afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	int offset_x;

	int offset_y;

	int tile_width;

	int tile_height;

	int atlas_columns;

	int atlas_rows;

	int map_height_px;

	int map_width_px;

	boolean visible;

	public Image image;

	Graphics graphics;

	int scratch_x;

	int scratch_y;

	int scratch_width;

	int scratch_height;

	int scratch_col;

	int scratch_row;

	int scratch_cols;

	int scratch_rows;

	int cell_index;

	int tiles_drawn;

	int width_tiles;

	int height_tiles;

	byte[] cells;

	int screen_width;

	int screen_height;

	int clip_left;

	int clip_top;

	int clip_right;

	int clip_bottom;

	public TileMap(int width_tiles, int height_tiles, Image tile_atlas_image, int tile_width, int tile_height, byte[] cells, int screen_width, int screen_height) {
		this.visible = true;
		this.image = tile_atlas_image;
		this.tile_width = tile_width;
		this.tile_height = tile_height;
		this.atlas_columns = tile_atlas_image.getWidth() / tile_width;
		this.atlas_rows = tile_atlas_image.getHeight() / tile_height;
		this.width_tiles = width_tiles;
		this.height_tiles = height_tiles;
		// With no cells given, an all-zero grid is made, so every cell is empty.
		if (cells == null) {
			cells = new byte[height_tiles * this.width_tiles];
		}
		this.cells = cells;
		this.screen_width = screen_width;
		this.screen_height = screen_height;
		this.map_height_px = tile_height * height_tiles;
		this.map_width_px = tile_width * width_tiles;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public int getTileWidth() {
		return this.tile_width;
	}

	public int getOffsetX() {
		return this.offset_x;
	}

	public int getOffsetY() {
		return this.offset_y;
	}

	public int getMapWidthPx() {
		return this.tile_width * this.width_tiles;
	}

	public int getMapHeightPx() {
		return this.tile_height * this.height_tiles;
	}

	public void paint(Graphics gfx) {
		paintAt(gfx, 0, 0);
	}

	void paintTiles(Graphics gfx, int x_screen, int y_screen, int mx, int my, int tiles_wide, int tiles_high) {
		// Cells are row-major, so the first visible cell is my*width_tiles+mx.
		int cell_idx = my * this.width_tiles + mx;
		for (int ty = 0; ty < tiles_high; ty++) {
			int tx = x_screen;
			for (int i = 0; i < tiles_wide; i++) {
				int tile_idx = (this.cells[cell_idx] & 0xFF) - 1;
				if (tile_idx != -1) {
					// clip the tile to the visible area
					int a = Math.max(this.clip_left, Math.min(this.clip_right, tx));
					int b = Math.max(this.clip_top, Math.min(this.clip_bottom, y_screen));
					int c = Math.max(this.clip_left, Math.min(this.clip_right, tx + this.tile_width)) - a;
					int d = Math.max(this.clip_top, Math.min(this.clip_bottom, y_screen + this.tile_height)) - b;
					gfx.setClip(a, b, c, d);
					// Atlas tiles are numbered row by row: with 8 atlas columns, tile 10 is at row
					// 1, column 2.
					int tpy = tile_idx / this.atlas_columns;
					int tpx = tile_idx - this.atlas_columns * tpy;
					gfx.drawImage(this.image, tx - tpx * this.tile_width, y_screen - this.tile_height * tpy, Graphics.TOP | Graphics.LEFT);
				}
				tx += this.tile_width;
				cell_idx++;
			}
			// Skips the cells right and left of the drawn block, so the next row starts again at
			// column mx.
			cell_idx += this.width_tiles - tiles_wide;
			y_screen += this.tile_height;
		}
	}

	public void setOffset(int x, int y) {
		this.offset_x = x;
		this.offset_y = y;
	}

	public void paintAt(Graphics gfx, int x_screen, int y_screen) {
		try {
			x_screen += this.offset_x;
			y_screen += this.offset_y;
			// Whole tiles scrolled off the left or top are skipped: at x = -40 with 16-pixel
			// tiles, drawing starts at column 2, placed at -40 % 16 = -8.
			int a = Math.max(0, -x_screen / this.tile_width);
			int b = Math.max(0, -y_screen / this.tile_height);
			int mx = a;
			int my = b;
			if (x_screen < 0) {
				x_screen %= this.tile_width;
			}
			if (y_screen < 0) {
				y_screen %= this.tile_height;
			}
			this.clip_left = gfx.getClipX();
			this.clip_top = gfx.getClipY();
			this.clip_right = this.clip_left + gfx.getClipWidth();
			this.clip_bottom = this.clip_top + gfx.getClipHeight();
			// If the clip starts further in, more columns are skipped: with clip_left 32 and x -8,
			// two more columns put the first one at 24.
			a = (this.clip_left - x_screen) / this.tile_width;
			if (a > 0) {
				x_screen += a * this.tile_width;
				mx += a;
			}
			b = (this.clip_top - y_screen) / this.tile_height;
			if (b > 0) {
				y_screen += this.tile_height * b;
				my += b;
			}
			// The count covers the right edge plus a spare tile and is capped by the columns left
			// in the map: with right edge 176 and x -8, it is 201/16 = 12 tiles.
			paintTiles(gfx, x_screen, y_screen, mx, my, Math.min(this.width_tiles - mx, (Math.min(this.clip_right, this.screen_width) - x_screen + this.tile_width + 1) / this.tile_width), Math.min(this.height_tiles - my, (Math.min(this.clip_bottom, this.screen_height) - y_screen + this.tile_height + 1) / this.tile_height));
			gfx.setClip(this.clip_left, this.clip_top, this.clip_right - this.clip_left, this.clip_bottom - this.clip_top);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getWidthPx() {
		return getMapWidthPx();
	}

	public int getHeightPx() {
		return getMapHeightPx();
	}
}
