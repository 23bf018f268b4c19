/*
 * Models one object placed in a level. configure gives it a type, a position and a hit box.
 * setState picks the animation for each state and copies it from Resources into the object's own
 * FrameAnimation. update runs per-type state changes timed by Level.getTick, advance steps the
 * animation, and draw paints it at the screen point Level derives from x, y and z. State 7 is
 * inert: advance, update and draw all return at once. Types 70 to 74 choose frames from a table by
 * state and heading.
 */
import javax.microedition.lcdui.Graphics;

public final class GameObject
{
    /**
     * Selects the hit box, animations, flag bits and update and draw behaviour in nearly every
     * method; configure sets it.
     */
    public int type;
    public int x;
    public int y;
    public int z;
    /**
     * Angle in 1024 units per turn; only the low 10 bits matter. frameFor reads it to pick a
     * direction, and draw reads it to pick the type-52 frame in state 23.
     */
    public int heading;
    /**
     * 0 means pending and becomes 1 on the next update; 7 makes the object inert.
     */
    public int state;
    /**
     * Level tick of the last setState call with a non-zero state; elapsed measures from here.
     */
    int stateStartTime;
    /**
     * Read only by setScale, which does nothing while this is 0.
     */
    public int scale;
    /**
     * setScale rescales this together with offsetY and offsetZ.
     */
    public int offsetX;
    public int offsetY;
    public int offsetZ;
    /**
     * Hit-box corner relative to x and y; with hitWidth and hitHeight it gives the rectangle that
     * overlaps tests.
     */
    private int hitLeft;
    private int hitTop;
    public int hitWidth;
    private int hitHeight;
    /**
     * draw passes this to Level.drawNumber for types 102 and 24.
     */
    public int frameIndex;
    public GameObject target;
    /**
     * setState copies a loaded animation into this instance, and advance and draw work only on it.
     */
    private FrameAnimation sprite = new FrameAnimation();
    private Level level;
    /**
     * configure sets bit value 2 for types 1, 2, 3, 6 and 42. setState sets bit value 1 for
     * several types, and type 45 clears it again in state 8.
     */
    public int flags;

    /**
     * Same array as frameTable; the static block assigns both.
     */
    private static final int[][][] FRAME_TABLE;

    /** Frame IDs for character types, indexed by character row, state column and direction. */
    private static int[][][] frameTable;
    static
    {
          int[][][] altTable = {
    	{{393354, 393354, 393331, 393331, 393355, 393326},
    	{393341, 393341, 393313, 393313, 393316, 393314},
    	{393350, 393350, 393368, 393368, 393349, 393318},
    	{393299}, {393304}},
    	{{393352, 393352, 393325, 393325, 393357, 393372},
    	{393348, 393348, 393315, 393315, 393330, 393351},
    	{393347, 393347, 393370, 393370, 393367, 393373},
    	{393300}, {393305}},
    	{{393320, 393320, 393317, 393317, 393310, 393327},
    	{393333, 393333, 393356, 393356, 393323, 393358},
    	{393309, 393309, 393364, 393364, 393328, 393329},
    	{393301}, {393306}},
    	{{393380, 393380, 393340, 393340, 393324, 393343},
    	{393375, 393375, 393374, 393374, 393381, 393344},
    	{393379, 393379, 393377, 393377, 393311, 393378},
    	{393302}, {393307}},
    	{{393388, 393388, 393394, 393394, 393385, 393391},
    	{393384, 393384, 393387, 393387, 393386, 393383},
    	{393398, 393398, 393396, 393396, 393382, 393390},
    	{393303}, {393308}}};
          // Rows are types 70 to 74. Columns 0 to 2 hold six direction entries each, and columns 3
          // and 4 hold a single entry, which is why frameFor forces direction 0 for states 9 and
          // 10.
          frameTable = FRAME_TABLE = new int[][][] {
               {{393366, 393354, 393331, 393361, 393355, 393326},
                {393336, 393341, 393313, 393353, 393316, 393314},
                {393360, 393350, 393368, 393359, 393349, 393318},
                {393299}, {393304}},
               {{393337, 393352, 393325, 393334, 393357, 393372},
                {393335, 393348, 393315, 393322, 393330, 393351},
                {393321, 393347, 393370, 393371, 393367, 393373},
                {393300}, {393305}},
               {{393346, 393320, 393317, 393363, 393310, 393327},
                {393342, 393333, 393356, 393369, 393323, 393358},
                {393362, 393309, 393364, 393332, 393328, 393329},
                {393301}, {393306}},
               {{393319, 393380, 393340, 393365, 393324, 393343},
                {393345, 393375, 393374, 393312, 393381, 393344},
                {393376, 393379, 393377, 393338, 393311, 393378},
               {393302}, {393307}},
               {{393395, 393388, 393394, 393397, 393385, 393391},
                {393389, 393384, 393387, 393339, 393386, 393383},
                {393393, 393398, 393396, 393392, 393382, 393390},
                {393303}, {393308}}};
    }
    /** Clears the object's references. */
    public final void release()
    {
          // elapsed, and setState with a non-zero state, dereference level, and advance
          // dereferences sprite unless the state is 7, so they throw NullPointerException after
          // this; draw checks for a null sprite.
          this.target = null;
          this.sprite = null;
          this.level = null;
    }

