/*
 * Tracks progress toward twenty quest goals and shows the quests on a board scrolled by an easing
 * camera, with a text box for the selected one. load builds its state in phases 0 to 5, each doing
 * one part; restart then activates the menu, snaps the camera and lays out the text, and update
 * and draw rely on all of this. update reports -3 when the menu hands out result 0. Progress and
 * the selected index persist through readState and writeState, while addProgress and pickRandom
 * complete quests and announce them with a bulletin.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Quest
{
    private static final int[] goals = {
		10, 30, 50, 1, 1, 1, 1, 1, 10,
		20, 40, 10, 20, 40, 50, 100, 100,
		200, 60, 1};

    private static final int[] titleIds = {
		103,
		104,
		105,
		106,
		107,
		108,
		109,
		110,
		111,
		112,
		113,
		114,
		115,
		116,
		117,
		118,
		119,
		120,
		121,
		122};

    private static String[] titles;

    private static final int[] descIds = {
		123,
		124,
		125,
		126,
		127,
		128,
		129,
		130,
		131,
		132,
		133,
		134,
		135,
		136,
		137,
		138,
		139,
		140,
		141,
		142};

    private static String[] descs;

    private static final int[] stageIds = {
		327777, 327778, 327776, 393433, 393422, 393430, 393420,
		393426, 393421, 393431, 393424, 393425, 393429, 393423,
		393432, 393428, 393435, 393434, 393427,
		393436};

    private static FrameAnimation[] stages;
    private static FrameAnimation board;
    private static FrameAnimation cursor;
    private static FrameAnimation marker;
    private static int[][] positions;
    private static int baseY;
    private static int topMargin;
    private static Form menu;
    private static TextStyle font;
    private static int[] progress = new int[20];
    private static String header;
    private static int index;
    private static int camX;
    private static int camY;
    private static String[] lines;
    private static int accum;
    private static int offX;
    private static int offY;
    private static int textX;
    private static int textY;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;

    public static final void load(int phase, TextStyle style)
    {
        Resources res = Resources.getInstance();

        switch(phase)
        {
        case 0:
            stages = new FrameAnimation[stageIds.length];

            for(int i = 0, length = stageIds.length; i < length; ++i)
            {
                stages[i] = res.loadAnimation(stageIds[i]);
            }

            break;

        case 1:
            font = style;
            marker = res.loadAnimation(327779);
            cursor = res.loadAnimation(327849);
            break;

        case 2:
            Effects.load(393463);
            board = res.loadAnimation(393417);

            short[] data = board.getSequence();
            int offset = board.getElementOffset();
            // The element data starts with a waypoint count; records are five shorts apart, with x
            // two shorts past the cursor and y right after, e.g. x at offset+2, y at offset+3,
            // next x at offset+7.
            positions = new int[data[offset]][2];

            for(int i = 0, size = data[offset]; i < size; ++i)
            {
                offset += 2;
                positions[i][0] = data[offset++];
                positions[i][1] = data[offset];
                offset += 2;
            }

            break;

        case 3:
            FrameAnimation animation =
                new FrameAnimation(Assets.load(393449, false), false);
            data = animation.getSequence();
            offset = animation.getElementOffset();
            // topMargin is the sixth short of the element data and baseY is the animation's
            // origin; layoutText uses both to place the board and text box vertically.
            offset += 5;
            topMargin = data[offset];
            baseY = animation.getOriginY();

            break;

        case 4:
            menu = new Form();
            menu.configure(0, 5, 3);
            menu.setSoftKey(5, 1);
            menu.setStyle(2);
            menu.setBounds(0, 0, Platform.getWidth(),
                           Platform.getHeight() - Platform.getCommandBarHeight());
            break;

        case 5:
            header = Platform.getText(145);

            break;
        }
    }

    public static final void unload()
    {
        titles = null;
        descs = null;
        stages = null;
        board = null;
        cursor = null;
        marker = null;
        positions = null;
        header = null;
        lines = null;
        Effects.release(true);
    }

    public static final void restart()
    {
        menu.activate();
        camX = positions[index][0];
        camY = positions[index][1];
        layoutText();
    }

    public static final int update(int dt)
    {
        stages[index].advance(dt);
        cursor.advance(dt);
        marker.advance(dt);

        // The camera moves only once at least 33 ms have built up, covering dx * elapsed / 256 of
        // the remaining distance; when that step is within one pixel it moves exactly one pixel so
        // it still arrives, e.g. dx 100 over 40 ms steps 15, while dx 5 over 33 ms gives 0 and
        // steps 1.
        if((accum += dt) >= 33)
        {
            int dtt = accum;
            accum = 0;
            int targetX = positions[index][0];
            int targetY = positions[index][1];
            int dx = targetX - camX;
            int dy = targetY - camY;
            int stepX = (dx * dtt) >> 8;
            int stepY = (dy * dtt) >> 8;

            if(stepX > 1 || stepX < -1)
            {
                camX += stepX;
            }
            else if(dx > 0)
            {
                ++camX;
            }
            else if(dx < 0)
            {
                --camX;
            }

            if(stepY > 1 || stepY < -1)
            {
                camY += stepY;
            }
            else if(dy > 0)
            {
                ++camY;
            }
            else if(dy < 0)
            {
                --camY;
            }
        }

        int[] res;

        // The menu hands out each result once; result 0 ends this screen with -3, and any other
        // result or none keeps it running with -1.
        if((res = menu.update(dt)) != null && res[0] == 0)
        {
            return -3;
        }

	return -1;
    }

    public static final void draw(Graphics g)
    {
        // Shifting by offX - camX places the selected waypoint at offX, the horizontal centre
        // where the cursor is drawn, once the camera has arrived.
        int offx = offX - camX;
        int offy = offY - camY;
        Effects.draw(g, offx, offy);
        board.paintAt(g, offx, offy);

        for(int i = 0; i < 20; ++i)
        {
            // Completed quests show their own stage animation at their waypoint and the rest share
            // the marker; the local name hides the field, hence Quest.marker.
            FrameAnimation marker =
                isComplete(i) ? stages[i] : Quest.marker;
            marker.paintAt(g, offx + positions[i][0],
                offy + positions[i][1]);
        }

        cursor.paintAt(g, Platform.getWidth() >> 1,
                      Platform.getHeight() >> 1);
        NineSliceRenderer.drawNineSlice(g, 393298, boxX, boxY, boxW, boxH);
        int yy = textY;
        int fh = font.lineHeight();

        for(int i = 0; i < lines.length; ++i)
        {
            font.drawText(g, lines[i], textX, yy, 17);
            yy += fh;
        }
    }

    public static final void onKey(int keyCode, int keyType)
    {
        menu.handleInput(keyCode, keyType);

	if(keyType == 0)
	{
		int action = Platform.mapKey(keyCode);

        // Actions 52 and 54 step the selection back and forward with wraparound, e.g. back from 0
        // gives 19 and forward from 19 gives 0, then relayout the text for the new quest.
        if(action == 52)
        {
            if(--index < 0)
            {
                index = stageIds.length - 1;
            }

            layoutText();
        }
        else if(action == 54)
        {
            if(++index >= stageIds.length)
            {
                index = 0;
            }

            layoutText();
        }
	}
    }

    public static final void addProgress(int quest)
    {
        if(!isComplete(quest))
        {
            // Progress stops at the goal, and the toast is shown only on the step that reaches it.
            ++progress[quest];

            if(isComplete(quest))
            {
                Bulletin.show(getTitle(quest));
            }
        }
    }

    public static final boolean allComplete()
    {
        for(int x = 0; x < 20; ++x)
	{
            if(!isComplete(x))
            {
                return false;
            }
	}

        return true;
    }

    /**
     * From a random start the scan moves forward with wraparound past complete quests, e.g.
     * starting at 18 with 18 and 19 complete lands on 0; after 21 checks it stops, so when all are
     * complete the final test fails and nothing changes.
     */
    public static final void pickRandom()
    {
        Random r = new Random();
        int q = r.nextInt(20);
        int c = 0;

        while(c <= 20 && isComplete(q))
        {
            ++c;

            if(++q == 20)
            {
                q = 0;
            }
        }

        if(!isComplete(q))
        {
            progress[q] = goals[q];
            Bulletin.show(getTitle(q));
        }
    }

    private static final String getTitle(int quest)
    {
        // Titles are fetched lazily and cached per quest; unload drops the cache, so the texts are
        // fetched again afterwards.
        if(titles == null)
        {
            titles = new String[titleIds.length];
        }

        if(titles[quest] == null)
        {
            titles[quest] = Platform.getText(titleIds[quest]);
        }

        return titles[quest];
    }

    private static final boolean isComplete(int quest)
    {
        return progress[quest] >= goals[quest];
    }

    public static final void readState(DataInputStream dis)
        throws IOException
    {
        // Reads the same layout writeState writes, twenty ints then the selected index; both
        // methods must keep this order.
        for(int i = 0; i < 20; ++i)
        {
            progress[i] = dis.readInt();
        }

        index = dis.readInt();
    }

    public static final void writeState(DataOutputStream dos)
        throws IOException
    {
        for(int i = 0; i < 20; ++i)
        {
            dos.writeInt(progress[i]);
        }

        dos.writeInt(index);
    }

    public static final void resetProgress()
    {
        for(int i = 0; i < 20; ++i) progress[i] = 0;
    }

    private static final void layoutText()
    {
        int width = Platform.getWidth();
        int cx = width >> 1;
        int height = Platform.getHeight();
        int fh = font.lineHeight();
        boxX = width >> 5;
        boxW = width - boxX - boxX;
        // The text is "n. Title", then for a started but incomplete quest a line from header
        // formatted with progress and goal, then the description; the separators are a literal
        // backslash and n, not newline characters, e.g. quest 3 at 12 of 50 gets the formatted
        // 12/50 line.
        StringBuffer buffer = new StringBuffer(String.valueOf(index + 1)).append(". ").append(getTitle(index)).append(isComplete(index) ? "" : progress[index] == 0 ? "" : new StringBuffer("\\n").append(Platform.format(header, new String[] {
            String.valueOf(progress[index]), String.valueOf(goals[index])
        })).toString()).append("\\n");

        if(descs == null)
        {
            descs = new String[descIds.length];
        }

        if(descs[index] == null)
        {
            descs[index] = Platform.getText(descIds[index]);
        }

        String str = buffer.append(descs[index]).toString();
        lines = Form.wrapText(str, font, boxW);
        int widest = 0;

        for(int i = 0; i < lines.length; ++i)
        {
            int curr;

            // Each line is padded by two line heights; the box shrinks to the widest padded line
            // when that is narrower than the screen less its width/32 margins, e.g. width 176
            // gives a 5-pixel margin and a 166-pixel limit.
            if((curr = font.textWidth(lines[i]) + (fh << 1)) > widest)
            {
                widest = curr;
            }
        }

        if(widest < boxW)
        {
            boxW = widest;
        }

        boxX = width - boxW >> 1;
        boxH = fh * lines.length;
        int bottom = topMargin + boxH;
        int mid = height - bottom;
        // The height left after topMargin and the box is cut in thirds and the box top goes two
        // thirds down from topMargin, e.g. height 208, topMargin 20 and boxH 60 leave 128, pad 42,
        // top 104; the board origin sits pad below baseY.
        int pad = mid / 3;
        bottom = topMargin + pad;
        int top = bottom + pad;
        boxY = top;
        textX = cx;
        textY = top;
        offX = cx;
        offY = baseY + pad;
    }
}
