/*
 * Shows a scrolling view of a tile map through an off-screen buffer that is one tile larger than
 * the view in each direction and is used as a wrap-around cache. init stores the tile sheet, the
 * map cells and the view size. paint clamps the origin, redraws only the rows and columns that the
 * view has newly exposed since the previous call, and then blits the buffer four times so its
 * wrapped pieces line up on screen. paintRegion turns map cells into sheet tiles, replacing
 * animated tiles with their current variant. The first paint after init redraws the whole buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    // Set when the whole buffer must be redrawn.
    private boolean redrawAll;
    /**
     * Map cell (c, r) is cached at buffer tile (c % cols, r % rows).
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private int cols,rows;
    private int viewWidth,viewHeight;
    private byte[] cellMap;
    private int mapWidth,mapHeight;
    /**
     * Top-left map tile that the buffer currently represents, moved one tile per step by paint.
     */
    private int cursorCol,cursorRow;
    private Image source;
    private int tileWidth,tileHeight;
    /**
     * One entry per sheet tile: 0 means the tile is drawn as is, and n > 0 means it is replaced by
     * variants[n − 1] at position variantPos[n − 1].
     */
    private byte[] variantIndex;
    private byte[][] variants = new byte[0x20][];
    private byte[] variantPos = new byte[0x20];

    public final void init(Image source, int tileWidth, int tileHeight, int mapWidth, int mapHeight, int viewWidth, int viewHeight, byte[] cells)
    {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        redrawAll = true;
        this.source = source;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        setView(viewWidth, viewHeight);
        cellMap = new byte[this.mapWidth * this.mapHeight];
        // Cells are copied only when the array has exactly mapWidth × mapHeight entries; otherwise
        // every cell stays tile 0.
        if (cells != null && cells.length == cellMap.length)
        {
            for (int i = 0; i < cellMap.length; i++)
            {
                cellMap[i] = cells[i];
            }
        }
        // Example: a 128×64 sheet with 16×16 tiles gives 8 × 4 = 32 entries.
        variantIndex = new byte[this.source.getWidth() / tileWidth * (this.source.getHeight() / this.tileHeight)];
        for (int i = 0; i < variantIndex.length; i++)
        {
            variantIndex[i] = 0;
        }
    }

    private void setView(int width, int height)
    {
        redrawAll = true;
        viewWidth = width;
        viewHeight = height;
        allocBuffer(width, height);
    }

    // The buffer holds one extra tile in each direction for scrolling.
    private void allocBuffer(int width, int height)
    {
        // Rounds up to whole tiles: a 170-pixel view with 16-pixel tiles gives 10 columns with a
        // remainder of 10, so 11 columns, and cols becomes 12.
        int viewCols = width / tileWidth;
        int viewRows = height / tileHeight;
        if (width % tileWidth != 0)
        {
            viewCols++;
        }
        if (height % tileHeight != 0)
        {
            viewRows++;
        }
        cols = viewCols + 1;
        rows = viewRows + 1;
        buffer = Image.createImage(cols * tileWidth, rows * tileHeight);
        bufferGraphics = buffer.getGraphics();
    }

    // Redraws only the newly exposed tiles of the wrapping buffer, then blits it in four parts.
    public final void paint(Graphics out, int x, int y, int width, int height, int originX, int originY)
    {
        if (originX < 0)
        {
            originX = 0;
        }
        if (originY < 0)
        {
            originY = 0;
        }
        // Keeps the view inside the map's right and bottom edges after the clamp at zero above.
        if (originX + viewWidth >= mapWidth * tileWidth)
        {
            originX = mapWidth * tileWidth - viewWidth;
        }
        if (originY + viewHeight >= mapHeight * tileHeight)
        {
            originY = mapHeight * tileHeight - viewHeight;
        }
        int col = originX / tileWidth;
        int row = originY / tileHeight;
        int dCol = col - cursorCol;
        int dRow = row - cursorRow;
        if (!redrawAll)
        {
            // Moves the cursor toward the target one tile per pass, diagonally while both deltas
            // are non-zero, and paints only the strips that enter the buffer.
            while (dCol != 0 || dRow != 0)
            {
                col = cursorCol;
                row = cursorRow;
                if (dCol > 0)
                {
                    col++;
                }
                else if (dCol < 0)
                {
                    col--;
                }
                if (dRow > 0)
                {
                    row++;
                }
                else if (dRow < 0)
                {
                    row--;
                }
                if (dCol > 0)
                {
                    dCol--;
                    // Example: with cursorCol 3 and cols 12, scrolling right draws map column 15
                    // into buffer column 3, the slot freed by map column 3.
                    paintRegion((col - 1) % cols * tileWidth, row % rows * tileHeight, cursorCol + cols, row, col - cursorCol, cursorRow + rows - row);
                }
                else if (dCol < 0)
                {
                    dCol++;
                    // Scrolling left draws the single new map column col into its own wrapped
                    // buffer column.
                    paintRegion(col % cols * tileWidth, row % rows * tileHeight, col, row, cursorCol - col, cursorRow + rows - row);
                }
                if (dRow > 0)
                {
                    dRow--;
                    // Scrolling down draws map row cursorRow + rows into buffer row (row − 1) %
                    // rows, across all cols, starting from the already updated column.
                    paintRegion(col % cols * tileWidth, (row - 1) % rows * tileHeight, col, cursorRow + rows, cols, row - cursorRow);
                }
                else if (dRow < 0)
                {
                    dRow++;
                    paintRegion(col % cols * tileWidth, row % rows * tileHeight, col, row, cols, cursorRow - row);
                }
                cursorCol = col;
                cursorRow = row;
            }
        }
        else
        {
            redrawAll = false;
            // Example: with col 2, row 0 and cols 12, restCols is 10; the first block paints map
            // columns 2 to 11, and the third paints columns 12 and 13, which the modulo in
            // paintRegion places at buffer columns 0 and 1.
            int restCols = cols - col;
            int restRows = rows - row;
            int px = col * tileWidth;
            int py = row * tileHeight;
            paintRegion(px, py, col, row, restCols, restRows);
            paintRegion(px, py - row * tileHeight, col, row + restRows, restCols, row);
            paintRegion(px - col * tileWidth, py, col + restCols, row, col, restRows);
            paintRegion(px - col * tileWidth, py - row * tileHeight, col + restCols, row + restRows, col, row);
        }
        cursorCol = col;
        cursorRow = row;
        int bufferWidth = cols * tileWidth;
        int bufferHeight = rows * tileHeight;
        // Example: with a 192-pixel buffer and originX 200, offX is 8, so copies are drawn at x −
        // 8 and x + 184; the clip below trims them to the target rectangle.
        int offX = originX % bufferWidth;
        int offY = originY % bufferHeight;
        int negX = -offX;
        int negY = -offY;
        int farX = bufferWidth - offX;
        int farY = bufferHeight - offY;
        out.setClip(x, y, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        Platform.drawImage(out, buffer, x + negX, y + negY, 20);
        Platform.drawImage(out, buffer, x + farX, y + negY, 20);
        Platform.drawImage(out, buffer, x + negX, y + farY, 20);
        Platform.drawImage(out, buffer, x + farX, y + farY, 20);
    }

    // Draws a block of map cells into the buffer, resolving animated tile variants.
    private void paintRegion(int pixelX, int pixelY, int col, int row, int countX, int countY)
    {
        // A zero count is skipped here, and a negative count leaves the loops below empty.
        if (countX != 0 && countY != 0)
        {
            int tileCol = pixelX / tileWidth;
            int tileRow = pixelY / tileHeight;
            // Clamps the block to the map so that no cell outside cellMap is read.
            if (col < 0)
            {
                col = 0;
            }
            if (row < 0)
            {
                row = 0;
            }
            if (col + countX > mapWidth)
            {
                countX = mapWidth - col;
            }
            if (row + countY > mapHeight)
            {
                countY = mapHeight - row;
            }
            int cellIndex = col + row * mapWidth;
            int sourceCols = source.getWidth() / tileWidth;
            int rowCursor = tileRow;
            for (int r = 0; r < countY; r++)
            {
                int colCursor = tileCol;
                int index = cellIndex;
                for (int c = 0; c < countX; c++)
                {
                    // Wraps into the buffer, so columns past cols reuse the slots of tiles that
                    // scrolled off.
                    int px = colCursor % cols * tileWidth;
                    int py = rowCursor % rows * tileHeight;
                    int tile = cellMap[index] & 0xff;
                    byte variant;
                    // Animated tiles take their current frame from the variant table that is
                    // selected.
                    if ((variant = variantIndex[tile]) > 0)
                    {
                        tile = variants[variant - 1][variantPos[variant - 1]] & 0xff;
                    }
                    // Example: on a sheet 8 tiles wide, tile 10 sits at sheet column 2 and row 1.
                    int srcX = tile % sourceCols * tileWidth;
                    int srcY = tile / sourceCols * tileHeight;
                    // With the clip set to one buffer tile, drawing the whole sheet shifted by the
                    // source offset leaves only the chosen tile visible.
                    bufferGraphics.setClip(px, py, tileWidth, tileHeight);
                    Platform.drawImage(bufferGraphics, source, px - srcX, py - srcY, 20);
                    index++;
                    colCursor++;
                }
                rowCursor++;
                cellIndex += mapWidth;
            }
        }
    }
}
