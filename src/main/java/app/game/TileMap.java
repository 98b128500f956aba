package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Current screen display
 */
public final class TileMap {

    /** True if double (buffered) rendering of tiles */
    private boolean buffered;
    /** Size of tile in pixels */
    public int tileSize = 16;
    /** Total map width in pixels */
    public int mapPixelWidth;
    /** Total map height in pixels */
    public int mapPixelHeight;
    /** Indices of tile's picture in the current image collection */
    private byte[] tileIds;
    /** Total number of columns */
    public int mapCols;
    /** Total number of rows */
    public int mapRows;
    /** Set of flags for each tile */
    private byte[] tileFlags;
    /** Additional attribute for each tile */
    private byte[] tileAttrs;
    /** Tilemap to level offset in pixels */
    public int offsetX;
    /** Boundaries for scrolling */
    private int boundMinX, boundMinY, boundMaxX, boundMaxY;
    /** Remapping table for initial tile ids */
    private int[] tileRemap;
    /** Tile sheet image */
    public Image background;
    /** Buffer image holding the rendered visible tiles */
    private Image buffer;
    /** Current graphics to paint */
    private Graphics graphics;
    /** Number of columns in image collection */
    public int sheetColumns;
    /** Dimensions of the viewport */
    private int viewWidth, viewHeight;
    /** What tile is shown at top-left */
    private int viewTileX;
    /** What tile is shown at top-left */
    private int viewTileY;
    /** Origin offsets for repainting whole area (wrapping tilemode) */
    private int offsetInTileX;
    /** Origin offsets for repainting whole area (wrapping tilemode) */
    private int offsetInTileY;
    /** Number of visible columns */
    private int visibleCols;
    /** Number of visible rows */
    private int visibleRows;
    /** Row shift applied for each horizontal repeat of the map */
    public int rowStride;
    /** Polylines, as x, y pairs of points */
    public short[][] polylines;
    /** Sprite instances */
    public short[] spriteX;
    public short[] spriteY;
    public byte[] spriteLayer;
    public byte[] spriteOrientation;
    public byte[] spriteAnimation;
    public byte[] spriteTemplate;
    public int[] spriteVariantCount;
    public int[] spriteVariant;
    private short[] columnTiles;

    /**
	 * Dispose tile map lazy images
	 */
    public final void release() {
        // Only the buffered rendering state is dropped. graphics is assigned again on the next
        // unbuffered paintView.
        buffer = null;
        graphics = null;
    }

    /**
	 * Wrap an index into the range [0, modulo)
	 */
    public static final int wrapIndex(int index, int modulo) {
        // modulo must be positive. With 0 a negative index never terminates, and a non-negative
        // one throws ArithmeticException. For example, wrapIndex(-3, 5) = 2 and wrapIndex(12, 5) =
        // 2.
        while (index < 0) {
            index += modulo;
        }
        if (index >= modulo) {
            index %= modulo;
        }
        return index;
    }

