/*
 * Loads a tile map resource into row-major tile and mask grids, draws a grid cell by cell from a
 * tileset image, and answers mask lookups on the ground layer. Map bytes are parsed by readByte
 * and readShort, which share a one-element offset array as a moving cursor, with shorts stored low
 * byte first. The static RecordStore helpers keep one record per store, and the write helpers use
 * the same cursor convention as the readers. drawLayer relies on tile sizes set by loadMap, and
 * getTile on its ground mask.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** 瓦片地图类。 */
public class TileMap {
	SnowCanvas canvas;
	short[][] groundLayer;
	short[][] groundMask;
	short[][] nextLayer;
	short[][] nextMask;
	int scrollOffset;
	int tileWidth;
	int tileHeight;
	int columns;
	private int rows;
	Image tileset;
	Image background;
	private Image tilesetC;
	Image tilesetD;

	public TileMap(final SnowCanvas canvas) {
		this.tileset = null;
		this.background = null;
		this.tilesetC = null;
		this.tilesetD = null;
		this.canvas = canvas;
	}

	/**
	 * Returns 1 when the resource is absent and 2 when it is empty; 0 means loaded, and an
	 * IOException ends in 3. Layer 0 fills the ground arrays, layer 1 the next arrays, and
	 * any other value reads the file but keeps nothing.
	 */
	public final int loadMap(final int mapId, final int layer) {
		try {
			// Any class reaches the JAR resources here; map id 3 reads /DataMap/3.kad.
			final InputStream inputStream = "".getClass().getResourceAsStream("/DataMap/" + mapId + ".kad");
			if (inputStream == null) {
				return 1;
			}
			// The stream's available() count is taken as the whole file length and read in one go.
			final int available = inputStream.available();
			if (available == 0) {
				inputStream.close();
				return 2;
			}
			final byte[] data = readFully(inputStream, available);
			// A one-element array, so readByte and readShort can advance a shared position.
			final int[] offset = { 0 };
			// 文件头：瓦片宽、瓦片高、行数、列数，以及一个未使用的字节
			this.tileWidth = readByte(data, offset);
			this.tileHeight = readByte(data, offset);
			this.rows = readByte(data, offset);
			this.columns = readByte(data, offset);
			readByte(data, offset);
			// After the five header bytes come rows*columns tile shorts, then as many mask shorts,
			// each row left to right; a 14x8 map needs 5 + 2*2*112 = 453 bytes.
			final short[][] tiles = new short[this.rows][this.columns];
			final short[][] masks = new short[this.rows][this.columns];
			for (int row = 0; row < this.rows; ++row) {
				for (int col = 0; col < this.columns; ++col) {
					tiles[row][col] = readShort(data, offset);
				}
			}
			for (int row = 0; row < this.rows; ++row) {
				for (int col = 0; col < this.columns; ++col) {
					masks[row][col] = readShort(data, offset);
				}
			}
			if (layer == 0) {
				if (this.groundLayer != null) {
					this.groundLayer = null;
				}
				if (this.groundMask != null) {
					this.groundMask = null;
				}
				this.groundLayer = new short[this.rows][this.columns];
				this.groundMask = new short[this.rows][this.columns];
				// Copying a 2-D array copies row references, so the ground arrays end up holding
				// the rows of tiles and masks themselves.
				System.arraycopy(tiles, 0, this.groundLayer, 0, this.rows);
				System.arraycopy(masks, 0, this.groundMask, 0, this.rows);
				return 0;
			}
			if (layer == 1) {
				if (this.nextLayer != null) {
					this.nextLayer = null;
				}
				if (this.nextMask != null) {
					this.nextMask = null;
				}
				this.nextLayer = new short[this.rows][this.columns];
				this.nextMask = new short[this.rows][this.columns];
				System.arraycopy(tiles, 0, this.nextLayer, 0, this.rows);
				System.arraycopy(masks, 0, this.nextMask, 0, this.rows);
			}
			return 0;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return 3;
	}

	public final void drawLayer(final Graphics graphics, final int x, final int y, final short[][] layer,
			final Image image) {
		// Always walks a fixed 14 rows by 8 columns from (x, y), so layer needs at least that many
		// of each; a cell value of 0 is left empty.
		int row = 0;
		while (row < 14) {
			for (int col = 0; col < 8; ++col) {
				if (layer[row][col] != 0) {
					graphics.setClip(x + col * this.tileWidth, y + row * this.tileHeight, this.tileWidth, this.tileHeight);
					// Value n picks tileset cell n-1, counted row-major. With 16-pixel tiles in a
					// 128-wide image, value 11 is cell 10, column 2, row 1, so the image shifts by
					// (-32, -16) under a one-tile clip.
					final int tileIndex = layer[row][col] - 1;
					final int tilesPerRow = image.getWidth() / this.tileWidth;
					graphics.drawImage(image, x + col * this.tileWidth - tileIndex % tilesPerRow * this.tileWidth,
							y + row * this.tileHeight - tileIndex / tilesPerRow * this.tileHeight, Graphics.TOP | Graphics.LEFT);
					// The clip goes back to viewWidth by baseHeight after each tile.
					graphics.setClip(0, 0, SnowCanvas.viewWidth, SnowCanvas.baseHeight);
				}
			}
			++row;
		}
	}

	public final int getTile(int col, int row) {
		// Each failed bound has its own negative code. The lookup reads the ground mask, not the
		// tile grid, and counts columns from the mask's first row.
		if (col < 0) {
			return -1;
		}
		if (row < 0) {
			return -2;
		}
		if (col >= this.groundMask[0].length) {
			return -3;
		}
		if (row >= this.groundMask.length) {
			return -4;
		}
		return this.groundMask[row][col];
	}

	public TileMap() {
	}

	public static boolean checkRecordStore(final String name) {
		try {
			// Opening with create set makes an empty store if none exists, so an empty store is
			// deleted again to leave no trace; any error reports false.
			final RecordStore recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.closeRecordStore();
				return true;
			}
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(name);
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static void clearStore(final String name) {
		try {
			// Stores with no records were already removed by checkRecordStore, so only non-empty
			// ones reach the delete.
			if (!checkRecordStore(name)) {
				return;
			}
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean saveRecord(final String name, final byte[] data) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			// Each store keeps one record: an existing store overwrites record id 1, and a new
			// store gets its first record.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failed write still closes the store, so it can be opened and deleted later.
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception closeEx) {
				}
			}
			return false;
		}
	}

