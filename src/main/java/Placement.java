class Placement {
    public int flags;
    public int mp;
    public int hp;
    public int x;
    public int y;
    public int unitType;
    public int levelExp;
    public short weapon = 0;
    public short armour = 0;
    public boolean active;

    public Placement() {
    }

    /**
     * Writes unitIndex, not flags, into the grid at column x, row y. LevelGrid.instance must
     * already be built and reset.
     */
    public void place(int unitIndex, int x, int y, int flags) {
        this.active = true;
        this.x = x;
        this.y = y;
        this.flags = flags;
        LevelGrid.instance.setValue(x, y, unitIndex);
    }

    /**
     * unitType is the second argument and levelExp the last.
     */
    public void placeWithType(int unitIndex, int unitType, int x, int y, int flags, int levelExp) {
        this.unitType = unitType;
        this.levelExp = levelExp;
        this.place(unitIndex, x, y, flags);
    }
}
