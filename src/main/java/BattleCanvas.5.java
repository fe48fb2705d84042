import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BattleCanvas extends Canvas {
	private static final int KEY_LEFT = -7;
	public boolean debugMode = false;
	private int currentUnit;
	private int anchorX;
	private int anchorY;
	private int panelX2;
	private Placement[] units;
	private LevelGrid board;
	private Image[] iconImages;
	private Image[] barImages;
	private int slotCount;
	// Returns the board value at (x, y) when it lies within range of the current unit, else -1.
	private int findTarget(int x, int y, int range) {
		int dx = absoluteValue(units[currentUnit].x - x);
		int dy = absoluteValue(units[currentUnit].y - y);
		int value = board.getValue(x, y);
		if (dx == 0 && dy <= range && dy != 0 && value != -1) {
			return value;
		}
		if (dy == 0 && dx <= range && dx != 0 && value != -1) {
			return value;
		}
		// Math.abs makes this the Manhattan distance, so any tile 1 to range steps away counts and
		// the unit's own tile never does. For example, with the unit at (3,3) and range 2, (4,4)
		// returns its value and (5,4) returns -1.
		if (Math.abs(dx) + Math.abs(dy) <= range && Math.abs(dx) + Math.abs(dy) != 0 && value != -1) {
			return value;
		}
		return -1;
	}
	private void drawActionMenu(Graphics graphics, int selectedAction) {
		String label = "";
		computeTileKeys(units[currentUnit].x, units[currentUnit].y, -10, -30);
		drawImageAt(graphics, anchorX - 20, anchorY, iconImages[0]);
		drawImageAt(graphics, anchorX + 20, anchorY, iconImages[1]);
		drawImageAt(graphics, anchorX, anchorY - 20, iconImages[2]);
		drawImageAt(graphics, anchorX, anchorY + 20, iconImages[6]);
		// Monospace, plain, small.
		graphics.setFont(Font.getFont(32, 0, 8));
		// The highlighted icon is drawn over the idle one: 0 is bottom, 1 top, 2 left, 3 right.
		// Any other value leaves no highlight and an empty label.
		switch (selectedAction) {
		case 0:
			drawImageAt(graphics, anchorX, anchorY + 20, iconImages[7]);
			label = "\u7269\u54c1";
			break;
		case 1:
			drawImageAt(graphics, anchorX, anchorY - 20, iconImages[5]);
			label = "\u7b49\u5f85";
			break;
		case 2:
			drawImageAt(graphics, anchorX - 20, anchorY, iconImages[3]);
			label = "\u653b\u51fb";
			break;
		case 3:
			drawImageAt(graphics, anchorX + 20, anchorY, iconImages[4]);
			label = "\u6280\u80fd";
			break;
		}
		drawOutlinedText(graphics, anchorX - 3, anchorY + 30, label);
		this.repaint();
	}
	// A negative range marks a straight cross around the current unit; otherwise the diamond edge at that distance.
	private void markRange(int range) {
		int x = units[currentUnit].x;
		int y = units[currentUnit].y;
		if (range < 0) {
			// The upper bound is one past -range+1, so range -2 runs offsets -3..3 without 0. Each
			// arm therefore reaches |range|+1 tiles.
			for (int offset = range - 1; offset < range * -1 +2; offset++) {
				if (offset != 0) {
					int tileX = offset + x;
					int tileY = y;
					// Only tiles on the 16x16 board are flagged; tiles past an edge are skipped.
					if (tileX >= 0 && tileY >= 0 && tileX < 16 && tileY < 16) {
						board.setFlag(tileX, tileY, 1);
					}
				}
			}
			for (int offset = range - 1; offset < range * -1 +2; offset++) {
				if (offset != 0) {
					int tileX = x;
					int tileY = offset + y;
					if (tileX >= 0 && tileY >= 0 && tileX < 16 && tileY < 16) {
						board.setFlag(tileX, tileY, 1);
					}
				}
			}
			return;
		}
		// Only tiles at exactly this distance are flagged. Range 2 gives 8 tiles, and range 0
		// flags the unit's own tile.
		for (int offset = -1 * range; offset <= range; offset++) {
			int remaining = range - absoluteValue(offset);
			int tileX = x + offset;
			int tileY = y + remaining;
			if (tileX >= 0 && tileY >= 0 && tileX < 16 && tileY < 16) {
				board.setFlag(tileX, tileY, 1);
			}
			// At offset ±range, remaining is 0, so both flags land on the same tile.
			int mirroredY = y + remaining * -1;
			if (tileX >= 0 && mirroredY >= 0 && tileX < 16 && mirroredY < 16) {
				board.setFlag(tileX, mirroredY, 1);
			}
		}
	}
	private void drawStatusPanel(Graphics graphics, int mode) {
		int baseY = 100;
		int panelX2 = this.panelX2;
		graphics.setColor(146, 255, 255);
		graphics.fillRect(panelX2, baseY - 35, 99, 15);
		graphics.setColor(109, 146, 0);
		graphics.fillRect(panelX2, baseY + 25, 99, 10);
		for (int column = 0; column < 10; column++) {
			graphics.drawImage(barImages[1],panelX2 + column * 10, baseY + 26, 0);
		}
		graphics.drawImage(barImages[2],panelX2 + 10, baseY - 33, 0);
		graphics.drawImage(barImages[2],panelX2 + 77, baseY - 33, 0);
		graphics.drawImage(barImages[2],panelX2 + 83, baseY - 34, 0);
		graphics.setColor(0);
		// A height of 69 puts the bottom edge at baseY+34, the last row of the bottom band.
		graphics.drawRect(panelX2, baseY - 35, 99, 69);
		// Bands drawn after the outline start one pixel in and are 98 wide, so they leave the
		// border's left and right edges intact.
		int innerX = panelX2 + 1;
		graphics.setColor(219, 255, 255);
		graphics.fillRect(innerX, baseY - 20, 98, 10);
		graphics.setColor(109, 255, 255);
		graphics.fillRect(innerX, baseY - 10, 98, 10);
		graphics.setColor(255, 255, 255);
		graphics.fillRect(innerX, baseY, 98, 6);
		graphics.drawImage(barImages[2], innerX + 6, baseY - 16, 0);
		graphics.drawImage(barImages[2], innerX + 17, baseY - 13, 0);
		graphics.drawImage(barImages[2], innerX + 66, baseY - 13, 0);
		graphics.drawImage(barImages[2], innerX + 77, baseY - 16, 0);
		graphics.drawImage(barImages[2], innerX + 83, baseY - 17, 0);
		for (int tile = 0; tile < 7; tile++) {
			graphics.drawImage(barImages[0], innerX + tile * 14, baseY - 4, 0);
		}
		graphics.setColor(109, 109, 85);
		graphics.drawLine(innerX, baseY + 6, innerX + 98, baseY + 6);
		graphics.setColor(73, 219, 0);
		graphics.fillRect(innerX, baseY + 7, 98, 3);
		graphics.setColor(73, 182, 85);
		graphics.fillRect(innerX, baseY + 10, 98, 5);
		graphics.setColor(73, 146, 85);
		graphics.fillRect(innerX, baseY + 15, 98, 10);
	}
}
