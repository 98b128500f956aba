package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class GMIDlet implements Wrapped
{
	/** The phone's key codes, made positive, as read from /b/l. */
	public static final byte[] keyCodes = new byte[15];

	/** The one and only instance of this MIDlet. */
	public static GMIDlet instance;

	/** The global graphics object which is used throughout the program. */
	public static Graphics graphics;

	/** The Display instance; only the display has a reference to the canvas. */
	public static Display display;

	/** The main canvas. */
	private static MainCanvas canvas;

	/** The images used in the game. */
	public static Image[] images;

	/** Colour frame count and flag bits for each image slot. */
	public static byte[] imageFlags;

	/** Bit flags changed by setFlag and read by testFlag. */
	public static byte flagMask = (byte) 39;

	// Sets up the display and starts the main canvas on the first call.
	public void startApp() throws MIDletStateChangeException
	{
		instance = this;
		// Later calls, such as a resume after pauseApp, keep the existing display and canvas.
		if (display == null)
		{
			display = Display.getDisplay(WrapperMIDlet.getInstance());
			canvas = new UpgradeScreen();
			canvas.setFullScreenMode(true);
			display.setCurrent(canvas);
			canvas.startThread();
		}
	}

	public void pauseApp()
	{
		if (canvas != null)
		{
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			canvas.quit();
		}
	}

	/**
	 * Allocates the image array and the flag array of the same length.
	 *
	 * @param n the number of image slots
	 */
	public static final void allocateImages(int n)
	{
		images = new Image[n];
		imageFlags = new byte[images.length];
	}

	public static final int getImageWidth(int i)
	{
		return images[i].getWidth();
	}

	public static final int getImageHeight(int i)
	{
		return images[i].getHeight();
	}

	/**
	 * Loads the colour frames of an image, and their mirrored copies, into an array of frames.
	 * A negative f loads every colour frame; otherwise only colour frame f is loaded.
	 */
	public static final void loadFrames(DataInputStream dis, Image images[], byte imageFlags[], int index, int f)
			throws IOException
	{

		int len;
		byte[] palette;
		short nColors;
		boolean oneFrame;
		Image useImages = null;
		short usedTransforms = 0;
		byte flags = dis.readByte();

		len = dis.readShort();
		// Images with a single colour frame always use the first one.
		if (oneFrame = (flags & 0x2) == 0)
			f = 0;

		// An empty image returns here, before imageFlags[index] is written.
		if (len == 0)
			return;

		palette = new byte[len];
		dis.readFully(palette);

		if (!oneFrame)
			nColors = dis.readShort();
		else
			nColors = 1;

		// Load all the colour frames.
		if (f < 0)
		{
			short p;
			int i, loff;
			byte[] curPalette = new byte[len];

			for (i = index, p = 0; p < nColors; p++)
			{
				usedTransforms |= (1 << (8 + p));
				// Every frame starts from the base palette, so a frame's changes are relative to
				// frame 0 and never build on the previous frame.
				System.arraycopy(palette, 0, curPalette, 0, palette.length);
				// Apply the palette changes of this colour frame.
				if (p > 0)
				{
					// Each change is a 2-byte palette offset and a 1-byte value, read after a
					// count byte; a zero count byte means a short count follows.
					for (loff = (loff = (dis.readByte() & 0xFF)) == 0 ? dis.readShort() : loff; loff-- > 0; curPalette[dis.readShort()] = dis.readByte());
				}
				// Create the new frame.
				if (images[i] == null)
				{
					useImages = images[i] = Image.createImage(curPalette, 0, curPalette.length);
					try
					{
						// Waits 50 ms after each created image; an interrupt is ignored and
						// loading goes on.
						Thread.sleep(50L);
					}
					catch (InterruptedException e)
					{
					}
				}
				useImages = images[i];

				i++;
				// Flip the image horizontally.
				if ((flags & 0x4) != 0)
				{
					if (images[i] == null)
					{
						images[i] = Image.createImage(useImages, 0, 0, useImages.getWidth(), useImages.getHeight(),
								Sprite.TRANS_MIRROR);
						try
						{
							Thread.sleep(50L);
						}
						catch (InterruptedException e)
						{
						}
					}
				}

				// Frames take two slots each, the plain one then the mirrored one, matching index
				// + f * 2 in the single-frame branch.
				if ((flags & 0x4) != 0 || imageFlags[index] == -1)
				{
					i++;
				}
			}
		}
		else
		{
			int s;
			int loff;

			// Skip to desired colour frame.
			if (f > 0)
			{
				// Frame 0 has no change list, so this skips frames 1 to f-1; for f = 3 it skips
				// two lists, then applies frame 3's list.
				for (s = 0; ++s < f;)
				{
					loff = (dis.readByte() & 0xFF);
					// Skipping uses the same layout, 3 bytes per change, so a count byte of 4
					// skips 12 bytes.
					dis.skipBytes((loff == 0 ? dis.readShort() : loff) * 3);
				}

				// Apply the palette changes for the selected colour frame.
				for (loff = (loff = (dis.readByte() & 0xFF)) == 0 ? dis.readShort() : loff; loff-- > 0; palette[dis
						.readShort()] = dis.readByte());
			}

			usedTransforms |= (1 << (8 + f));
			// Create the frames.
			if (images[index + f * 2] == null)
			{
				images[index + f * 2] = Image.createImage(palette, 0, palette.length);
				try
				{
					Thread.sleep(50L);
				}
				catch (InterruptedException e)
				{
				}

				if ((flags & 0x4) != 0)
				{
					images[index + f * 2 + 1] = Image.createImage(images[index + f * 2], 0, 0, images[index + f * 2].getWidth(), images[index + f * 2].getHeight(), Sprite.TRANS_MIRROR);
					try
					{
						Thread.sleep(50L);
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			// Skip the remaining colour frames of this image.
			for (s = f; ++s < nColors;)
			{
				loff = (dis.readByte() & 0xFF);
				dis.skipBytes((loff == 0 ? dis.readShort() : loff) * 3);
			}
		}
		// The low bits hold the number of colour frames.
		imageFlags[index] = (byte) nColors;
		// Remember the loaded colour frames.
		imageFlags[index] |= usedTransforms;
		// Mark images that have mirrored frames.
		if ((flags & 0x4) != 0)
		{
			imageFlags[index] |= (1 << 7);
		}
	}// end of method.

	/**
	 * Reads an image from file and returns it.
	 *
	 * @param dis the data input stream to read
	 * @param n the image slot to store it in, or a negative value to store nothing
	 * @return an image instance, or null if the image data is empty
	 */
	public static final Image readImage(DataInputStream dis, int n) throws IOException
	{
		Image newImage;
		byte[] imageData;
		int imageLen;
		if (n >= 0)
		{
			// The slot is cleared first, so empty data leaves it null.
			images[n] = null;
		}
		newImage = null;
		// Skip the header byte.
		dis.readByte();

		// The length is a signed short; zero or a negative value gives a null image.
		if ((imageLen = dis.readShort()) > 0)
		{
			imageData = new byte[imageLen];
			dis.readFully(imageData, 0, imageLen);
			// Create the image from the array of bytes.
			newImage = Image.createImage(imageData, 0, imageLen);
			try
			{
				Thread.sleep(50L);
			}
			catch (InterruptedException e)
			{
			}
			if (n >= 0)
			{
				images[n] = newImage;
			}
		}
		return newImage;
	}// end of method.

	public static final void drawImage(Image i, int x, int y, int anchor)
	{
		graphics.drawImage(i, x, y, anchor);
	}

	public static final void drawImageIndex(int index, int x, int y, int anchor)
	{
		graphics.drawImage(images[index], x, y, anchor);
	}

	public static final void drawFrame(int index, int x, int y, int columns, int rows, int column, int row)
	{
		int width, height;
		Image image = images[index];

		// The image is split into equal cells, so a 64 pixel wide image with 4 columns has 16
		// pixel cells and column 2 starts at x 32.
		width = image.getWidth() / columns;
		height = image.getHeight() / rows;
		graphics.drawRegion(image, column * width, row * height, width, height, 0, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Sets or clears the flag bits given by index.
	 *
	 * @param index the flag bits to change
	 * @param value the new value; any non-zero value sets the bits unless index is 3
	 */
	public static final void setFlag(int index, int value)
	{
		// Index 3 takes value's own bits, so setFlag(3, 2) sets bit 1 and clears bit 0; any other
		// index sets or clears all its bits at once.
		if (index != 0x3 && value != 0)
		{
			value = -1;
		}
		// From 39, setFlag(4, 0) gives 35.
		flagMask = (byte) ((~index & flagMask) | (index & value));
	}

	/**
	 * Tests whether any of the flag bits given by index are set.
	 *
	 * @param index the flag bits to test
	 * @return 1 if set, 0 otherwise
	 */
	public static final int testFlag(int index)
	{
		return (index & flagMask) > 0 ? 1 : 0;
	}

	/**
	 * Returns the string data read from the specified input stream.
	 *
	 * @param dis the input stream
	 * @return the string array
	 * @throws IOException if an I/O error occurs
	 */
	public static final String[] readStringArray(DataInputStream dis) throws IOException
	{
		short nStrings;
		int i;
		// A negative count makes the array allocation throw.
		String[] strings = new String[nStrings = dis.readShort()];
		for (i = 0; i < nStrings; strings[i++] = dis.readUTF())
			;
		// Return the array read from input.
		return strings;
	} // end of method.
}
