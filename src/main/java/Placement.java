class Placement {
    public int value;
    public int kind;
    public int subKind;
    public int x;
    public int y;
    public int groupX;
    public int groupY;
    public short ticks = 0;
    public short frames = 0;
    public boolean active;

    public Placement() {
    }

    /**
     * Writes kind, not value, into the grid at column x, row y. LevelGrid.instance must already be
     * built and reset.
     */
    public void place(int kind, int x, int y, int value) {
        this.active = true;
        this.x = x;
        this.y = y;
        this.value = value;
        LevelGrid.instance.setValue(x, y, kind);
    }

    /**
     * groupX is the second argument and groupY the last.
     */
    public void placeInGroup(int kind, int groupX, int x, int y, int value, int groupY) {
        this.groupX = groupX;
        this.groupY = groupY;
        this.place(kind, x, y, value);
    }
}