    /** Axis-aligned bounding-box intersection test against another object. */
    public final boolean overlaps(GameObject other)
    {
          int otherLeft = other.x + other.hitLeft;
          int otherRight = otherLeft + other.hitWidth;
          int otherTop = other.y + other.hitTop;
          int otherBottom = otherTop + other.hitHeight;
          int myLeft = this.x + this.hitLeft;
          int myRight = myLeft + this.hitWidth;
          int myTop = this.y + this.hitTop;
          int myBottom = myTop + this.hitHeight;
          // Strict comparisons mean boxes that only share an edge do not overlap: 1024-wide boxes
          // at x 0 and x 1024 give otherLeft 512 and myRight 512, and 512 < 512 fails.
          return otherRight > myLeft
               && otherLeft < myRight
               && otherBottom > myTop
               && otherTop < myBottom;
    }

    /** Ticks elapsed since this object last changed state. */
    public final int elapsed()
    {
          // setState records the tick from the same source, so the result restarts near 0 after
          // every change to a non-zero state.
          return this.level.getTick() - this.stateStartTime;
    }

    public GameObject(Level level)
    {
          this.level = level;
          // The object stays inert until configure or setState moves it out of state 7.
          this.state = 7;
    }

    /** Full constructor: initialises level, position, and type. */
    public GameObject(Level level, int x, int y, int z, int flags, int type)
    {
          // level is assigned first because configure's setState call reads the tick from it for
          // types 101, 103, 104 and 105.
          this.level = level;
          this.configure(x, y, z, type);
    }

    /**
     * Sets the object's world position, type, and hit-box dimensions,
     * then sets its initial state.
     */
    public final void configure(int x, int y, int z, int type)
    {
          this.type = type;
          this.x = x;
          this.y = y;
          this.z = z;

          // Flags are cleared on every reconfigure, so bits from the previous type do not carry
          // over.
          this.flags = 0;

          // With state 0, setState returns early, so no animation loads and stateStartTime stays
          // untouched until update promotes the object to state 1.
          int initialState = 0;

          // Most boxes are centred on the position, e.g. -512 to +512 for size 1024. Types 43, 44,
          // 54, 55, 56 and 57 are offset instead. Types 49, 101, 103, 104 and 105 assign no hit
          // fields and keep whatever box the object had before.
          switch (this.type)
          {
          case 1:
          case 2:
          case 3:
          case 6:
          case 42:
               this.hitHeight = 1024;
               this.hitWidth = 1024;
               this.hitLeft = -512;
               this.hitTop = -512;
               // Bit value 2 is given only to these five types, and only here.
               this.flags |= 2;
               break;
          case 43:
          case 57:
               this.hitHeight = 1548;
               this.hitWidth = 2248;
               this.hitLeft = -1224;
               this.hitTop = -474;
               break;
          case 44:
          case 56:
               this.hitHeight = 2598;
               this.hitWidth = 1898;
               this.hitLeft = -1024;
               this.hitTop = -1024;
               break;
          case 45:
          case 53:
               this.hitHeight = 2048;
               this.hitWidth = 2048;
               this.hitLeft = -1024;
               this.hitTop = -1024;
               break;
          case 46:
               this.hitHeight = 1024;
               this.hitWidth = 1024;
               this.hitLeft = -512;
               this.hitTop = -512;
               break;
          case 48:
          case 58:
               this.hitHeight = 1024;
               this.hitWidth = 1024;
               this.hitLeft = -512;
               this.hitTop = -512;
               break;
          case 49:
               break;
          case 50:
               this.hitHeight = 1024;
               this.hitWidth = 1024;
               this.hitLeft = -512;
               this.hitTop = -512;
               break;
          case 51:
               this.hitHeight = 1024;
               this.hitWidth = 1024;
               this.hitLeft = -512;
               this.hitTop = -512;
               break;
          case 52:
          case 100:
               this.hitHeight = 512;
               this.hitWidth = 512;
               this.hitLeft = -256;
               this.hitTop = -256;
               break;
          case 54:
               this.hitHeight = 512;
               this.hitWidth = 2048;
               this.hitLeft = -512;
               this.hitTop = 512;
               break;
          case 55:
               this.hitHeight = 2048;
               this.hitWidth = 512;
               this.hitLeft = -512;
               this.hitTop = -512;
               break;
          case 101:
          case 103:
          case 104:
          case 105:
               // These types start in state 4, so update makes them inert once the animation
               // setState loads for them finishes.
               initialState = 4;
               break;
          default:
               this.hitHeight = 1024;
               this.hitWidth = 1024;
               this.hitLeft = -512;
               this.hitTop = -512;
          }

          this.setState(initialState);
    }

