/**
 * Stand-in for a team of the match engine, which is not in these files: eleven units and the
 * match state that GameStateCodec reads and writes.
 */
public final class Player2 {
    public static Player2 team0 = new Player2();
    public static Player2 team1 = new Player2();
    public static Player2[] teams = {team0, team1};
    public static int activeTeam;
    public static int[] modes = new int[2];
    public static int matchState;
    public static int playState;
    public static boolean radarEnabled;
    public static boolean overlayForced;
    public static boolean hasSlotSelection;
    public static int selectedSlot;
    public static Unit targetA;
    public static Unit targetB;
    public static Unit targetC;
    public static Unit targetD;
    public static Player2 targetTeam;
    public static int targetTeamIndex;
    public static int teamIndex;
    public static boolean[] teamFlags = new boolean[10];
    public static int linkCounter;

    public Unit[] units = new Unit[11];
    public int teamSize = 11;
    // The selected unit, the one its player's keys move
    public int lastSelected;
    public int cooldown;
    // The team's score
    public int score;
    public boolean ready;

    public Player2() {
        for (int i = 0; i < 11; i++) {
            units[i] = new Unit(i);
        }
    }

    public void selectUnitIndex(int index) {
        lastSelected = index;
    }

    public static void selectSlot(int slot) {
        selectedSlot = slot;
        hasSlotSelection = true;
    }

    // The local player's team has the ball
    public static boolean hasControl() {
        return activeTeam == GameCanvas.localPlayer;
    }
}
