/*
 * Keeps a 16 by 16 grid of byte cell values and flags, indexed as col + row * 16, along with four
 * tile images and five packed layouts. reset must run before any cell access, because it allocates
 * both arrays; it fills values with -1 and flags with 0. lookupLayout reads a 2-bit entry from a
 * layout, stores it in lastTile and flags the cell 120 when the entry is above 1. drawTile then
 * draws the tile for that stored entry, so a caller runs lookupLayout before drawTile for each
 * cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LevelGrid {
    private int lastTile;
    /**
     * Set by the constructor to the latest grid, so Placement and other callers reach it without
     * holding a reference.
     */
    public static LevelGrid instance;
    public Image[] tiles;
    /**
     * -1 marks an empty cell; reset and clearValue write it.
     */
    private byte[] cellValues;
    /**
     * Codes used here: 0 clear, 1 and 2 from setFlag, 120 from lookupLayout, and 100, which
     * clearFlags keeps.
     */
    private byte[] cellFlags;
    /**
     * Each table has 32 entries of 16 bits, which gives 256 2-bit cells, one per grid cell.
     */
    private static final int[] layoutTable1 = new int[]{997, 21504, 341, 16384, 341, 1370, 1365, 21847, 21856, 21845, 38208, 1365, 21760, 80, 21760, 0, 20480, 1, 16, 5, 1366, 5, 1364, 5, 5460, 5, 5456, 89, 21760, 341, 21760, 21845};
    private static final int[] layoutTable2 = new int[]{65369, 22527, 22357, 21885, 21845, 25941, 21845, 21845, 22932, 21844, 21844, 21844, 21844, 5461, 21782, 46421, 38231, 62805, 21845, 21925, 21844, 5461, 21844, 5973, 21844, 21589, 22868, 21593, 22357, 21844, 38229, 26965};
    private static final int[] layoutTable3 = new int[]{53503, 20480, 16437, 21504, 16389, 21504, 21, 21504, 21, 22528, 165, 26624, 1429, 21761, 38229, 21845, 21926, 38230, 5461, 42324, 85, 21760, 85, 21504, 149, 21504, 49173, 21507, 16405, 20481, 36869, 16385};
    private static final int[] layoutTable4 = new int[]{53501, 20485, 16437, 21505, 16389, 21505, 21, 21504, 21, 23040, 21, 20480, 149, 20480, 661, 20480, 85, 22016, 597, 22144, 85, 21504, 85, 21504, 149, 21504, 49173, 21506, 16405, 20481, 20485, 16389};
    private static final int[] layoutTable5 = new int[]{62805, 1375, 62805, 1365, 62805, 1365, 62824, 1367, 62816, 1365, 38208, 341, 54528, 85, 54528, 21, 53248, 21, 16, 5, 1360, 5, 1364, 22, 5460, 86, 5460, 1365, 54612, 5461, 54612, 5461};

    public LevelGrid() {
        instance = this;
        this.tiles = new Image[4];
        this.tiles[0] = null;
        this.tiles[1] = null;
        this.tiles[2] = null;
        this.tiles[3] = null;
        this.cellValues = null;
        this.cellFlags = null;
    }

    /**
     * The arrays are allocated only on the first call; later resets reuse them and just refill
     * them.
     */
    public void reset() {
        int i;
        if (this.cellValues == null) {
            this.cellValues = new byte[256];
        }

        if (this.cellFlags == null) {
            this.cellFlags = new byte[256];
        }

        for(i = 0; i < 256; ++i) {
            this.cellValues[i] = -1;
            this.cellFlags[i] = 0;
        }
    }

    /**
     * Neither axis is range-checked: col 16 on row 0 lands on col 0 of row 1, and only an index
     * outside 0 to 255 throws.
     */
    public void setValue(int col, int row, int value) {
        this.cellValues[col + row * 16] = (byte)value;
    }

    public void clearValue(int col, int row) {
        this.cellValues[col + row * 16] = -1;
    }

    /**
     * Zero stores 1 and any other toggle stores 2.
     */
    public void setFlag(int col, int row, int toggle) {
        if (toggle == 0) {
            this.cellFlags[col + row * 16] = 1;
        } else {
            this.cellFlags[col + row * 16] = 2;
        }

    }

    public int getFlag(int col, int row) {
        return this.cellFlags[col + row * 16];
    }

    /**
     * Cells holding 100 keep it, while 120 from lookupLayout and the setFlag codes are cleared to
     * 0.
     */
    public void clearFlags() {
        for(int i = 0; i < 256; ++i) {
            if (this.cellFlags[i] != 100) {
                this.cellFlags[i] = 0;
            }
        }

    }

    public int getValue(int col, int row) {
        return this.cellValues[col + row * 16];
    }

    public void drawTile(int posX, int posY, Graphics g) {
        // Draws the tile chosen by the latest lookupLayout call, centred on posX+10 with its bottom
        // at posY+20.
        g.drawImage(this.tiles[this.lastTile], posX + 10, posY + (10 + 10), Graphics.BOTTOM | Graphics.HCENTER);
    }

    // Each table entry packs eight 2-bit cell values, most significant first
    public int lookupLayout(int col, int row, int layout) {
        int result = 0;
        int cellPos = row * 16 + col;
        // Example: col 3, row 1 gives cellPos 19, entry 2 and subindex 4, so the shift is 16 - 8 =
        // 8 and bits 9 and 8 are read. Subindex 1 reads the top two bits and subindex 8 the bottom
        // two.
        int cellOffset = cellPos / 8;
        int cellSubIndex = cellPos % 8 + 1;
        switch(layout) {
            case 1:
            case 6:
                // Shift binds looser than subtraction and tighter than &, so this is (entry >> (16
                // - 2 * sub)) & 3, a value from 0 to 3.
                result = layoutTable1[cellOffset] >> 16 - 2 * cellSubIndex & 3;
                break;
            case 2:
            case 7:
                result = layoutTable2[cellOffset] >> 16 - 2 * cellSubIndex & 3;
                break;
            case 3:
            case 8:
                result = layoutTable3[cellOffset] >> 16 - 2 * cellSubIndex & 3;
                break;
            case 4:
                result = layoutTable4[cellOffset] >> 16 - 2 * cellSubIndex & 3;
                break;
            case 5:
                result = layoutTable5[cellOffset] >> 16 - 2 * cellSubIndex & 3;
                break;
            // Unknown layouts return 1 without touching lastTile or the flags.
            default:
                return 1;
        }

        // lastTile indexes tiles, so each entry picks one of the four images.
        this.lastTile = result;
        if (result > 1) {
            this.cellFlags[col + row * 16] = 120;
        }

        return result;
    }
}