    /**
	 * Constructs TileMap for a viewport of the given size
	 * 
	 * @param viewWidth
	 *            viewport width in pixels
	 * @param viewHeight
	 *            viewport height in pixels
	 */
    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
	 * Scroll the viewport to position
	 * 
	 * @param x
	 *            projected screen viewport X location
	 * @param y
	 *            projected screen viewport Y location
	 */
    public final boolean scrollTo(int x, int y) {
        if (!buffered) {
            return false;
        }
        x += offsetX;
        int oldTileX = viewTileX;
        int oldTileY = viewTileY;
        viewTileX = x / tileSize;
        viewTileY = y / tileSize;
        // make sure we're not exceeding any bounds
        if (viewTileX < boundMinX) {
            viewTileX = boundMinX;
        }
        if (viewTileY < boundMinY) {
            viewTileY = boundMinY;
        }
        if (viewTileX > boundMaxX) {
            viewTileX = boundMaxX;
        }
        if (viewTileY > boundMaxY) {
            viewTileY = boundMaxY;
        }
        // difference between old tile and new tile
        int tileDX = viewTileX - oldTileX;
        int tileDY = viewTileY - oldTileY;
        // not moved?
        if (tileDX == 0 && tileDY == 0) {
            return false;
        }
        // optimized version? Repaint one row or column
        int maxX = viewTileX + visibleCols;
        int maxY = viewTileY + visibleRows;
        // A move of at most one tile on each axis only rotates the ring origin and repaints the
        // uncovered row and/or column. Any bigger jump resets the origin and repaints all
        // visibleCols * visibleRows cells.
        if (Math.abs(tileDX) < 2 && Math.abs(tileDY) < 2) {
            // The offsets must be updated before the paintTile calls, because paintTile uses them
            // to pick the buffer cell. For example, with 12 columns, offset 11 plus one step wraps
            // to 0.
            offsetInTileX = wrapIndex(offsetInTileX + tileDX, visibleCols);
            offsetInTileY = wrapIndex(offsetInTileY + tileDY, visibleRows);
            // new bottom?
            if (tileDY > 0) {
                for (int j = viewTileX; j < maxX; j++) {
                    paintTile(j, maxY - 1);
                }
            }
            // new top?
            if (tileDY < 0) {
                for (int j = viewTileX; j < maxX; j++) {
                    paintTile(j, viewTileY);
                }
            }
            // new right?
            if (tileDX > 0) {
                for (int j = viewTileY; j < maxY; j++) {
                    paintTile(maxX - 1, j);
                }
            }
            // new left?
            if (tileDX < 0) {
                for (int j = viewTileY; j < maxY; j++) {
                    paintTile(viewTileX, j);
                }
            }
            return true;
        }
        // full repaint
        offsetInTileX = 0;
        offsetInTileY = 0;
        for (int i = viewTileX; i < maxX; i++) {
            for (int j = viewTileY; j < maxY; j++) {
                paintTile(i, j);
            }
        }
        return true;
    }