    /**
     * Looks up the animation resource for the given state of a
     * character type (70-74).
     *
     * The heading is offset by 0x80, masked to 10 bits, then bucketed
     * into 6 direction steps. State and direction are combined to
     * index into <code>frameTable</code>.
     *
     * @return a packed res ID, or -1 if no animation is defined.
     */
    private int frameFor(int state)
    {
          int row = 0;
          int idx = this.heading;
          switch (this.type)
          {
          case 70:
               row = 0;
               break;
          case 71:
               row = 1;
               break;
          case 72:
               row = 2;
               break;
          case 73:
               row = 3;
               break;
          case 74:
               row = 4;
               break;
          default:
               return -1;
          }

          int dir = 0;

          // Subtracting 128 rotates the heading by an eighth of a turn before masking to 0..1023,
          // and the multiply and shift convert to degrees. Heading 512 gives idx 384 and h = 384 *
          // 360 >> 10 = 135, so dir 3.
          idx = idx - 128 & 1023;
          int h = (idx * 360 >> 10);

          // Five 45-degree buckets plus one 90-degree bucket for 225 to 314; 315 and above wrap
          // back to direction 0.
          if (h < 45) dir = 0;
          else if (h < 90) dir = 1;
          else if (h < 135) dir = 2;
          else if (h < 180) dir = 3;
          else if (h < 225) dir = 4;
          else if (h < 315) dir = 5;
          else dir = 0;

          int col = 3;

          // States other than 1, 5, 6, 9 and 10 have no character animation and return -1.
          switch (state)
          {
          case 1:
               col = 0;
               break;
          case 5:
               col = 1;
               break;
          case 6:
               col = 2;
               break;
          // Columns 3 and 4 hold one entry each, so dir is reset to 0 to stay in bounds.
          case 9:
               col = 3;
               dir = 0;
               break;
          case 10:
               col = 4;
               dir = 0;
               break;
          default:
               return -1;
          }

          return frameTable[row][col][dir];
    }