	/**
	 * Reads exactly length bytes, and closes the stream even when reading fails.
	 */
	public static byte[] readFully(final InputStream inputStream, final int length) throws IOException {
		final byte[] data = new byte[length];
		try {
			// DataInputStream.readFully throws EOFException if the stream ends before length bytes
			// are read.
			new DataInputStream(inputStream).readFully(data);
		} finally {
			inputStream.close();
		}
		return data;
	}

	public static byte readByte(final byte[] data, final int[] offset) {
		final byte b = data[offset[0]];
		++offset[0];
		return b;
	}

	public static short readShort(final byte[] data, final int[] offset) {
		// Little-endian: bytes 0x34 then 0x12 give 0x1234. The result is signed, so 0xFF 0xFF
		// reads as -1.
		final short value = (short) ((data[offset[0] + 1] & 0xFF) << 8 | (data[offset[0]] & 0xFF));
		offset[0] += 2;
		return value;
	}

	public static void writeLong(final byte[] data, final int[] offset, long value) {
		// Writes the eight bytes low byte first, the same order readShort uses, and needs eight
		// free bytes at the cursor.
		data[offset[0] + 7] = (byte) (value >> 56 & 0xFFL);
		data[offset[0] + 6] = (byte) (value >> 48 & 0xFFL);
		data[offset[0] + 5] = (byte) (value >> 40 & 0xFFL);
		data[offset[0] + 4] = (byte) (value >> 32 & 0xFFL);
		data[offset[0] + 3] = (byte) (value >> 24 & 0xFFL);
		data[offset[0] + 2] = (byte) (value >> 16 & 0xFFL);
		data[offset[0] + 1] = (byte) (value >> 8 & 0xFFL);
		data[offset[0]] = (byte) (value & 0xFFL);
		offset[0] += 8;
	}

	public static void writeByte(final byte[] data, final int[] offset, final int value) {
		// Keeps only the low eight bits: 300 stores 44.
		data[offset[0]] = (byte) value;
		++offset[0];
	}

	public static void writeShort(final byte[] data, final int[] offset, final int value) {
		final short shortValue = (short) value;
		// Low byte first, so readShort reads the value back; values outside the short range wrap,
		// e.g. 65536 stores 0.
		data[offset[0] + 1] = (byte) (shortValue >> 8 & 0xFF);
		data[offset[0]] = (byte) shortValue;
		offset[0] += 2;
	}
}
