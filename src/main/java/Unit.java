/**
 * Stand-in for a unit of the match engine, which is not in these files: a player on the pitch,
 * holding the state that GameStateCodec reads and writes.
 */
public final class Unit {
    // What a unit carries: its size class (two bits on the wire) and its kind, -1 for none
    public static final class Info {
        public int size;
        public int kind = -1;
    }

    public static Unit selA;
    public static Unit selB;
    public static Unit selC;
    public static Unit[] selectedPair = new Unit[2];
    public static int selTimer;
    public static int selectedMode;
    public static int selRadar;
    public static int powerMode;
    public static int[] lockTargets = {-1, -1};

    public int index;
    public int posX;
    public int posY;
    public Info info = new Info();
    public int stateCode;
    public boolean flagD;
    public int hp;
    public int armor;
    public int amount;
    public int mode;
    public int status;

    public Unit(int index) {
        this.index = index;
    }

    // Clears the unit's state
    public void resetUnit() {
        stateCode = 0;
        status = 0;
        mode = 0;
        amount = 0;
    }

    // After a move, a full refresh also clears the unit's status
    public void refresh(boolean full) {
        if (full) {
            status = 0;
        }
    }

    // The unit in 15 bytes: index, x, y, hp, armor, status, state, size and kind
    public void writeTo(byte[] out) {
        out[0] = (byte) index;
        System.arraycopy(GameStateCodec.intToBytes(posX), 0, out, 1, 4);
        System.arraycopy(GameStateCodec.intToBytes(posY), 0, out, 5, 4);
        out[9] = (byte) hp;
        out[10] = (byte) armor;
        out[11] = (byte) status;
        out[12] = (byte) stateCode;
        out[13] = (byte) info.size;
        out[14] = (byte) info.kind;
    }
}