    /**
     * Returns the full list of packed animation res IDs for a given
     * object type, regardless of state or direction.
     */
    public static int[] framesForType(int type)
    {
          // Types with a single ID fill this one-element array; an unlisted type gets it back
          // still holding -1.
          int[] defaultFrame = new int[] {-1};
          switch (type)
          {
          case 1:
               return new int[] {327822, 327827, 393250};
          case 2:
               return new int[] {393237, 393257};
          case 3:
               return new int[] {393234, 393245};
          case 43:
               defaultFrame[0] = 393238;
               break;
          case 44:
               defaultFrame[0] = 393227;
               break;
          case 45:
               return new int[] {393231, 393223};
          case 6:
               return new int[] {393226, 327825};
          case 46:
               defaultFrame[0] = 327818;
               break;
          case 42:
               return new int[] {327819, 327820};
          case 7:
               defaultFrame[0] = 393270;
               break;
          case 8:
               defaultFrame[0] = 393283;
               break;
          case 9:
               defaultFrame[0] = 393290;
               break;
          case 10:
               defaultFrame[0] = 393266;
               break;
          case 11:
               defaultFrame[0] = 393271;
               break;
          case 12:
               defaultFrame[0] = 393272;
               break;
          case 13:
               defaultFrame[0] = 393275;
               break;
          case 14:
               defaultFrame[0] = 393280;
               break;
          case 15:
               defaultFrame[0] = 393287;
               break;
          case 16:
               defaultFrame[0] = 393288;
               break;
          case 17:
               defaultFrame[0] = 393261;
               break;
          case 18:
               defaultFrame[0] = 393259;
               break;
          case 19:
               defaultFrame[0] = 393263;
               break;
          case 20:
               defaultFrame[0] = 393262;
               break;
          case 21:
               defaultFrame[0] = 393267;
               break;
          case 22:
               defaultFrame[0] = 393291;
               break;
          case 23:
               defaultFrame[0] = 393289;
               break;
          case 24:
               return new int[] {393276, 393269};
          case 27:
               defaultFrame[0] = 393270;
               break;
          case 26:
               defaultFrame[0] = 393278;
               break;
          case 28:
               defaultFrame[0] = 393277;
               break;
          case 57:
               defaultFrame[0] = 393236;
               break;
          case 70:
          case 71:
          case 72:
          case 73:
          case 74:
               // All five types get the same list: the six entries of column 0 in every frameTable
               // row.
               return new int[] {393366, 393354, 393331, 393361, 393355, 393326,
                            393337, 393352, 393325, 393334, 393357, 393372,
                            393346, 393320, 393317, 393363, 393310, 393327,
                            393319, 393380, 393340, 393365, 393324, 393343,
                            393395, 393388, 393394, 393397, 393385, 393391};
          case 48:
               return new int[] {393222, 393410};
          case 101:
               defaultFrame[0] = 393264;
               break;
          case 54:
               return new int[] {393233, 393246};
          case 55:
               return new int[] {393240, 393248};
          case 53:
               return new int[] {393249, 393235};
          case 49:
               defaultFrame[0] = 327824;
               break;
          case 102:
               defaultFrame[0] = 393437;
               break;
          case 50:
               defaultFrame[0] = 327823;
               break;
          case 51:
               return new int[] {393219, 393229};
          case 52:
               return new int[] {327829, 327830, 393243, 393252, 393247,
                            393239, 393228, 327828};
          case 103:
               defaultFrame[0] = 393408;
               break;
          case 56:
               defaultFrame[0] = 393256;
               break;
          case 104:
               defaultFrame[0] = 393406;
               break;
          case 105:
               defaultFrame[0] = 393402;
          }
          return defaultFrame;
    }

