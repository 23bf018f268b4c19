/*
 * Hands out each of 100 texts at most once. Entry i is two ints in entryTableA: a flag at 2i and a
 * text id at 2i+1. getString returns Platform.getText of that id the first time the entry is
 * eligible, then null for that entry afterwards. An entry is eligible when its id is not -1 and
 * either active is set or its flag is 1. The per-entry shown flags and enabled are saved and
 * restored by writeState and readState, which must read in the order they write; active is not
 * saved.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StringTable
{
	/**
	 * Slots never assigned stay 0, so an entry whose flag slot is unset can only be shown while
	 * active is set.
	 */
	private final static int[] entryTableA = new int[200];
	private final static int[] entryTableB = new int[200];
	/**
	 * isEnabled reports it, disable clears it, and reset, readState and writeState carry it;
	 * getString does not consult it.
	 */
	private static boolean            enabled;
	/**
	 * Public, so callers may set it directly as well as through setActive.
	 */
	public static boolean            active;
	private static boolean[] shown;
	
	/**
	 * Example: entry 49 has flag slot 98 = 1 and id slot 99 = 168, so it shows even when inactive.
	 * Entry 3 has id 150 at slot 7 but flag 0, so it needs active. Entry 23 has flag 1 but id -1
	 * at slot 47, so it never shows.
	 */
	static
	{
		entryTableA[1] = -1;
		entryTableA[3] = -1;
		entryTableA[5] = -1;
		entryTableA[7] = 150;
		entryTableA[9] = -1;
		entryTableA[11] = 151;
		entryTableA[13] = -1;
		entryTableA[15] = -1;
		entryTableA[17] = -1;
		entryTableA[19] = 227;
		entryTableA[21] = -1;
		entryTableA[23] = 225;
		entryTableA[25] = -1;
		entryTableA[27] = -1;
		entryTableA[29] = -1;
		entryTableA[31] = 229;
		entryTableA[33] = -1;
		entryTableA[35] = -1;
		entryTableA[37] = -1;
		entryTableA[39] = -1;
		entryTableA[41] = -1;
		entryTableA[43] = -1;
		entryTableA[45] = -1;
		entryTableA[46] = 1;
		entryTableA[47] = -1;
		entryTableA[49] = 224;
		entryTableA[51] = -1;
		entryTableA[53] = -1;
		entryTableA[55] = 162;
		entryTableA[57] = -1;
		entryTableA[59] = -1;
		entryTableA[61] = 163;
		entryTableA[63] = -1;
		entryTableA[65] = -1;
		entryTableA[67] = 164;
		entryTableA[69] = -1;
		entryTableA[71] = -1;
		entryTableA[73] = -1;
		entryTableA[75] = -1;
		entryTableA[77] = -1;
		entryTableA[79] = -1;
		entryTableA[81] = -1;
		entryTableA[83] = -1;
		entryTableA[85] = 228;
		entryTableA[87] = -1;
		entryTableA[89] = -1;
		entryTableA[91] = -1;
		entryTableA[93] = 166;
		entryTableA[95] = -1;
		entryTableA[97] = -1;
		entryTableA[98] = 1;
		entryTableA[99] = 168;
		entryTableA[101] = -1;
		entryTableA[102] = 1;
		entryTableA[103] = 174;
		entryTableA[105] = 175;
		entryTableA[107] = -1;
		entryTableA[109] = -1;
		entryTableA[111] = -1;
		entryTableA[113] = -1;
		entryTableA[115] = -1;
		entryTableA[117] = 223;
		entryTableA[119] = 178;
		entryTableA[121] = -1;
		entryTableA[123] = 176;
		entryTableA[125] = -1;
		entryTableA[127] = 226;
		entryTableA[129] = -1;
		entryTableA[131] = -1;
		entryTableA[133] = -1;
		entryTableA[135] = -1;
		entryTableA[137] = -1;
		entryTableA[139] = -1;
		entryTableA[141] = -1;
		entryTableA[143] = -1;
		entryTableA[145] = -1;
		entryTableA[146] = 1;
		entryTableA[147] = 180;
		entryTableA[149] = -1;
		entryTableA[150] = 1;
		entryTableA[151] = 186;
		entryTableA[153] = -1;
		entryTableA[155] = 187;
		entryTableA[157] = -1;
		entryTableA[159] = -1;
		entryTableA[161] = -1;
		entryTableA[163] = -1;
		entryTableA[165] = -1;
		entryTableA[167] = -1;
		entryTableA[169] = -1;
		entryTableA[171] = -1;
		entryTableA[173] = -1;
		entryTableA[175] = 188;
		entryTableA[177] = -1;
		entryTableA[179] = -1;
		entryTableA[181] = -1;
		entryTableA[183] = -1;
		entryTableA[185] = 190;
		entryTableA[187] = -1;
		entryTableA[189] = -1;
		entryTableA[191] = -1;
		entryTableA[192] = 1;
		entryTableA[193] = 192;
		entryTableA[195] = -1;
		entryTableA[197] = -1;
		entryTableA[198] = 1;
		entryTableA[199] = 146;
		
		entryTableB[1] = -1;
		entryTableB[3] = -1;
		entryTableB[5] = -1;
		entryTableB[7] = 150;
		entryTableB[9] = -1;
		entryTableB[11] = 151;
		entryTableB[13] = -1;
		entryTableB[15] = -1;
		entryTableB[17] = -1;
		entryTableB[19] = -1;
		entryTableB[21] = -1;
		entryTableB[23] = 225;
		entryTableB[25] = -1;
		entryTableB[27] = -1;
		entryTableB[29] = -1;
		entryTableB[31] = 229;
		entryTableB[33] = -1;
		entryTableB[35] = -1;
		entryTableB[37] = -1;
		entryTableB[39] = -1;
		entryTableB[41] = -1;
		entryTableB[43] = -1;
		entryTableB[45] = -1;
		entryTableB[46] = 1;
		entryTableB[47] = -1;
		entryTableB[49] = 224;
		entryTableB[51] = -1;
		entryTableB[53] = -1;
		entryTableB[55] = 162;
		entryTableB[57] = -1;
		entryTableB[59] = -1;
		entryTableB[61] = 163;
		entryTableB[63] = -1;
		entryTableB[65] = -1;
		entryTableB[67] = 164;
		entryTableB[69] = -1;
		entryTableB[71] = -1;
		entryTableB[73] = -1;
		entryTableB[75] = -1;
		entryTableB[77] = -1;
		entryTableB[79] = -1;
		entryTableB[81] = -1;
		entryTableB[83] = -1;
		entryTableB[85] = 228;
		entryTableB[87] = -1;
		entryTableB[89] = -1;
		entryTableB[91] = -1;
		entryTableB[93] = 166;
		entryTableB[95] = -1;
		entryTableB[97] = -1;
		entryTableB[98] = 1;
		entryTableB[99] = 168;
		entryTableB[101] = -1;
		entryTableB[102] = 1;
		entryTableB[103] = 174;
		entryTableB[105] = 175;
		entryTableB[107] = -1;
		entryTableB[109] = -1;
		entryTableB[111] = -1;
		entryTableB[113] = -1;
		entryTableB[115] = -1;
		entryTableB[117] = 223;
		entryTableB[119] = 178;
		entryTableB[121] = -1;
		entryTableB[123] = 176;
		entryTableB[125] = -1;
		entryTableB[127] = 226;
		entryTableB[129] = -1;
		entryTableB[131] = -1;
		entryTableB[133] = -1;
		entryTableB[135] = -1;
		entryTableB[137] = -1;
		entryTableB[139] = -1;
		entryTableB[141] = -1;
		entryTableB[143] = -1;
		entryTableB[145] = -1;
		entryTableB[146] = 1;
		entryTableB[147] = 180;
		entryTableB[149] = -1;
		entryTableB[150] = 1;
		entryTableB[151] = 186;
		entryTableB[153] = -1;
		entryTableB[155] = 187;
		entryTableB[157] = -1;
		entryTableB[159] = -1;
		entryTableB[161] = -1;
		entryTableB[163] = -1;
		entryTableB[165] = -1;
		entryTableB[167] = -1;
		entryTableB[169] = -1;
		entryTableB[171] = -1;
		entryTableB[173] = -1;
		entryTableB[175] = 188;
		entryTableB[177] = -1;
		entryTableB[179] = -1;
		entryTableB[181] = -1;
		entryTableB[183] = -1;
		entryTableB[185] = 190;
		entryTableB[187] = -1;
		entryTableB[189] = -1;
		entryTableB[191] = -1;
		entryTableB[192] = 1;
		entryTableB[193] = 192;
		entryTableB[195] = -1;
		entryTableB[197] = -1;
		entryTableB[198] = 1;
		entryTableB[199] = 146;
	}
	
	/**
	 * Runs after the table block, because static initializers run in source order. shown gets one
	 * flag per pair, 100 in all.
	 */
	static
	{
		enabled  = true;
		shown = new boolean[entryTableA.length >> 1];
	}
	
	public final static boolean isEnabled()
	{
		return enabled;
	}
	
	public final static void disable()
	{
		enabled = false;
	}
	
	public final static boolean getActive()
	{
		return active;
	}
	
	public final static void setActive( boolean isActive )
	{
		active = isActive;
	}
	
	/**
	 * stringIndex must lie in 0..99, since the doubled index then reaches slots 198 and 199 at
	 * most; a larger index throws.
	 */
	public final static String getString( int stringIndex )
	{
		int availableBit = entryTableA[stringIndex << 1];
		int stringId     = entryTableA[(stringIndex << 1) + 1];
		
		String output = null;
		
		// 0xffffffff is the int -1, the marker for no text. shown is set only when text is
		// returned, so an entry refused while inactive can still appear later once active is set.
		if( !shown[stringIndex] && stringId != 0xffffffff&& (active || availableBit == 1) )
		{
			output = Platform.getText( stringId );
			
			shown[stringIndex] = true;
		}
		
		return output;
	}

	public final static void readState( DataInputStream dis ) throws IOException
	{
		enabled = dis.readBoolean();
		
		// Reads exactly shown.length booleans after the enabled flag, matching writeState.
		for( int i = 0; i < shown.length; i++ )
		{
			shown[i] = dis.readBoolean();
		}
	}
	
	public final static void writeState( DataOutputStream dos ) throws IOException
	{
		dos.writeBoolean( enabled );
		
		for( int i = 0; i < shown.length; i++ )
		{
			dos.writeBoolean( shown[i] );
		}
	}
	
	/**
	 * active is left as it is.
	 */
	public final static void reset()
	{
		enabled = true;
		
		for( int i = 0; i < shown.length; i++ )
		{
			shown[i] = false;
		}
	}
}
