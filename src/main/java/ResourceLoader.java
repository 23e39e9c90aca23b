/*
 * Loads images, byte blobs and localized strings from resource files and caches them in static
 * arrays. init reads a 56-int offset table from "r0", then loads 15 images and 40 blobs. Each
 * resource is named by a handle: the low 15 bits are its table index, bits 16 and up pick the
 * packed file "r<k>", and the top bit marks a standalone resource whose file is named by its
 * index. Packed entries are read first and in table order, so one open stream (resourceStream at
 * position streamEnd) can skip forward instead of reopening. Strings come from an "l<language>"
 * file that has its own offset table and cache.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
	/**
	 * Entries 0 to 14 are images and 15 to 54 are blobs. A non-negative value is a byte position
	 * in a packed file, and a negative one is minus the size of a standalone resource. Entries
	 * from 55 on are packed-file end positions used by getSize.
	 */
	private static int[] offsets;
	/**
	 * Byte position of resourceStream in its file, or -2 when that position is unknown and the
	 * stream must not be reused.
	 */
	private static int streamEnd = -2;
	private static DataInputStream resourceStream;
	private static String resourceName;
	private static Image[] images;
	private static byte[][] blobs;
	private static int[] stringOffsets;
	private static String[] strings;
	private static int languageId = 0;
	/**
	 * Index of the string that starts at stringStream's current position, or -2 when that is
	 * unknown.
	 */
	private static int stringIndex = -2;
	private static DataInputStream stringStream;
	private static ResourceLoader instance;
	
	private ResourceLoader()
	{
	}
	
	public static final void init()
	{
		if (instance == null)
		{
			instance = new ResourceLoader();
		}
		
		try
		{
			resourceName = "r0";
			InputStream i = instance.getClass().getResourceAsStream(resourceName);
			resourceStream = new DataInputStream(i);
			offsets = new int[55 + 1];
			
			for (int n = 0; n < offsets.length; n++)
			{
				offsets[n] = resourceStream.readInt();
			}
			
			// The 56 four-byte header ints have been read, so the stream now sits at byte 224.
			streamEnd = offsets.length * 4;
			int g = 0;
			images = new Image[15];
			
			for (int n = 0; n < images.length; n++)
			{
				if (offsets[n] >= 0)
				{
					// An offset of 0 starts the next packed file, so g advances; for example, the
					// first later entry at offset 0 is read from r1.
					if (offsets[n] == 0)
					{
						g++;
					}
					
					images[n] = loadImage(n | g << 16);
				}
			}
			
			blobs = new byte[40][];
			
			for (int n = 15; n < blobs.length + 15; n++)
			{
				if (offsets[n] >= 0)
				{
					if (offsets[n] == 0)
					{
						g++;
					}
					
					blobs[n - 15] = loadBytes(n | g << 16);
				}
			}
			
			// Standalone resources load after every packed one so their reads do not break the
			// forward-only reuse of the packed stream.
			for (int n = 0; n < images.length; n++)
			{
				if (offsets[n] < 0)
				{
					images[n] = loadImage(n | Integer.MIN_VALUE);
				}
			}
			
			for (int n = 15; n < blobs.length + 15; n++)
			{
				if (offsets[n] < 0)
				{
					blobs[n - 15] = loadBytes(n | Integer.MIN_VALUE);
				}
			}
			
			stringIndex = -2;
			strings = new String[134];
			stringOffsets = new int[134];
			setLanguage(SaveStore.getSlot(2));
		}
		catch (Exception e)
		{
		}
	}
	
	public static final byte[] loadBytes(int n)
	{
		byte[] b = null;
		
		if (n != -1)
		{
			if ((n & 32767) >= 15)
			{
				b = blobs[(n & 32767) - 15];
			}
			
			if (b == null)
			{
				try
				{
					int idx = (n & Integer.MAX_VALUE) >> 16;
					DataInputStream s;
					
					// The open stream is reused only if it is on the same file, the handle is
					// packed, and the target is at or after the current position. Otherwise the
					// file is reopened, because a stream can only skip forward.
					if (streamEnd != -2 && offsets[n & 32767] >= streamEnd && resourceName.equals("r" + idx) && (n & Integer.MIN_VALUE) == 0)
					{
						resourceStream.skipBytes(offsets[n & 32767] - streamEnd);
						s = resourceStream;
					}
					else
					{
						if (resourceStream != null)
						{
							resourceStream.close();
							resourceStream = null;
						}
						
						resourceName = "r" + idx;
						s = openStream(n);
					}
					
					b = new byte[getSize(n)];
					s.readFully(b);
					
					if ((n & Integer.MIN_VALUE) == 0)
					{
						// Records where the stream now stands, so the next packed read can skip
						// from here.
						streamEnd = offsets[n & 32767] + b.length;
						resourceStream = s;
					}
					else
					{
						streamEnd = -2;
						s.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		
		return b;
	}
	
	public static final DataInputStream openStream(int n)
	{
		DataInputStream s = null;
		
		if (n != -1)
		{
			try
			{
				if ((n & 32767) >= 15)
				{
					int i = (n & 32767) - 15;
					
					if (blobs[i] != null)
					{
						s = new DataInputStream(new ByteArrayInputStream(blobs[i]));
					}
				}
				
				if (s == null)
				{
					String rsc;
					
					if ((n & Integer.MIN_VALUE) != 0)
					{
						rsc = "" + (n & 32767);
					}
					else
					{
						rsc = "r" + ((n & Integer.MAX_VALUE) >> 16);
					}
					
					InputStream i = instance.getClass().getResourceAsStream(rsc);
					s = new DataInputStream(i);
					
					if ((n & Integer.MIN_VALUE) == 0)
					{
						s.skipBytes(offsets[n & 32767]);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		// A caller may now hold a fresh stream, so the cached position is dropped and the next
		// loadBytes reopens the file.
		streamEnd = -2;
		return s;
	}
	
	public static final Image loadImage(int n)
	{
		Image i = null;
		
		if (n != -1)
		{
			i = images[n & 32767];
			
			if (i == null)
			{
				byte[] b = loadBytes(n);
				
				try
				{
					i = Image.createImage(b, 0, b.length);
				}
				catch (Exception e)
				{
				}
			}
		}
		
		return i;
	}
	
	public static final int getSize(int n)
	{
		int size = 0;
		
		if (n != -1)
		{
			int idx = n & 32767;
			
			if ((n & Integer.MIN_VALUE) == 0)
			{
				int nIdx;
				
				// Finds the next packed entry and passes over standalone (negative) ones. For
				// example, offsets 1000, -500 and 1800 give the first entry a size of 800.
				for (nIdx = idx + 1; offsets[nIdx] < 0; nIdx++)
				{
				}
				
				// A next offset that is not larger lies in another file, where offsets restart at
				// 0, so that file's end position from offsets[55 + file] bounds the size instead.
				if (nIdx < 55 && offsets[nIdx] > offsets[idx])
				{
					size = offsets[nIdx] - offsets[idx];
				}
				else
				{
					size = offsets[55 + ((n & Integer.MAX_VALUE) >> 16)] - offsets[idx];
				}
			}
			else
			{
				size = -offsets[idx];
			}
		}
		
		return size;
	}
	
	public static final void release()
	{
		try
		{
			if (resourceStream != null)
			{
				streamEnd = -2;
				resourceStream.close();
				resourceStream = null;
			}
			
			if (stringStream != null)
			{
				stringIndex = -2;
				stringStream.close();
				stringStream = null;
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public static final void setLanguage(int n)
	{
		try
		{
			InputStream stream;
			
			// If the language file is missing, the current language and strings stay in place.
			if ((stream = instance.getClass().getResourceAsStream("l" + n)) == null)
			{
				return;
			}
			
			if (stringStream != null)
			{
				stringStream.close();
			}
			
			stringStream = new DataInputStream(stream);
			// A 7-byte header and one UTF string come before the table and are not kept.
			stringStream.skipBytes(7);
			stringStream.readUTF();
			
			for (int i = 0; i < stringOffsets.length; i++)
			{
				stringOffsets[i] = stringStream.readInt();
			}
			
			for (int i = 0; i < strings.length; i++)
			{
				strings[i] = stringStream.readUTF();
			}
			
			stringIndex = -2;
			languageId = n;
		}
		catch (Exception e)
		{
		}
	}
	
	private static String replaceFirst(String s, String before, String after)
	{
		int n;
		
		if ((n = s.indexOf(before)) >= 0)
		{
			s = s.substring(0, n) + after + s.substring(n + before.length());
		}
		
		return s;
	}
	
	public static final synchronized String getString(int n)
	{
		return getFormattedString(n, null);
	}
	
	public static final synchronized String getFormattedString(int n, String[] args)
	{
		String str = null;
		
		if (n != -1)
		{
			try
			{
				str = strings[n];
				
				if (str == null)
				{
					// Offsets are absolute in the file, so a later string is reached by skipping
					// the gap from the current string. An earlier string forces a reopen.
					if (stringIndex != -2 && n >= stringIndex)
					{
						stringStream.skipBytes(stringOffsets[n] - stringOffsets[stringIndex]);
					}
					else
					{
						if (stringStream != null)
						{
							stringStream.close();
							stringStream = null;
						}
						
						InputStream stream = instance.getClass().getResourceAsStream("l" + languageId);
						stringStream = new DataInputStream(stream);
						stringStream.skipBytes(stringOffsets[n]);
					}
					
					str = stringStream.readUTF();
					
					if (n < strings.length - 1)
					{
						stringIndex = n + 1;
					}
					else
					{
						stringIndex = -2;
					}
					
					// The cache keeps the unformatted text; the replacements below build new
					// strings.
					strings[n] = str;
				}
				
				if (args != null)
				{
					// With one argument the marker is "%U". With several, the markers are "%0U",
					// "%1U" and so on, and each replaces only its first occurrence. For example,
					// "%0U of %1U" with {"3","5"} gives "3 of 5".
					if (args.length == 1)
					{
						str = replaceFirst(str, "%U", args[0]);
					}
					else
					{
						for (int i = 0; i < args.length; i++)
						{
							str = replaceFirst(str, "%" + i + "U", args[i]);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		return str;
	}
}