    /**
     * Performs a state transition: resolves the appropriate animation
     * frame for the new state, resets the animation sprite, records
     * the tick time, and sets per-type flags.
     */
    final void setState(int newState)
    {
          // Passed to sprite.reset. It is cleared for states such as 4, 5, 8, 9, 10 and 21, whose
          // end update detects through isFinished.
          boolean saveLastFrame = true;
          int animResID = -1;

          // State 0 only records the state, with no tick, flag or animation change; configure uses
          // this to park a new object until update.
          if (newState == 0)
          {
               this.state = 0;
               return;
          }

          // Recorded before the switch, so states with no matching animation still restart
          // elapsed.
          this.stateStartTime = this.level.getTick();

          switch (this.type)
          {
          case 1:
               // Flag bit value 1 is set on every non-zero state of this type, whichever animation
               // is chosen.
               this.flags |= 1;
               switch (newState)
               {
               case 1:
                    animResID = 327822;
                    break;
               case 2:
               case 3:
                    animResID = 327827;
                    saveLastFrame = false;
                    break;
               case 20:
                    animResID = 393250;
               }
               break;
          case 2:
               switch (newState)
               {
               case 1:
                    animResID = 393237;
                    break;
               case 8:
                    animResID = 393257;
                    saveLastFrame = false;
               }
               break;
          case 3:
               this.flags |= 1;
               switch (newState)
               {
               case 1:
                    animResID = 393234;
                    break;
               case 8:
                    animResID = 393245;
                    saveLastFrame = false;
               }
               break;
          case 6:
               switch (newState)
               {
               case 1:
                    animResID = 327825;
                    break;
               case 4:
                    animResID = 393226;
                    saveLastFrame = false;
               }
               break;
          case 7:
               // Types 7 to 28 each use one animation in every state, with saveLastFrame left
               // true.
               animResID = 393270;
               break;
          case 8:
               animResID = 393283;
               break;
          case 9:
               animResID = 393290;
               break;
          case 10:
               animResID = 393266;
               break;
          case 11:
               animResID = 393271;
               break;
          case 12:
               animResID = 393272;
               break;
          case 13:
               animResID = 393275;
               break;
          case 14:
               animResID = 393280;
               break;
          case 15:
               animResID = 393287;
               break;
          case 16:
               animResID = 393288;
               break;
          case 17:
               animResID = 393261;
               break;
          case 18:
               animResID = 393259;
               break;
          case 19:
               animResID = 393263;
               break;
          case 20:
               animResID = 393262;
               break;
          case 21:
               animResID = 393267;
               break;
          case 22:
               animResID = 393291;
               break;
          case 23:
               animResID = 393289;
               break;
          case 24:
               animResID = 393276;
               break;
          case 27:
               animResID = 393270;
               break;
          case 26:
               animResID = 393278;
               break;
          case 28:
               animResID = 393277;
               break;
          case 57:
               animResID = 393236;
               this.flags |= 1;
               break;
          case 70:
          case 71:
          case 72:
          case 73:
          case 74:
          {
               switch (newState)
               {
               case 1:
                    animResID = this.frameFor(newState);
                    break;
               case 5:
                    // Loads the state-6 animation ahead of time; update enters state 6 once this
                    // state-5 animation finishes.
                    Resources.getInstance().loadAnimation(this.frameFor(6));
                    animResID = this.frameFor(newState);
                    saveLastFrame = false;
                    break;
               case 6:
                    animResID = this.frameFor(newState);
                    saveLastFrame = false;
                    break;
               case 9:
                    animResID = this.frameFor(newState);
                    saveLastFrame = false;
                    break;
               case 10:
                    animResID = this.frameFor(newState);
                    saveLastFrame = false;
                    break;
               case 11:
                    // State 11 keeps the current sprite unchanged and skips the load and reset
                    // below; update does nothing further for it.
                    this.state = newState;
                    return;
               }
               break;
          }
          case 101:
               animResID = 393264;
               saveLastFrame = false;
               break;
          case 103:
               animResID = 393408;
               saveLastFrame = false;
               break;
          case 104:
               animResID = 393406;
               saveLastFrame = false;
               break;
          case 105:
               animResID = 393402;
               saveLastFrame = false;
               break;
          case 45:
               switch (newState)
               {
               case 1:
                    this.flags |= 1;
                    animResID = 393231;
                    break;
               case 8:
                    // Type 45 clears bit value 1 in state 8 and sets it again in state 1.
                    this.flags &= ~1;
                    animResID = 393223;
                    saveLastFrame = false;
               }
               break;
          case 53:
               // Types 53, 54, 55 and 51 set bit value 1 on every non-zero state, before the state
               // is even checked.
               this.flags |= 1;
               switch (newState)
               {
               case 1:
                    animResID = 393249;
                    break;
               case 8:
                    animResID = 393235;
                    saveLastFrame = false;
               }
               break;
          case 49:
               this.flags |= 1;
               animResID = 327824;
               break;
          case 46:
               animResID = 327818;
               break;
          case 43:
               animResID = 393238;
               this.flags |= 1;
               break;
          case 44:
               animResID = 393227;
               this.flags |= 1;
               break;
          case 50:
               animResID = 327823;
               break;
          case 48:
               // Any state other than 4, including 1, uses the second animation.
               switch (newState)
               {
               case 4:
                    animResID = 393222;
                    saveLastFrame = false;
                    break;
               default:
                    animResID = 393410;
               }
               break;
          case 52:
               // Every state other than 4 and 20 to 24, including 1, falls to the default
               // animation.
               switch (newState)
               {
               case 4:
                    animResID = 327830;
                    saveLastFrame = false;
                    break;
               case 20:
                    animResID = 393243;
                    break;
               case 21:
                    animResID = 393252;
                    saveLastFrame = false;
                    break;
               case 22:
                    animResID = 393247;
                    break;
               case 23:
                    animResID = 393239;
                    break;
               case 24:
                    animResID = 393228;
                    break;
               default:
                    animResID = 327829;
               }
               break;
          case 54:
               this.flags |= 1;
               switch (newState)
               {
               case 1:
                    animResID = 393233;
                    break;
               case 8:
                    animResID = 393246;
                    saveLastFrame = false;
               }
               break;
          case 55:
               this.flags |= 1;
               switch (newState)
               {
               case 1:
                    animResID = 393240;
                    break;
               case 8:
                    animResID = 393248;
                    saveLastFrame = false;
               }
               break;
          case 56:
               animResID = 393256;
               this.flags |= 1;
               break;
          case 51:
               this.flags |= 1;
               switch (newState)
               {
               case 1:
                    animResID = 393219;
                    break;
               case 8:
                    animResID = 393229;
                    saveLastFrame = false;
               }
               break;
          case 42:
               switch (newState)
               {
               case 4:
                    // Only state 4 clears saveLastFrame; every state gets the animation below.
                    saveLastFrame = false;
                    break;
               default:
                    break;
               }
               // Type 42 shares the animation of type 57
               animResID = 393236;
               this.flags |= 1;
          }

          // When nothing matched, the sprite keeps its previous content and only the state
          // changes.
          if (animResID != -1)
          {
               Resources rm = Resources.getInstance();
               // copyStateTo fills this object's own sprite from the animation Resources returns;
               // the sprite is then reset and rewound to frame 0.
               rm.loadAnimation(animResID).copyStateTo(this.sprite);
               this.sprite.reset(saveLastFrame);
               this.sprite.setFrameIndex(0);
          }

          this.state = newState;
    }

