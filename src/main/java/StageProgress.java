/*
 * Holds the current stage index and the unlocked flags of five stages in static fields that other
 * code reads, and maps each stage index 0 to 4 to fixed text, sprite, music and skill ids.
 * writeState and readState save and load the state in the same order, five booleans then an int,
 * so they must change together. resetProgress locks stages 1 to 4 again and selects stage 0, which
 * stays unlocked.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StageProgress {
    private static int currentStage = 0;
    private static boolean[] stageUnlocked = new boolean[5];

    static {
        // Stage 0 starts unlocked, so the picker's downward search for an unlocked stage always
        // stops at 0 at the latest.
        stageUnlocked[0] = true;
    }

    public static final int getCurrentStage() { return currentStage; }
    /**
     * There is no range check: a stage outside 0 to 4 is stored as given, and a later
     * stageUnlocked lookup with it throws ArrayIndexOutOfBoundsException.
     */
    public static final void setCurrentStage(int stage) { currentStage = stage; }
    /**
     * index must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static final boolean isStageUnlocked(int index) { return stageUnlocked[index]; }
    public static final void unlockStage(int index) { stageUnlocked[index] = true; }

    public static final int getStageNameId(int index) {
        switch (index) {
            // An index outside 0 to 4 gives -1, as it does in the other lookups whose default is
            // -1.
            default: return -1;
            // Stage 0 takes a different text id once Quest.allComplete() is true;
            // getStageSkillEffect and getStageSkillCost switch on the same condition.
            case 0: return Quest.allComplete() ? 75 : 76;
            case 1: return 77;
            case 2: return 78;
            case 3: return 79;
            case 4: return 80;
        }
    }

    public static final int getStageSpriteId(int index) {
        switch (index) {
            case 0: return 327772;
            case 1: return 327771;
            case 2: return 327775;
            case 3: return 327773;
            case 4: return 327774;
            default: return -1;
        }
    }

    public static final int getStageSpriteAltId(int index) {
        switch (index) {
            case 0: return 327853;
            case 1: return 327854;
            case 2: return 327855;
            case 3: return 327856;
            case 4: return 327857;
            default: return -1;
        }
    }

    public static final int getStageHudId(int index) {
        switch (index) {
            case 0: return 327767;
            case 1: return 327766;
            case 2: return 327768;
            case 3: return 327769;
            case 4: return 327770;
            default: return -1;
        }
    }

    public static final int getStageCompanionType(int index) {
        switch (index) {
            // The default covers stage 0 as well as indices outside 0 to 4.
            default: return 70;
            case 1: return 71;
            case 2: return 72;
            case 3: return 73;
            case 4: return 74;
        }
    }

    public static final int getStageMusicId(int index) {
        switch (index) {
            // An unknown index gets its own default id, separate from those of stages 0 to 4.
            default: return 131072;
            case 0: return 131074;
            case 1: return 131075;
            case 2: return 131076;
            case 3: return 131077;
            case 4: return 131078;
        }
    }

    public static final int getStageSkillEffect(int index) {
        switch (index) {
            default: return 0;
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 0: return Quest.allComplete() ? 5 : 0;
        }
    }

    public static final int getStageSkillCost(int index) {
        switch (index) {
            default: return 1;
            case 1: return 2;
            case 2: return 3;
            case 3: return 4;
            case 4: return 4;
            // Stage 0 costs 9999 until every quest is complete and 5 after that.
            case 0: return Quest.allComplete() ? 5 : 9999;
        }
    }

    public static final int getStageIntroId(int index) {
        switch (index) {
            // Each stage index maps to itself, and anything else gives 0.
            default: return 0;
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 0: return 0;
        }
    }

    public static final int getStageSkillCommand(int index) {
        switch (index) {
            default: return -1;
            case 1: return 40;
            case 2: return 41;
            case 3: return 42;
            case 4: return 43;
            case 0: return 39;
        }
    }

    public static final int getStageSkillNameId(int index) {
        switch (index) {
            default: return -1;
            case 1: return 58;
            case 2: return 59;
            case 3: return 60;
            case 4: return 61;
            case 0: return 57;
        }
    }

    /**
     * currentStage is read without a range check, and a stream that ends early makes
     * DataInputStream throw EOFException.
     */
    public static final void readState(DataInputStream in) throws IOException {
        for (int i = 0; i < 5; i++)
            stageUnlocked[i] = in.readBoolean();
        currentStage = in.readInt();
    }

    public static final void writeState(DataOutputStream out) throws IOException {
        for (int i = 0; i < 5; i++)
            out.writeBoolean(stageUnlocked[i]);
        out.writeInt(currentStage);
    }

    /**
     * The loop starts at 1, so stage 0 keeps the unlocked flag set in the static block.
     */
    public static final void resetProgress() {
        for (int i = 1; i < 5; i++)
            stageUnlocked[i] = false;
        currentStage = 0;
    }
}
