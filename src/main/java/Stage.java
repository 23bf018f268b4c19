/*
 * Steps through six chunk animations, each with a caption, as a small state machine. State 0 plays
 * an opening Menu, state 1 shows the current chunk with its wrapped caption and waits for confirm
 * or cancel, state 2 plays a 700 ms sparkle before moving to the next chunk, and state 3 plays a
 * closing Menu after which update returns -2. Load phases 0 to 2 must run before restart, and
 * restart before update or draw. Only the enabled flag is persisted; restart clears it and enable
 * sets it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Stage
{
    private static final int[] chunkIds = {
        393273, 393268, 393279, 393274, 393281,
        393265};
    private static FrameAnimation[] chunks;
    private static FrameAnimation arrow;
    private static FrameAnimation sparkle;
    private static int y;
    private static int spriteHeight;
    private static final int[] descIds = {
        197, 198, 199, 200, 201, 202
    };
    private static String[] items;
    private static int state;
    private static int elapsed;
    private static int index;
    private static boolean confirmed;
    private static boolean cancelled;
    private static TextStyle style;
    private static String[] lines;
    private static int textX;
    private static int textY;
    private static int hudX;
    private static int hudY;
    private static int hudW;
    private static int hudH;
    private static int spriteX;
    private static int spriteY;
    private static boolean enabled = true;

    public static final void load(int phase, TextStyle style)
    {
        Stage.style = style;

        switch(phase)
        {
        case 0:
            Resources res = Resources.getInstance();
            chunks = new FrameAnimation[chunkIds.length];

            for(int i = 0; i < chunkIds.length; ++i)
                chunks[i] = res.loadAnimation(chunkIds[i]);

            arrow = res.loadAnimation(393282);
            sparkle = res.loadAnimation(393413);
            // Frame 0 is selected first so y and spriteHeight come from that frame's element data,
            // at offsets 3 and 5.
            arrow.setFrameIndex(0);
            short[] data = arrow.getSequence();
            int offset = arrow.getElementOffset();
            offset += 3;
            y = data[offset];
            offset += 2;
            spriteHeight = data[offset];
            break;

        case 1:
            items = new String[descIds.length];

	    for(int i = 0; i < descIds.length; ++i)
	        items[i] = Platform.getText(descIds[i]);

	    break;

        case 2:
            Effects.load(393463);
            break;
        }
    }

    public static final void unload()
    {
        chunks = null;
        arrow = null;
        sparkle = null;
        items = null;
        Effects.release(true);
    }

    public static final void restart()
    {
        elapsed = 0;
        index = 0;
        confirmed = false;
        cancelled = false;
        setState(0);
        enabled = false;
    }

    /**
     * Every transition clears both input flags, the elapsed time and the platform commands, so
     * input seen in one state never carries into the next.
     */
    private static final void setState(int state)
    {
        confirmed = false;
        cancelled = false;
        elapsed = 0;
        Stage.state = state;
        Platform.clearCommands();

        switch(state)
        {
        case 0:
            Menu.start(0, 0x44c, null);
            layoutHud();
            break;

        case 1:
            // The soft keys carry commands 12 and 14, which onKey treats as confirm and cancel.
            Platform.setSoftKey(12, 0);
            Platform.setSoftKey(14, 4);
            layoutHud();
            break;

        case 2:
            sparkle.seekToTime(0);
            break;

        case 3:
            Menu.start(1, 0x44c, null);
            break;
        }
    }

    public static final int update(int dt)
    {
        elapsed += dt;
        arrow.advance(dt);

        switch(state)
        {
        case 0:
            if(Menu.update(dt) == 2)
            {
                setState(1);
            }
            break;

        case 1:
            if(confirmed)
            {
                // Confirming on the last chunk, index 5, skips the sparkle and goes straight to
                // the closing menu; cancelling does so from any chunk.
                if(index < chunkIds.length - 1)
                {
                    setState(2);
                }
                else
                {
                    setState(3);
                    break;
                }
            }
            else if(cancelled)
            {
                setState(3);
            }
            break;

        case 2:
            sparkle.advance(dt);

            // elapsed was zeroed by setState(2), so the sparkle runs 700 ms; state 1 then lays the
            // caption out again, e.g. a confirmed index 0 becomes index 1 after 700 ms.
            if(elapsed >= 700)
            {
                ++index;
                setState(1);
            }
            break;

        case 3:
            if(Menu.update(dt) == 2)
            {
                // -2 comes only after the closing menu reports 2; every other update returns -1.
                return -2;
            }
            break;
        }

        return -1;
    }

    public static final void draw(Graphics g)
    {
        Effects.draw(g, 0, 0);

        // During the sparkle the chunk and caption box are hidden, and only sparkle and arrow are
        // drawn at the sprite position.
        switch(state)
        {
        case 0:
        case 3:
            chunks[index].paintAt(g, spriteX, spriteY);
            arrow.paintAt(g, spriteX, spriteY);
            drawHud(g);
            Menu.paint(g);
            break;

        case 1:
            chunks[index].paintAt(g, spriteX, spriteY);
            arrow.paintAt(g, spriteX, spriteY);
            drawHud(g);
            break;

        case 2:
            sparkle.paintAt(g, spriteX, spriteY);
            arrow.paintAt(g, spriteX, spriteY);
            break;
        }
    }

    private static final void drawHud(Graphics g)
    {
        NineSliceRenderer.drawNineSlice(g, 393414, hudX, hudY, hudW, hudH);

        for(int i = 0; i < lines.length; ++i)
            style.drawText(g, lines[i], textX, textY + i * style.lineHeight(), 17);
    }

    private static final void layoutHud()
    {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int cx = width >> 1;
        int marginX = width >> 6;
        hudX = marginX;
        hudW = width - marginX - marginX;
        // The caption wraps to the screen width less two width/64 margins and is drawn centred,
        // since anchor 17 is HCENTER|TOP.
        lines = Form.wrapText(items[index], style, hudW);
        hudH = lines.length * style.lineHeight();
        int visible = hudH + spriteHeight;
        int mid = height - visible;
        // The height left after caption and sprite is cut in thirds: the box starts pad down and
        // spriteY sits pad below the box bottom, less y, e.g. height 208, hudH 40, spriteHeight
        // 100 leave 68, pad 22, box at 22, spriteY 84 minus y.
        int pad = mid / 3;
        textX = cx;
        spriteX = cx;
        textY = pad;
        hudY = pad;
        int bottom = pad + (hudH + pad);
        spriteY = bottom - y;
    }

    public static final void onKey(int keyCode, int keyType)
    {
        // Only state 1 takes input; command 12 or a type-0 press mapping to action 53 confirms,
        // and command 14 cancels.
        if(state == 1)
        {
            if(keyType != 3 || keyCode != 12)
            {
                if(keyType == 0)
                {
                    int action = Platform.mapKey(keyCode);

                    if(action == 53)
                        confirmed = true;
                } else if(keyType == 3 && keyCode == 14)
                    cancelled = true;
            } else
                confirmed = true;
        }
    }

    public static final boolean isEnabled()
    {
        return enabled;
    }

    public static final void readState(DataInputStream dis)
        throws IOException
    {
        enabled = dis.readBoolean();
    }

    public static final void writeState(DataOutputStream dos)
        throws IOException
    {
        dos.writeBoolean(enabled);
    }

    public static final void enable()
    {
        enabled = true;
    }
}