    /** Advances the object's animation by step ticks. */
    final void advance(int step)
    {
          if (this.state == 7)
          {
               return;
          }

          // An unloaded sprite is skipped, so a type with no animation for its state can be
          // advanced without effect.
          if (this.sprite.isLoaded())
          {
               this.sprite.advance(step);
          }
    }

    /** Advances the object's state machine. */
    final void update()
    {
          if (this.state == 7)
          {
               return;
          }

          // State 20 lasts a little over 5000 ticks and then returns to 1.
          if (this.state == 20 && this.elapsed() > 5000)
          {
               this.setState(1);
          }

          // Promotes the state 0 that configure leaves; for most types this is where the first
          // animation loads and stateStartTime is set.
          if (this.state == 0)
          {
               this.setState(1);
          }

          // State 4 ends by making the object inert; the return keeps the type switch from running
          // on state 7.
          if (this.state == 4 && this.sprite.isFinished())
          {
               this.setState(7);
               return;
          }

          // State 21 returns to 1 once its animation ends, for any type.
          if (this.state == 21 && this.sprite.isFinished())
          {
               this.setState(1);
               return;
          }

          switch (this.type)
          {
          case 2:
          case 3:
          case 45:
          case 53:
               // For these types a finished state-8 animation returns the object to 1; the
               // fall-through into default only returns.
               switch (this.state)
               {
               case 8:
                    if (this.sprite.isFinished())
                    {
                         this.setState(1);
                         return;
                    }
               default:
                    return;
               }
          case 102:
               // Type 102 lives 2000 ticks. Until then, z, which draw passes as the height
               // argument of toScreenY, grows by 170 each update.
               if (this.elapsed() > 2000)
               {
                    this.setState(7);
                    return;
               }

               this.z += 170;
               return;
          case 70:
          case 71:
          case 72:
          case 73:
          case 74:
          {
               switch (this.state)
               {
               case 1:
                    {
                    // Reloads the walk animation for the current heading on every update without
                    // calling reset, so heading changes show without a state change.
                    int newFrame = this.frameFor(this.state);
                    Resources rm = Resources.getInstance();
                    rm.loadAnimation(newFrame).copyStateTo(this.sprite);
                    return;
                    }
               case 5:
                    // State 5 runs to its end and then chains into 6, whose animation setState
                    // already loaded; state 6 has no exit here.
                    if (this.sprite.isFinished())
                    {
                         this.setState(6);
                    }
                    return;
               case 6:
                    return;
               case 9:
               // Both end in state 11, where the character then stays.
               case 10:
                    if (this.sprite.isFinished())
                    {
                         this.setState(11);
                         return;
                    }
               }

               return;
          }
          case 48:
               return;
          // Type 52 and any unlisted type have no per-type update step.
          case 52:
               default:
               break;
          }
    }

