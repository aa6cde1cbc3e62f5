import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// TileMap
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

	int I_cell_index;

	int tiles_drawn;

	int I_width_tiles;

	int I_height_tiles;

	byte[] I_cells;

	int ST;

	int PB;

	int y_t_off;

	int y_t_off_end;

	int x_screen_off;

	int y_screen_off;

	public TileMap(int I_width_tiles, int I_height_tiles, Image tile_atlas_image, int tile_width, int tile_height, byte[] I_cells, int ST, int PB) {
		this.visible = true;
		this.image = tile_atlas_image;
		this.tile_width = tile_width;
		this.tile_height = tile_height;
		this.atlas_columns = tile_atlas_image.getWidth() / tile_width;
		this.atlas_rows = tile_atlas_image.getHeight() / tile_height;
		this.I_width_tiles = I_width_tiles;
		this.I_height_tiles = I_height_tiles;
		if (I_cells == null) {
			I_cells = new byte[I_height_tiles * this.I_width_tiles];
		}
		this.I_cells = I_cells;
		this.ST = ST;
		this.PB = PB;
		this.map_height_px = tile_height * I_height_tiles;
		this.map_width_px = tile_width * I_width_tiles;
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
		return this.tile_width * this.I_width_tiles;
	}

	public int getMapHeightPx() {
		return this.tile_height * this.I_height_tiles;
	}

	public void paint(Graphics gfx) {
		paintAt(gfx, 0, 0);
	}

	void paintTiles(Graphics gfx, int x_screen, int y_screen, int mx, int my, int tiles_wide, int tiles_high) {
		int cell_idx = my * this.I_width_tiles + mx;
		for (int ty = 0; ty < tiles_high; ty++) {
			int tx = x_screen;
			for (int i = 0; i < tiles_wide; i++) {
				int tile_idx = (this.I_cells[cell_idx] & 0xFF) - 1;
				if (tile_idx != -1) {
					// clip the tile to the visible area
					int a = Math.max(this.y_t_off, Math.min(this.x_screen_off, tx));
					int b = Math.max(this.y_t_off_end, Math.min(this.y_screen_off, y_screen));
					int c = Math.max(this.y_t_off, Math.min(this.x_screen_off, tx + this.tile_width)) - a;
					int d = Math.max(this.y_t_off_end, Math.min(this.y_screen_off, y_screen + this.tile_height)) - b;
					gfx.setClip(a, b, c, d);
					int tpy = tile_idx / this.atlas_columns;
					int tpx = tile_idx - this.atlas_columns * tpy;
					gfx.drawImage(this.image, tx - tpx * this.tile_width, y_screen - this.tile_height * tpy, 20);
				}
				tx += this.tile_width;
				cell_idx++;
			}
			cell_idx += this.I_width_tiles - tiles_wide;
			y_screen += this.tile_height;
		}
	}

	public void setOffset(int x, int y) {
		this.offset_x = x;
		this.offset_y = y;
	}

	public void paintAt(Graphics gfx, int x_screen, int y_screen) {
		try {
			int x_px = this.ST;
			int y_px = this.PB;
			x_screen += this.offset_x;
			y_screen += this.offset_y;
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
			this.y_t_off = gfx.getClipX();
			this.y_t_off_end = gfx.getClipY();
			this.x_screen_off = this.y_t_off + gfx.getClipWidth();
			this.y_screen_off = this.y_t_off_end + gfx.getClipHeight();
			a = (this.y_t_off - x_screen) / this.tile_width;
			if (a > 0) {
				x_screen += a * this.tile_width;
				mx += a;
			}
			b = (this.y_t_off_end - y_screen) / this.tile_height;
			if (b > 0) {
				y_screen += this.tile_height * b;
				my += b;
			}
			paintTiles(gfx, x_screen, y_screen, mx, my, Math.min(this.I_width_tiles - mx, (Math.min(this.x_screen_off, x_px) - x_screen + this.tile_width + 1) / this.tile_width), Math.min(this.I_height_tiles - my, (Math.min(this.y_screen_off, y_px) - y_screen + this.tile_height + 1) / this.tile_height));
			gfx.setClip(this.y_t_off, this.y_t_off_end, this.x_screen_off - this.y_t_off, this.y_screen_off - this.y_t_off_end);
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
