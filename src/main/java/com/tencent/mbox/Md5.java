/*
 * Computes the MD5 digest of a byte array and returns it as 32 uppercase hex characters. md5Hex
 * builds a fresh instance and feeds the input through update, which buffers bytes and hands each
 * full 64-byte block to processBlock. It then appends padding and the original bit length so the
 * final block is flushed. processBlock runs four rounds of 16 steps on the chaining state, and
 * longsToBytes writes the state little-endian into the digest. Words are held in longs, but only
 * their low 32 bits matter: the int casts in the round helpers and the 0xFF masks in longsToBytes
 * drop any higher bits left by carries or sign extension.
 */
package com.tencent.mbox;

public final class Md5
{
	/**
	 * Four chaining words, updated after each block.
	 */
	private long[] state;
	/**
	 * Message length in bits; index 0 is the low word and index 1 takes the high part.
	 */
	private long[] bitCount;
	/**
	 * Holds the bytes of a partial block between update calls.
	 */
	private byte[] buffer;
	private byte[] digest;
	/**
	 * Rotation amounts, one row per round; each row is cycled through for every group of four
	 * steps.
	 */
	private static int[][] shiftTable = {
		{7, 12, 17, 22},
		{5, 9, 14, 20},
		{4, 11, 16, 23},
		{6, 10, 15, 21}
	};
	
	private static byte[] PADDING;
	
	static
	{
		// A single 1 bit followed by zeros; md5Hex takes only as many bytes as the padding needs.
		PADDING = new byte[64];
		PADDING[0] = (byte)0x80;
	}
	
	public Md5()
	{
		state = new long[4];
		bitCount = new long[2];
		buffer = new byte[64];
		digest = new byte[16];
		reset();
	}
	
	private void reset()
	{
		bitCount[0] = 0L;
		bitCount[1] = 0L;
		// The standard MD5 initial chaining values. The bit count is zeroed above so the instance
		// starts a new message.
		state[0] = 1732584193L;
		state[1] = 4023233417L;
		state[2] = 2562383102L;
		state[3] = 0x10325476L;
	}
	
	private long roundF( long a, long b, long c, long d, long x, long s, long t )
	{
		// Adds the mixing function, the message word and the constant to a, rotates left by s
		// within 32 bits, then adds b. roundG, roundH and roundI follow the same shape with their
		// own mixing functions.
		return ((int)(a = a + ((b & c | ~b & d) + x + t)) << (int)s | (int)a >>> (int)(32L - s)) + b;
	}
	
	private long roundG( long a, long b, long c, long d, long x, long s, long t )
	{
		return ((int)(a = a + ((b & d | c & ~d) + x + t)) << (int)s | (int)a >>> (int)(32L - s)) + b;
	}
	
	private long roundH( long a, long b, long c, long d, long x, long s, long t )
	{
		return ((int)(a = a + ((b ^ c ^ d) + x + t)) << (int)s | (int)a >>> (int)(32L - s)) + b;
	}
	
	private long roundI( long a, long b, long c, long d, long x, long s, long t )
	{
		return ((int)(a = a + ((c ^ (b | ~d)) + x + t)) << (int)s | (int)a >>> (int)(32L - s)) + b;
	}
	
	private void update( byte[] input, int length )
	{
		byte[] block = new byte[64];
		// Bytes already buffered, taken from the bit count before it is advanced.
		int byteCount = (int)(this.bitCount[0] >>> 3) & 0x3F;
		if( (this.bitCount[0] += (long)(length << 3)) < (long)(length << 3) )
		{
			this.bitCount[1]++;
		}
		// length >>> 29 is the part of length times 8 that lies above 32 bits.
		this.bitCount[1] += (long)(length >>> 29);
		int bufferOffset = 64 - byteCount;
		int index = 0;
		// Example: with 10 bytes buffered and length 100, bufferOffset is 54, so 54 bytes complete
		// the buffer and it is processed. Since 54+63 is not below 100, no whole block follows,
		// and the last 46 bytes are copied to the start of the buffer.
		if( length >= bufferOffset )
		{
			copyBytes( this.buffer, input, byteCount, 0, bufferOffset );
			this.processBlock( this.buffer );
			for( index = bufferOffset; index + 63 < length; index += 64 )
			{
				copyBytes( block, input, 0, index, 64 );
				this.processBlock( block );
			}
			byteCount = 0;
		}
		
		copyBytes( this.buffer, input, byteCount, index, length - index );
	}
	