    /** Renders the current animation frame at the object's screen position. */
    final void draw(Graphics g)
    {
          if (this.state == 7)
          {
               return;
          }

          // Type 102 draws its number at its own screen point, which rises as update grows z.
          // Drawing then goes on to the sprite if one is loaded.
          if (this.type == 102)
          {
               int screenX = Level.toScreenX(this.x, this.y);
               int screenY = Level.toScreenY(this.x, this.y, this.z);
               this.level.drawNumber(g, 393437, this.frameIndex, screenX, screenY);
          }

          if (this.sprite != null && this.sprite.isLoaded())
          {
               if (this.type == 52)
               {
                    if (this.state == 23)
                    {
                         // Pick the frame matching the current heading
                         int turn = this.heading & 1023;
                         // Heading maps linearly onto the frames: with 8 frames, heading 256 gives
                         // 256 * 8 >> 10 = frame 2.
                         int frame = turn * this.sprite.getFrameCount() >> 10;
                         this.sprite.setFrameIndex(frame);
                    }
               }

               // Screen point including z; for type 52 it is compared with the ground point below.
               int n = Level.toScreenX(this.x, this.y);
               int n2 = Level.toScreenY(this.x, this.y, this.z);

               if (this.type == 52)
               {
                    // The ground point uses terrain height rather than this.z, so the
                    // shadow-like frame 327828 is drawn on the ground under the object.
                    int groundHeight = Level.heightAt(this.x, this.y);
                    int groundX = Level.toScreenX(this.x, this.y);
                    int groundY = Level.toScreenY(this.x, this.y, groundHeight);
                    if (this.state == 1)
                    {
                         // The point tested lies a third of Level.unitH above the ground point.
                         if (this.level.isClear(groundX, groundY - Level.unitH / 3, this.x, this.y))
                         {
                              Resources rm = Resources.getInstance();
                              rm.loadAnimation(327828).paintAt(g, groundX, groundY);
                         }

                         // If the object's own raised point is not clear, the object is not drawn,
                         // even when its ground frame was.
                         if (!this.level.isClear(n, n2 - Level.unitH / 3, this.x, this.y))
                         {
                              return;
                         }
                    }
                    else if (!this.level.isClear(n, n2 - Level.unitH / 3, this.x, this.y))
                    {
                         return;
                    }
               }

               this.sprite.paintAt(g, n, n2);

               if (this.type == 24)
               {
                    // For type 24, the two shorts two and three positions past the element offset
                    // are read as an x and y offset. A number is drawn there using frameIndex.
                    int offset = this.sprite.getElementOffset();
                    short[] frame = this.sprite.getSequence();
                    offset++;
                    offset++;
                    short nx = frame[offset];
                    offset++;
                    short ny = frame[offset];
                    this.level.drawNumber(g, 393269, this.frameIndex, n + nx, n2 + ny);
               }
          }
    }

    /** Converts this object's world X to screen X. */
    public final int screenX()
    {
          return Level.toScreenX(this.x, this.y);
    }

    /** Converts this object's world Y to screen Y, adjusted for height. */
    public final int screenY()
    {
          // Unlike screenX, this includes z, passed as the height argument of Level.toScreenY.
          return Level.toScreenY(this.x, this.y, this.z);
    }

    /** Returns a per-type offset value. */
    public final int stepOffset()
    {
          int n = 0;
          // Types 42 and 48 are listed but return the same 0 as any unlisted type; only 6 and 46
          // give non-zero values.
          switch (this.type)
          {
          case 42:
               n = 0;
               break;
          case 6:
               n = 50;
               break;
          case 46:
               n = 5;
               break;
          case 48:
               n = 0;
          }
          return n;
    }

    /**
     * Adjusts offsetX, offsetY, and offsetZ proportionally when the
     * scale factor changes.
     */
    public final void setScale(int n)
    {
          // With a current scale of 0 nothing changes, not even scale, so scale has to be set
          // directly before this rescales anything.
          if (this.scale != 0)
          {
               // ratio is new scale over old in 16.16 fixed point: going from 100 to 200 gives
               // 131072, and offsetX 30 becomes 30 * 131072 >> 16 = 60. With that ratio, offsets
               // above 16384 overflow int.
               int ratio = (n << 16) / this.scale;
               this.scale = n;
               this.offsetX = this.offsetX * ratio >> 16;
               this.offsetY = this.offsetY * ratio >> 16;
               this.offsetZ = this.offsetZ * ratio >> 16;
               this.scale = n;
          }
    }
}