    /**
	 * Paint the visible part of the map
	 * @param x
	 * @param y
	 */
    public final void paintView(int x, int y) {
        Graphics g = GMIDlet.graphics;
        x += offsetX;
        // repaint map
        if (buffered) {
            int rx = x - (viewTileX * tileSize);
            int ry = y - (viewTileY * tileSize);
            // The buffer is a ring, so the view is drawn as up to four rectangles. w1 is the width
            // from the ring origin to the buffer's right edge, minus the sub-tile offset rx. For
            // example, with 12 columns, tileSize 16, offsetInTileX 4 and rx 5, w1 = min(viewWidth,
            // 8*16 - 5 = 123). The rest comes from buffer column 0, drawn at x = w1.
            int w1 = Math.min(viewWidth, ((visibleCols - offsetInTileX) * tileSize - rx));
            int h1 = Math.min(viewHeight, ((visibleRows - offsetInTileY) * tileSize - ry));
            int w2 = viewWidth - w1;
            int h2 = viewHeight - h1;
            if (w1 > 0 && h1 > 0) {
                g.setClip(0, 0, w1, h1);
                g.drawImage(buffer, -(rx + offsetInTileX * tileSize), -(ry + offsetInTileY * tileSize), Graphics.LEFT | Graphics.TOP);
            }
            if (w2 > 0 && h1 > 0) {
                g.setClip(w1, 0, w2, h1);
                g.drawImage(buffer, w1, -(ry + offsetInTileY * tileSize), Graphics.LEFT | Graphics.TOP);
            }
            if (w1 > 0 && h2 > 0) {
                g.setClip(0, h1, w1, h2);
                g.drawImage(buffer, -(rx + offsetInTileX * tileSize), h1, Graphics.LEFT | Graphics.TOP);
            }
            if (w2 > 0 && h2 > 0) {
                g.setClip(w1, h1, w2, h2);
                g.drawImage(buffer, w1, h1, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // recalc current visible tiles
            viewTileX = (x / tileSize);
            viewTileY = (y / tileSize);
            // make sure we're not exceeding any bounds
            if (viewTileX < boundMinX) {
                viewTileX = boundMinX;
            }
            if (viewTileY < boundMinY) {
                viewTileY = boundMinY;
            }
            if (viewTileX > boundMaxX) {
                viewTileX = boundMaxX;
            }
            if (viewTileY > boundMaxY) {
                viewTileY = boundMaxY;
            }
            int maxX = viewTileX + visibleCols;
            int maxY = viewTileY + visibleRows;
            // this used for wrapping mode
            graphics = g;
            offsetInTileX = 0;
            offsetInTileY = 0;
            // This is the sub-tile remainder, applied by translation. With the offsets at 0, tile
            // i lands at (i - viewTileX) * tileSize.
            int offX = x - viewTileX * tileSize;
            int offY = y - viewTileY * tileSize;
            // use graphics translation to avoid computing each onscreen x/y
            // location
            g.translate(-offX, -offY);
            for (int i = viewTileX; i < maxX; i++) {
                for (int j = viewTileY; j < maxY; j++) {
                    // paintTile() uses translated coords
                    paintTile(i, j);
                }
            }
            // restore graphics translation
            g.translate(offX, offY);
        }
    }

    /**
	 * Render one tile on its location on the screen
	 * 
	 * @param tileX
	 *            X tile of map to draw
	 * @param tileY
	 *            Y tile of map to draw
	 */
    private void paintTile(int tileX, int tileY) {
        // number of horizontal map repeats
        int repeat = tileX / mapCols;
        // repeat map vertically
        int mapY = tileY - repeat * rowStride;
        // Each whole horizontal repeat of the map shifts it up by rowStride rows. For example,
        // with mapCols 20 and rowStride 3, tileX 45 is repeat 2, so mapY = tileY - 6. Rows above
        // the shifted map are left blank. Java division truncates toward zero, so tileX from -19
        // to -1 still counts as repeat 0.
        if (mapY < 0) {
            return;
        }
        int tileId = tileIds[wrapIndex(tileX, mapCols) + (mapCols * wrapIndex(mapY, mapRows))] & 255;
        // transform flags of the tile
        int flag = tileFlags[tileId] & 0xc0;
        // empty tiles are skipped when drawing directly
        if (!buffered && tileId == 0) {
            return;
        }
        // draw tiles from top-left in wrapping mode
        int screenX = 0;
        int screenY = 0;
        screenX = wrapIndex(tileX - viewTileX + offsetInTileX, visibleCols) * tileSize;
        screenY = wrapIndex(tileY - viewTileY + offsetInTileY, visibleRows) * tileSize;
        // re-map tile ids through the remapping table
        int sheetIndex = tileId - 1;
        if (tileId == 0) {
            return;
        }
        if (tileId > 2) {
            // Ids 1 and 2 map straight to sheet cells 0 and 1. Ids 3 and up go through tileRemap,
            // which readHeader filled with (read value - 3), so the final cell is read value - 1.
            // For example, a stored short of 12 gives tileRemap entry 9 and sheet cell 11. With
            // sheetColumns 8 and tileSize 16, that cell's source is (48, 16). A remap entry the
            // header never set stays 0 and draws cell 2.
            sheetIndex = tileRemap[tileId - 3] + 2;
        }
        int dstFlag = 0;
        // The top two flag bits select an MIDP Sprite transform. 0x40 is TRANS_MIRROR (2), 0x80 is
        // TRANS_MIRROR_ROT180 (1) and 0xC0 is TRANS_ROT180 (3). Any other value draws
        // untransformed.
        switch(flag) {
            case 0x40:
                dstFlag = 2;
                break;
            case 0x80:
                dstFlag = 1;
                break;
            case 0xC0:
                dstFlag = 3;
        }
        // clip to the tile cell
        graphics.setClip(screenX, screenY, tileSize, tileSize);
        graphics.drawRegion(background, (sheetIndex % sheetColumns) * tileSize, (sheetIndex / sheetColumns) * tileSize, tileSize, tileSize, dstFlag, screenX, screenY, Graphics.LEFT | Graphics.TOP);
    }

    /**
	 * Load compressed tilemap
	 * 
	 * @param mapStream
	 *            tilemap stream
	 */
    public final void readHeader(DataInputStream mapStream) throws IOException {
        // skip unused stuff
        mapStream.readByte();
        // tile dimension
        tileSize = mapStream.readByte();
        // skipped
        mapStream.readByte();
        // tile indices
        mapCols = mapStream.readShort();
        mapRows = mapStream.readShort();
        tileIds = new byte[mapCols * mapRows];
        mapStream.readFully(tileIds);
        // initial tile ids
        int tileCount = mapStream.readByte() & 255;
        int initCount = (mapStream.readByte() & 255) + 1;
        tileRemap = new int[initCount];
        for (int i = tileCount; i > 0; i--) {
            int val = mapStream.readShort() - 3;
            // Each entry is a short value followed by its id byte. The id must be at least 3 and
            // below initCount + 3, or the store is out of range.
            tileRemap[(mapStream.readByte() & 255) - 3] = val;
        }
        // default tile flags
        int defaultFlags = mapStream.readByte();
        tileFlags = new byte[initCount + 3];
        tileAttrs = new byte[initCount + 3];
        // Every id in 0 .. initCount+2 first gets the default flags. Ids 0 to 2 are then cleared
        // so they are never transformed. The custom entries below are read last, so they can still
        // override any id.
        for (int i = tileFlags.length - 1; i >= 0; i--) {
            tileFlags[i] = (byte) defaultFlags;
        }
        tileFlags[0] = 0;
        tileFlags[1] = 0;
        tileFlags[2] = 0;
        // custom tile flags
        tileCount = mapStream.readShort();
        while (tileCount-- > 0) {
            // The index byte is read before its flag byte. The index is unsigned and must be below
            // tileFlags.length.
            tileFlags[mapStream.readByte() & 255] = mapStream.readByte();
        }
        // custom tile attributes
        tileCount = mapStream.readShort();
        while (tileCount-- > 0) {
            tileAttrs[mapStream.readByte() & 255] = mapStream.readByte();
        }
        // skipped
        mapStream.readShort();
    }

    /**
	 * Set boundaries for moving viewport, call after load(..)
	 * 
	 * @param minX
	 *            boundary in whole maps
	 * @param minY
	 *            boundary in whole maps
	 * @param maxX
	 *            boundary in whole maps
	 * @param maxY
	 *            boundary in whole maps
	 */
    public final void setBounds(int minX, int minY, int maxX, int maxY) {
        // in the number of columns
        int cols = (maxX - minX) * mapCols;
        int rows = (maxY - minY) * mapRows;
        mapPixelWidth = cols * tileSize;
        mapPixelHeight = rows * tileSize;
        // in the number of columns currently seen on screen
        visibleCols = 1 + (viewWidth / tileSize);
        if (viewWidth % tileSize != 0) {
            ++visibleCols;
        }
        visibleRows = 1 + (viewHeight / tileSize);
        if (viewHeight % tileSize != 0) {
            ++visibleRows;
        }
        // to handle short maps
        if (visibleCols > cols) {
            visibleCols = cols;
        }
        if (visibleRows > rows) {
            visibleRows = rows;
        }
        // upper bound
        boundMinX = minX * mapCols;
        boundMinY = minY * mapRows;
        // lower bound, so the screen to fit there and not go over the
        // tile range
        boundMaxX = maxX * mapCols - visibleCols;
        boundMaxY = maxY * mapRows - visibleRows;
        // force a full repaint on the next scroll
        viewTileX = Short.MIN_VALUE << 15;
    }

    /** Init level and image sheet */
    public static final TileMap load(int screenWidth, int screenHeight, int level, int set) {
        TileMap tileMap = new TileMap(screenWidth, screenHeight);
        // get tile data
        String name = "/a" + level;
        // name always starts with "/", so level 3 resolves to "/a/a3".
        InputStream mapStream = GMIDlet.instance.getClass().getResourceAsStream((name.startsWith("/") ? "/a" : "/a/") + name);
        String error = "missing area: " + level;
        int background = 0;
        try {
            DataInputStream map = new DataInputStream(mapStream);
            // compressed tile designs
            tileMap.readHeader(map);
            // background image index
            background = map.readUnsignedByte();
            tileMap.readPolylines(map);
            // sprite instances
            tileMap.readSprites(map);
        } catch (Exception ex) {
            // Any read failure, including a null stream, becomes this message and the original
            // exception is dropped.
            throw new RuntimeException(error);
        } finally {
            // close stream
            try { mapStream.close(); } catch (Exception e) {}
        }
        if (set >= 0) {
			// With a negative set no image is loaded, and sheetColumns stays 0. paintTile divides
			// by sheetColumns, so tiles must not be painted then.
			tileMap.background = MathUtil.loadImage("/bg" + background);
		}
        // guard against a missing image
        if (tileMap.background != null) {
			tileMap.sheetColumns = tileMap.background.getWidth() / tileMap.tileSize;
		}
        return tileMap;
    }

    /**
	 * @param mapStream
	 * @throws Exception
	 */
    public final void readPolylines(DataInputStream mapStream) throws Exception {
        int count = mapStream.readUnsignedShort();
        polylines = new short[count][];
        short[] points;
        for (int i = 0; i < polylines.length; i++) {
            // count is reused as the length of each point array. The loop bound is
            // polylines.length, so this does not shorten the loop. For example, 3 points give 6
            // shorts, stored as x, y pairs.
            points = new short[count = 2 * mapStream.readUnsignedShort()];
            for (int j = 0; j < count; j++) {
                points[j] = mapStream.readShort();
            }
            polylines[i] = points;
        }
    }

    /**
	 * @param mapStream
	 * @throws Exception
	 */
    public final void readSprites(DataInputStream mapStream) throws Exception {
        // sprite instances
        int spriteCount = mapStream.readUnsignedShort();
        spriteX = new short[spriteCount];
        spriteY = new short[spriteCount];
        spriteLayer = new byte[spriteCount];
        spriteOrientation = new byte[spriteCount];
        spriteAnimation = new byte[spriteCount];
        spriteTemplate = new byte[spriteCount];
        spriteVariantCount = new int[spriteCount];
        spriteVariant = new int[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            // positions are scaled by 20/16
            spriteX[i] = (short) (mapStream.readShort() * 20 / 16);
            spriteY[i] = (short) (mapStream.readShort() * 20 / 16);
            spriteLayer[i] = mapStream.readByte();
            // orientation
            spriteOrientation[i] = (mapStream.readByte() == 0 ? (byte) 1 : (byte) 3);
            // variant of the sprite
            spriteAnimation[i] = mapStream.readByte();
            // index in templates
            spriteTemplate[i] = mapStream.readByte();
        }
    }

    /**
	 * Create all sprites, set current frame and timer
	 */
    public final void initSprites() {
        int count = spriteX.length;
        for (int i = 0; i < count; i++) {
            Sprite sprite = GameLoop.getItem(spriteTemplate[i]);
            byte animation = spriteAnimation[i];
            // Sprites whose template lacks the animation keep a variant count of 0 and are never
            // referenced or drawn. Every count stays 0 until this runs.
            if (sprite.animations == null || sprite.animations.length == 0 || animation >= sprite.animations.length) {
                continue;
            }
            spriteVariantCount[i] = sprite.countVariants(animation);
            spriteVariant[i] = 0;
            Sprite.addReference(spriteTemplate[i]);
        }
        Sprite.loadPendingImages();
        // flags of the topmost non-empty tile of each column
        columnTiles = new short[mapCols];
        for (int i = 0; i < mapCols; i++) {
            int pos = i;
            for (int j = 0; j < mapRows; j++) {
                int tile = tileIds[pos] & 255;
                // 0 is an empty tile
                if (tile != 0) {
                    // Flags are sign-extended, so 0xC0 is stored as -64. A column with no
                    // non-empty tile keeps 0.
                    columnTiles[i] = (short) tileFlags[tile];
                    break;
                }
                pos += mapCols;
            }
        }
    }

    /**
     * Paint all sprites of the given layer
     *
     * @param viewX
     * @param viewY
     * @param layer
     */
    public final void paint(int viewX, int viewY, int layer) {
        // reset clip changed in sprite transform code
        GMIDlet.graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        int count = spriteX.length;
        for (int i = 0; i < count; i++) {
            if (layer != spriteLayer[i]) {
				continue;
			}
            paintSprite(i, viewX, viewY);
        }
    }

    /**
	 * Paint all sprites of the given layer on a map wrapped into columns
	 * 
	 * @param viewX
	 * @param viewY
	 * @param layer
	 * @param columnWidth
	 */
    public final void paintSpritesInColumn(int viewX, int viewY, int layer, int columnWidth) {
        GMIDlet.graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        // Each column further right is shifted up by tileSize * rowStride pixels, matching
        // paintTile. For example, with columnWidth 320, viewX 700, tileSize 16 and rowStride 3,
        // viewColumn is 60 and startY is viewY - 96.
        int viewColumn = viewX % columnWidth;
        int startY = viewY - ((tileSize * rowStride) * (viewX / columnWidth));
        int max = spriteX.length;
        for (int i = 0; i < max; i++) {
            if (layer != spriteLayer[i]) {
				continue;
			}
            paintSprite(i, viewColumn, startY);
        }
        if (viewColumn + viewWidth < columnWidth) {
			return;
		}
        // paint semi-visible sprite
        int restColumn = viewColumn - columnWidth;
        int nextY = startY - tileSize * rowStride;
        for (int i = 0; i < max; i++) {
            if (layer == spriteLayer[i]) {
                paintSprite(i, restColumn, nextY);
            }
        }
    }

    /**
	 * Paint and update a sprite instance on the screen
	 * 
	 * @param i
	 *            index of the sprite instance
	 * @param viewX
	 *            map displacement on the screen
	 * @param viewY
	 *            map displacement on the screen
	 */
    private void paintSprite(int i, int viewX, int viewY) {
        // sprites without frames are not drawn
        int variantCount = spriteVariantCount[i];
        if (variantCount == 0) {
            return;
        }
        int spriteX = this.spriteX[i] - viewX;
        int spriteY = this.spriteY[i] - viewY;
        byte orientation = spriteOrientation[i];
        byte animation = spriteAnimation[i];
        byte template = spriteTemplate[i];
        int variant = spriteVariant[i];
        // One template object is shared by every instance of it. Its orientation and variant must
        // therefore be set on each call, before the collision test and the draw.
        Sprite sprite = Sprite.templates[template];
        sprite.forcedOrientation = orientation;
        sprite.selectVariant(animation, variant);
        // no intersection?
        if (!Sprite.collides(sprite, spriteX, spriteY, 0, 0, viewWidth, viewHeight)) {
            return;
        }
        // The variant advances only for sprites that intersect the view, so off-screen sprites
        // hold their frame. A sprite painted in both column passes advances twice. For example,
        // with 4 variants, 3 wraps to 0.
        spriteVariant[i] = (variant + 1) % variantCount;
        sprite.draw(spriteX, spriteY);
    }
}
