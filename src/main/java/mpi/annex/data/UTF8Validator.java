package mpi.annex.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * UTF8 validation class.
 * 
 * Checks whether the bytes of a buffer or a file form valid UTF8 multi byte
 * sequences.
 * 
 */
public class UTF8Validator {
	
	public static boolean OUTPUT = false;
			
	public static int[] BITSEQS = {
		Integer.parseInt("00000000",2),
		Integer.parseInt("11000000",2),
		Integer.parseInt("11100000",2),
		Integer.parseInt("11110000",2),
		Integer.parseInt("11111000",2),
		Integer.parseInt("11111100",2)
	};
	
	public static int[] BITMASKS = {
		Integer.parseInt("10000000",2),
		Integer.parseInt("11100000",2),
		Integer.parseInt("11110000",2),
		Integer.parseInt("11111000",2),
		Integer.parseInt("11111100",2),
		Integer.parseInt("11111110",2)
	};
	

	public static int CONTSEQ = Integer.parseInt("10000000",2);
	public static int CONTMASK = Integer.parseInt("11000000",2);
	
	/**
	 * 
	 * @param buffer
	 * @param length only the first length bytes will be processed from this byte array
	 * @param ignoreInit ignore leading continuation bytes until the first single byte char
	 * @return the number of continuation bytes found, or -1 if the buffer is not valid UTF8
	 */
	public static int validateUTF8(byte[] buffer, int length, boolean ignoreInit) {
		int count = 0;
		int remaining = 0;
		int value;
		if (OUTPUT) System.out.println("[[validateUTF8]] ");
		for (int i=0;  i < length; i++) {
			value = unsignedByteToInt(buffer[i]);
			if (remaining == 0 && value >= 128) {		
				for (int k=1; k <= 5; k++) {
					if ((value & BITMASKS[k]) == BITSEQS[k]) {
						if (OUTPUT) System.out.print(value+"["+"MULTI"+k+"] ");
						remaining = k;
						ignoreInit = false;
						break;
					}
				}
				if (remaining == 0) {
					// init error	
					if (ignoreInit && (value & CONTMASK) == CONTSEQ) {
						if (OUTPUT) System.out.print(value+"["+"IGNORE-CONT"+"] ");
					} else {
						if (OUTPUT) System.out.println(value+"["+"INIT-ERROR"+"]");
						remaining = 0;
						count = -1;
					}
				}
			} else {
				if (remaining > 0) {
					if ((value & CONTMASK) == CONTSEQ) {
						if (OUTPUT) System.out.print(value+"["+"CONT"+"] ");
						remaining--;
						if (count > -1) {
							count++;
						}
					} else {
						// cont error
						if (OUTPUT) System.out.println(value+"["+"CONT-ERROR"+"] ");
						remaining = 0;
						count = -1;
					}
				} else {
					// the first chunk is always a valid char
					ignoreInit = false;
					if (OUTPUT) System.out.print((char)value);
				}
			}		
		}
		if (OUTPUT) System.out.println("[SUCCESS] result="+count);
		
		return count;
	}
		
	public static int unsignedByteToInt(byte b) {
	    return (int) b & 0xFF;
	}
	
	public static boolean validateFile(String filePath) {
		boolean isValid = true;
		try {
			FileInputStream fin = new FileInputStream(filePath);
			int bufSize = 1000;
			byte[] endianBuffer = new byte[bufSize];
			int cnt = 0;
				
			while (fin.available() > 0) {
				int read = fin.read(endianBuffer);
				cnt = validateUTF8(endianBuffer, read, true);
				if (cnt < 0) {
					isValid = false;
				}			
			}
			fin.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			isValid = false;
		}
		return isValid;
	}
	
	public static void main(String[] args) {
		try {
			FlexEncReader r = new FlexEncReader(new File("C:\\cygwin\\home\\user\\examples\\Aas.txt"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