	private static void copyBytes( byte[] dest, byte[] src, int destPos, int srcPos, int length )
	{
		for( int i = 0; i < length; i++ )
		{
			dest[destPos + i] = src[srcPos + i];
		}
	}
	
	private void processBlock( byte[] block )
	{
		long a = this.state[0];
		long b = this.state[1];
		long c = this.state[2];
		long d = this.state[3];
		long[] x = new long[16];
		byte[] buf = block;
		long[] arr = x;
		int bufIndex = 0;
		int length = 0;
		while( length < 64 )
		{
			// Assembles four bytes little-endian into one word. unsignedByte keeps byte values in
			// 0..255 so sign bits do not spill into the higher bytes.
			arr[bufIndex] = unsignedByte(buf[length]) | unsignedByte(buf[length + 1]) << 8 | unsignedByte(buf[length + 2]) << 16 | unsignedByte(buf[length + 3]) << 24;
			bufIndex++;
			length += 4;
		}
		
		long[] chunk = x;
		// Round 1
		a = this.roundF(a, b, c, d, chunk[0], shiftTable[0][0], 0xd76aa478L);
		d = this.roundF(d, a, b, c, chunk[1], shiftTable[0][1], 0xe8c7b756L);
		c = this.roundF(c, d, a, b, chunk[2], shiftTable[0][2], 0x242070dbL);
		b = this.roundF(b, c, d, a, chunk[3], shiftTable[0][3], 0xc1bdceeeL);
		a = this.roundF(a, b, c, d, chunk[4], shiftTable[0][0], 0xf57c0fafL);
		d = this.roundF(d, a, b, c, chunk[5], shiftTable[0][1], 0x4787c62aL);
		c = this.roundF(c, d, a, b, chunk[6], shiftTable[0][2], 0xa8304613L);
		b = this.roundF(b, c, d, a, chunk[7], shiftTable[0][3], 0xfd469501L);
		a = this.roundF(a, b, c, d, chunk[8], shiftTable[0][0], 0x698098d8L);
		d = this.roundF(d, a, b, c, chunk[9], shiftTable[0][1], 0x8b44f7afL);
		c = this.roundF(c, d, a, b, chunk[10], shiftTable[0][2], 0xffff5bb1L);
		b = this.roundF(b, c, d, a, chunk[11], shiftTable[0][3], 0x895cd7beL);
		a = this.roundF(a, b, c, d, chunk[12], shiftTable[0][0], 0x6b901122L);
		d = this.roundF(d, a, b, c, chunk[13], shiftTable[0][1], 0xfd987193L);
		c = this.roundF(c, d, a, b, chunk[14], shiftTable[0][2], 0xa679438eL);
		b = this.roundF(b, c, d, a, chunk[15], shiftTable[0][3], 0x49b40821L);
		// Round 2
		a = this.roundG(a, b, c, d, chunk[1], shiftTable[1][0], 0xf61e2562L);
		d = this.roundG(d, a, b, c, chunk[6], shiftTable[1][1], 0xc040b340L);
		c = this.roundG(c, d, a, b, chunk[11], shiftTable[1][2], 0x265e5a51L);
		b = this.roundG(b, c, d, a, chunk[0], shiftTable[1][3], 0xe9b6c7aaL);
		a = this.roundG(a, b, c, d, chunk[5], shiftTable[1][0], 0xd62f105dL);
		d = this.roundG(d, a, b, c, chunk[10], shiftTable[1][1], 0x02441453L);
		c = this.roundG(c, d, a, b, chunk[15], shiftTable[1][2], 0xd8a1e681L);
		b = this.roundG(b, c, d, a, chunk[4], shiftTable[1][3], 0xe7d3fbc8L);
		a = this.roundG(a, b, c, d, chunk[9], shiftTable[1][0], 0x21e1cde6L);
		d = this.roundG(d, a, b, c, chunk[14], shiftTable[1][1], 0xc33707d6L);
		c = this.roundG(c, d, a, b, chunk[3], shiftTable[1][2], 0xf4d50d87L);
		b = this.roundG(b, c, d, a, chunk[8], shiftTable[1][3], 0x455a14edL);
		a = this.roundG(a, b, c, d, chunk[13], shiftTable[1][0], 0xa9e3e905L);
		d = this.roundG(d, a, b, c, chunk[2], shiftTable[1][1], 0xfcefa3f8L);
		c = this.roundG(c, d, a, b, chunk[7], shiftTable[1][2], 0x676f02d9L);
		b = this.roundG(b, c, d, a, chunk[12], shiftTable[1][3], 0x8d2a4c8aL);
		// Round 3
		a = this.roundH(a, b, c, d, chunk[5], shiftTable[2][0], 0xfffa3942L);
		d = this.roundH(d, a, b, c, chunk[8], shiftTable[2][1], 0x8771f681L);
		c = this.roundH(c, d, a, b, chunk[11], shiftTable[2][2], 0x6d9d6122L);
		b = this.roundH(b, c, d, a, chunk[14], shiftTable[2][3], 0xfde5380cL);
		a = this.roundH(a, b, c, d, chunk[1], shiftTable[2][0], 0xa4beea44L);
		d = this.roundH(d, a, b, c, chunk[4], shiftTable[2][1], 0x4bdecfa9L);
		c = this.roundH(c, d, a, b, chunk[7], shiftTable[2][2], 0xf6bb4b60L);
		b = this.roundH(b, c, d, a, chunk[10], shiftTable[2][3], 0xbebfbc70L);
		a = this.roundH(a, b, c, d, chunk[13], shiftTable[2][0], 0x289b7ec6L);
		d = this.roundH(d, a, b, c, chunk[0], shiftTable[2][1], 0xeaa127faL);
		c = this.roundH(c, d, a, b, chunk[3], shiftTable[2][2], 0xd4ef3085L);
		b = this.roundH(b, c, d, a, chunk[6], shiftTable[2][3], 0x04881d05L);
		a = this.roundH(a, b, c, d, chunk[9], shiftTable[2][0], 0xd9d4d039L);
		d = this.roundH(d, a, b, c, chunk[12], shiftTable[2][1], 0xe6db99e5L);
		c = this.roundH(c, d, a, b, chunk[15], shiftTable[2][2], 0x1fa27cf8L);
		b = this.roundH(b, c, d, a, chunk[2], shiftTable[2][3], 0xc4ac5665L);
		// Round 4
		a = this.roundI(a, b, c, d, chunk[0], shiftTable[3][0], 0xf4292244L);
		d = this.roundI(d, a, b, c, chunk[7], shiftTable[3][1], 0x432aff97L);
		c = this.roundI(c, d, a, b, chunk[14], shiftTable[3][2], 0xab9423a7L);
		b = this.roundI(b, c, d, a, chunk[5], shiftTable[3][3], 0xfc93a039L);
		a = this.roundI(a, b, c, d, chunk[12], shiftTable[3][0], 0x655b59c3L);
		d = this.roundI(d, a, b, c, chunk[3], shiftTable[3][1], 0x8f0ccc92L);
		c = this.roundI(c, d, a, b, chunk[10], shiftTable[3][2], 0xffeff47dL);
		b = this.roundI(b, c, d, a, chunk[1], shiftTable[3][3], 0x85845dd1L);
		a = this.roundI(a, b, c, d, chunk[8], shiftTable[3][0], 0x6fa87e4fL);
		d = this.roundI(d, a, b, c, chunk[15], shiftTable[3][1], 0xfe2ce6e0L);
		c = this.roundI(c, d, a, b, chunk[6], shiftTable[3][2], 0xa3014314L);
		b = this.roundI(b, c, d, a, chunk[13], shiftTable[3][3], 0x4e0811a1L);
		a = this.roundI(a, b, c, d, chunk[4], shiftTable[3][0], 0xf7537e82L);
		d = this.roundI(d, a, b, c, chunk[11], shiftTable[3][1], 0xbd3af235L);
		c = this.roundI(c, d, a, b, chunk[2], shiftTable[3][2], 0x2ad7d2bbL);
		b = this.roundI(b, c, d, a, chunk[9], shiftTable[3][3], 0xeb86d391L);
		// The block's result is added to the chaining state only after all 64 steps.
		this.state[0] += a;
		this.state[1] += b;
		this.state[2] += c;
		this.state[3] += d;
	}
	
