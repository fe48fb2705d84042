/*
 * Cuts a rectangular region of an image into equal cells and draws one cell at a time by clipping.
 * create checks the region, then records each cell's top-left corner in offsetX and offsetY in
 * row-major order. An optional sequence maps frame positions to cells. nextFrame and previousFrame
 * step currentIndex with wraparound over sequenceLength, and paint draws the chosen cell after
 * adjusting the position for the anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /**
     * Graphics.TOP | Graphics.LEFT, so the image is placed by its top-left corner.
     */
    private static final int defaultAnchor = 20;
    public Image image;
    public int[] sequence;
    public int sequenceLength;
    /**
     * A position in the sequence when one is set, otherwise a cell index used directly.
     */
    public int currentIndex;
    public int tileWidth;
    public int tileHeight;
    protected int[] offsetX;
    protected int[] offsetY;

    private Sprite() {
    }
    public static Sprite create(Image image, int sourceX, int sourceY, int cropWidth, int cropHeight, int cellWidth, int cellHeight) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // The region must lie inside the image and divide evenly into cells; if any check fails,
        // IllegalArgumentException is thrown.
        if (sourceX >= 0 && sourceY >= 0 && cropWidth > 0 && cropHeight > 0 && sourceX + cropWidth <= imageWidth && sourceY + cropHeight <= imageHeight && cellWidth > 0 && cellHeight > 0 && cropWidth % cellWidth == 0 && cropHeight % cellHeight == 0) {
            Sprite sprite = new Sprite();
            sprite.image = image;
            sprite.tileWidth = cellWidth;
            sprite.tileHeight = cellHeight;
            int tileCountX = cropWidth / cellWidth;
            int tileCountY = cropHeight / cellHeight;
            int tileCount = tileCountX * tileCountY;
            sprite.offsetX = new int[tileCount];
            sprite.offsetY = new int[tileCount];
            int tileRow = tileCountY;

            while(--tileRow >= 0) {
                int tileCol = tileCountX;

                while(--tileCol >= 0) {
                    // Example: a 64 by 32 crop with 16 by 16 cells gives 4 by 2 = 8 cells, and
                    // cell 5 is row 1, column 1 at (sourceX + 16, sourceY + 16).
                    int tileIndex = tileRow * tileCountX + tileCol;
                    sprite.offsetX[tileIndex] = sourceX + cellWidth * tileCol;
                    sprite.offsetY[tileIndex] = sourceY + cellHeight * tileRow;
                }
            }

            // With no sequence set, every cell is a frame, in order.
            sprite.sequenceLength = tileCount;
            return sprite;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public int getSequenceLength() {
        return this.sequenceLength;
    }

    public int getFrameCount() {
        return this.offsetX.length;
    }

    public void nextFrame() {
        ++this.currentIndex;
        if (this.currentIndex >= this.sequenceLength) {
            this.currentIndex = 0;
        }

    }

    public void previousFrame() {
        --this.currentIndex;
        if (this.currentIndex < 0) {
            this.currentIndex = this.sequenceLength - 1;
        }

    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    /**
     * currentIndex is left as it is, so it can lie beyond a shorter new sequence until it is
     * stepped or set.
     */
    public void setSequence(int[] sequence) {
        this.sequenceLength = sequence.length;
        this.sequence = sequence;
    }

    public void paint(Graphics g, int posX, int posY, int anchor) {
        this.paint(g, this.currentIndex, posX, posY, anchor);
    }

    public void paint(Graphics g, int currentIndex, int posX, int posY, int anchor) {
        // HCENTER wins over RIGHT and VCENTER over BOTTOM; without them the position is top-left.
        if ((anchor & Graphics.HCENTER) != 0) {
            // Example: tileWidth 16 with HCENTER moves posX 8 to the left.
            posX -= this.tileWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            posX -= this.tileWidth;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            posY -= this.tileHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            posY -= this.tileHeight;
        }

        int cellIndex = this.sequence == null ? currentIndex : this.sequence[currentIndex];
        // The clip limits drawing to one cell, and the whole image is shifted by that cell's
        // offset so the cell lands at posX, posY. The clip stays set on g after return.
        g.setClip(posX, posY, this.tileWidth, this.tileHeight);
        g.drawImage(this.image, posX - this.offsetX[cellIndex], posY - this.offsetY[cellIndex], defaultAnchor);
    }
}
