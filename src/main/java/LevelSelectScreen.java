/*
 * Stage picker that shows the current stage's name, skill description and icon, and lets the
 * player cycle through the five stages and confirm an unlocked one. init is called with phase 0,
 * then 1 to 5, then a higher phase, which spreads loading over several calls. restart prepares a
 * visit, handleKey sets flags, and update reports the outcome: -1 to stay, -2 when a stage was
 * chosen, -3 when leaving. The selected stage is kept in StageProgress, so other code sees the
 * choice.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelSelectScreen {
    private static FrameAnimation banner;
    private static String[] levelNames;
    private static String[] levelDescs;
    private static FrameAnimation[] levelIcons;
    private static FrameAnimation[] lockedIcons;
    private static String titleText;
    private static String levelNameLabel;
    private static String levelDescLabel;
    private static TextStyle font;
    private static TextStyle smallFont;
    private static boolean stageChosen;
    private static boolean leaveRequested;
    private static boolean debugMode = false;

    public static void init(int phase, TextStyle titleFont, TextStyle bodyFont) {
        // Phase 0 must come first because later phases fill the arrays it allocates; phase n loads
        // stage n - 1.
        if (phase == 0) {
            levelNames = new String[5];
            levelDescs = new String[5];
            levelIcons = new FrameAnimation[5];
            lockedIcons = new FrameAnimation[5];
            banner = Resources.getInstance().loadAnimation(327849);
            return;
        }
        if (phase <= 5) {
            int i = phase - 1;
            levelNames[i] = Platform.getText(StageProgress.getStageNameId(i));
            levelDescs[i] = Platform.getText(StageProgress.getStageSkillNameId(i));
            levelIcons[i] = Resources.getInstance().loadAnimation(StageProgress.getStageSpriteId(i));
            lockedIcons[i] = Resources.getInstance().loadAnimation(StageProgress.getStageSpriteAltId(i));
            return;
        }
        titleText = Platform.getText(72);
        levelNameLabel = (new StringBuffer(String.valueOf(Platform.getText(73)))).append(" ").toString();
        levelDescLabel = (new StringBuffer(String.valueOf(Platform.getText(74)))).append(" ").toString();
        font = titleFont;
        smallFont = bodyFont;
    }

    public static void restart() {
        stageChosen = false;
        leaveRequested = false;
        int stage;
        // Steps down to the nearest unlocked stage, for example from 3 to 2 when 3 is locked and 2
        // is not.
        for (stage = StageProgress.getCurrentStage(); !StageProgress.isStageUnlocked(stage); stage--)
            ;
        StageProgress.setCurrentStage(stage);
        refreshMenu();
    }

    private static void refreshMenu() {
        Platform.clearCommands();
        Platform.setSoftKey(5, 0);
        // The confirm soft key and the overlay appear only for an unlocked stage, the same check
        // handleKey makes before accepting a choice.
        if (StageProgress.isStageUnlocked(StageProgress.getCurrentStage())) {
            Platform.setSoftKey(0, 0);
            SpriteOverlay.show(15, Resources.getInstance().loadAnimation(393294));
        } else {
            SpriteOverlay.clear();
        }
    }

    public static int update(int dt) {
        banner.advance(dt);
        // Only the current icon animates; a newly selected icon is rewound to time 0 in handleKey.
        levelIcons[StageProgress.getCurrentStage()].advance(dt);
        // The overlay is cleared before either result is reported, so it does not stay on screen
        // after leaving.
        if (stageChosen) {
            SpriteOverlay.clear();
            return -2;
        }
        if (leaveRequested) {
            SpriteOverlay.clear();
            return -3;
        }
        return -1;
    }

    public static void paint(Graphics g) {
        int cx = Platform.getWidth() >> 1;
        int h = Platform.getHeight();
        int cy = h >> 1;
        int lh = font.lineHeight();
        // The free height is split into six pads: one above the title, two below it, one after the
        // name, one after the description and one left below the icon. Example: height 320, line
        // height 20, icon 100 gives pad 26, title at 26, name at 98, description at 144 and icon
        // at 190.
        int freeSpace = h - (lh * 3 + levelIcons[0].getHeight());
        int pad = freeSpace / 6;
        int y = pad;
        int idx = StageProgress.getCurrentStage();
        font.drawText(g, titleText, cx, y, 17);
        y += lh + pad + pad;
        smallFont.drawText(g, (new StringBuffer(String.valueOf(levelNameLabel))).append(levelNames[idx]).toString(), cx, y, 17);
        y += lh + pad;
        // The description is hidden for stage 0 until every quest is complete.
        if (StageProgress.getCurrentStage() != 0 || Quest.allComplete())
            smallFont.drawText(g, (new StringBuffer(String.valueOf(levelDescLabel))).append(levelDescs[idx]).toString(), cx, y - smallFont.lineHeight() / 2, 17);
        y += lh + pad;
        if (StageProgress.isStageUnlocked(idx))
            levelIcons[idx].paintAt(g, cx, y);
        else
            lockedIcons[idx].paintAt(g, cx, y);
        // The banner is drawn last, centred, over the rest.
        banner.paintAt(g, cx, cy);
    }

    public static void handleKey(int code, int type) {
        int key = Platform.mapKey(code);
        int idx = StageProgress.getCurrentStage();
        // Confirming a locked stage does nothing.
        if ((type == 3 && code == 0) || (type == 0 && key == 53)) {
            if (StageProgress.isStageUnlocked(idx))
                stageChosen = true;
            return;
        }
        if (type == 3 && code == 5) {
            leaveRequested = true;
            return;
        }
        if (type == 0) {
            // Key 52 steps back and key 54 steps forward, wrapping between 0 and 4.
            if (key == 52) {
                int next = StageProgress.getCurrentStage();
                if (--next < 0)
                    next = 4;
                StageProgress.setCurrentStage(next);
                refreshMenu();
                levelIcons[next].seekToTime(0);
                return;
            }
            if (key == 54) {
                int next = StageProgress.getCurrentStage();
                if (++next >= 5)
                    next = 0;
                StageProgress.setCurrentStage(next);
                refreshMenu();
                levelIcons[next].seekToTime(0);
                return;
            }
            // Compares the raw code, not the mapped key, and unlocks the current stage while debug
            // mode is on.
            if (debugMode && type == 0 && code == 49) {
                StageProgress.unlockStage(idx);
                refreshMenu();
                levelIcons[idx].seekToTime(0);
            }
        }
    }

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }
}