	private static void longsToBytes( byte[] output, long[] input, int length )
	{
		int index = 0;
		// length counts output bytes, so 16 writes four words and 8 writes two.
		for( int i = 0; i < length; i += 4 )
		{
			output[i] = (byte)(input[index] & 0xFF);
			output[i + 1] = (byte)(input[index] >>> 8 & 0xFF);
			output[i + 2] = (byte)(input[index] >>> 16 & 0xFF);
			output[i + 3] = (byte)(input[index] >>> 24 & 0xFF);
			index++;
		}
	}
	
	private static long unsignedByte( byte b )
	{
		// (byte)0x80 arrives here as -128 and comes back as 128.
		if( b < 0 )
		{
			return b & 0xFF;
		}
		return b;
	}
	
	/**
	 * Calculates MD5 hash of binary input and returns it as a hex string
	 */
	public static String md5Hex( byte[] input )
	{
		byte[] data = input;
		Md5 instance = new Md5();
		Object obj = null;
		Md5 md5 = instance;
		instance.reset();
		md5.update( data, data.length );
		Md5 sessionInstance = md5;
		byte[] bitCountBytes = new byte[8];
		// The length is captured before padding so the trailer records the input size only.
		longsToBytes( bitCountBytes, sessionInstance.bitCount, 8 );
		int byteCount = (int)(sessionInstance.bitCount[0] >>> 3) & 0x3F;
		int paddingAmount;
		// Padding brings the buffered count to 56 modulo 64, leaving room for the 8 length bytes.
		// Input of 3 bytes takes 53 bytes of padding and fills one block; input of 60 bytes takes
		// 60 and fills two.
		if( byteCount < 56 )
		{
			paddingAmount = 56 - byteCount;
		}
		else
		{
			paddingAmount = 120 - byteCount;
		}
		sessionInstance.update( PADDING, paddingAmount );
		sessionInstance.update( bitCountBytes, 8 );
		// After the last update the buffer is empty, since padding plus length end on a block
		// boundary, so the state holds the final digest.
		longsToBytes( sessionInstance.digest, sessionInstance.state, 16 );
		byte[] digestBytes = md5.digest;
		obj = null;
		StringBuffer hexBuffer = new StringBuffer(16);
		for( int i = 0; i < 16; i++ )
		{
			// The byte is sign-extended before the shift, and the mask keeps only the high nibble.
			int value = (digestBytes[i] >>> 4 & 0xF);
			int hexDigit2 = (digestBytes[i] & 0xF);
			char[] hexChars = {
				'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
			};
			char[] charArray = new char[2];
			charArray[0] = hexChars[value];
			charArray[1] = hexChars[hexDigit2];
			String hexStr = new String(charArray);
			obj = null;
			hexBuffer.append(hexStr);
		}
		return hexBuffer.toString();
	}
}
