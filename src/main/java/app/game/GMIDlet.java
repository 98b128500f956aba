package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * Hlavní třída aplikace, která tvoří jakési jádro. Zajišťuje chování MIDletu jako celku. Inicializace,
 * start, ukončení. Drží také globální data pro obrázky atd.
 * 
 */
public final class GMIDlet implements Wrapped {
	
	public final static byte[] keyCodes = new byte[15];
	public static GMIDlet instance;
	public static Graphics graphics;
	public static Display display;
	private static AppCanvas canvas;
	public static Image images[];
	public static byte imageFlags[];
	public static Image altImages[];
	public static byte[] altImageFlags;
	public static byte flagMask = 0x27;
	
	/**
	 * The display is fetched only on the first start, so a resume after pauseApp keeps the
	 * existing canvas and its loop.
	 */
	public void startApp() throws MIDletStateChangeException {
		instance = this;
		if( display == null ) {
			display = Display.getDisplay( WrapperMIDlet.getInstance() );
			canvas = new MenuScreen();
			( (Canvas) canvas ).setFullScreenMode( true );
			canvas.startLoop();
		}
	}
	
	/**
	 * canvas is set only in startApp, so a pause that comes before the first start has nothing to
	 * hide.
	 */
	public void pauseApp() {
		if( canvas != null )
			canvas.hideNotify();
	}
	
	public void destroyApp( boolean unconditional ) {
		canvas.finish();
	}
	
	/**
	 * Alokace místa pro paměťové obrazy Image ve výchozím poli.
	 */
	public static final void allocateImages( int capacity ) {
		images = new Image[capacity];
		imageFlags = new byte[ images.length ];
	}
	
	/**
	 * Načte obrázek (jeden nebo všechny snímky) z datového streamu. Další snímky jsou uloženy jako změny bajtů
	 * vůči datům prvního snímku.
	 * @param in - datový stream
	 * @param imgReg - pole paměťových obrazů, do kterého se ukládají načtené snímky
	 * @param baseFlags - pole, do kterého se zapíše počet snímků a příznaky
	 * @param base - začátek skupiny paměťových obrazů
	 * @param frameId - index snímku, pro zápornou hodnotu se načítají všechny snímky jako samostatné objekty Image
	 */
	public static final void readFrame( DataInputStream in, Image[] imgReg, byte baseFlags[], int base, int frameId ) throws IOException {
		int frameCount = 1;
		short flags = 0;
		Image img = null;
		// Record layout: a flag byte, a short length and the image bytes. With flag bit 0x2, a
		// short frame count follows, then one delta per extra frame: an unsigned byte count (0
		// means a short count follows) and that many short-position and byte-value pairs of 3
		// bytes each.
		byte hFlag = in.readByte();
		short dataLen = in.readShort();
		boolean singleFrame = ( hFlag & 0x2 ) == 0;
		if( singleFrame )
			frameId = 0;
		// An empty record returns before the count and deltas are read, and baseFlags is left
		// untouched.
		if( dataLen == 0 )
			return;
		byte[] data = new byte[ dataLen ];
		in.readFully( data );
		if( !singleFrame )
			frameCount = in.readShort();
		// Each frame is rebuilt from a fresh copy of frame 0 plus its own delta and goes into
		// slots base, base+1 and so on. An occupied slot is skipped, but its delta is still
		// consumed.
		if( frameId < 0 ) {
			int bid = base;
			byte[] frameData = new byte[ data.length ];
			for( int i = 0; i < frameCount; i++ ) {
				flags |= 1 << (8 + i);
				System.arraycopy( data, 0, frameData, 0, data.length );
				if( i > 0 ) {
					int len = in.readUnsignedByte();
					if( len == 0 ) {
						len = in.readShort();
					}
					for( int j = 0; j < len; j++ ) {
						int pos = in.readShort();
						frameData[ pos ] = in.readByte();
					}
				}
				if( imgReg[ bid ] == null ) {
					img = Image.createImage( frameData, 0, frameData.length );
					try {
						Thread.sleep( 50 );
					} catch( InterruptedException ex ) { }
					imgReg[ bid ] = img;
				}
				bid++;
			}
		} else {
			int i = 0;
			// Deltas 1 to frameId-1 are skipped, and only delta frameId is applied onto data.
			if( frameId > 0 ) {
				while( ++i < frameId ) {
					int len = in.readUnsignedByte();
					if( len == 0 ) {
						len = in.readShort();
					}
					in.skipBytes( len * 3 );
				}
				int len = in.readUnsignedByte();
				if( len == 0 ) {
					len = in.readShort();
				}
				for( int j = 0; j < len; j++ ) {
					int pos = in.readShort();
					data[ pos ] = in.readByte();
				}
			}
			flags |= 1 << ( frameId + 8 );
			if( imgReg[ base + frameId ] == null ) {
				img = Image.createImage( data, 0, data.length );
				try {
					Thread.sleep( 50 );
				} catch( InterruptedException ex ) { }
				imgReg[ base + frameId ] = img;
			}
			// The remaining deltas are skipped so the stream ends right after this record,
			// whichever frame was chosen.
			while( ++i < frameCount ) {
				int len = in.readUnsignedByte();
				if( len == 0 ) {
					len = in.readShort();
				}
				in.skipBytes( len * 3 );
			}
		}
		// The low bits hold the frame count, which Sprite reads as the number of palette slots.
		baseFlags[ base ] = (byte) frameCount;
		baseFlags[ base ] |= flags;
		if( ( hFlag & 4 ) != 0 )
			baseFlags[ base ] |= 0x80;
	}
	
	public static final void setFlag( int flag, int value ) {
		// For any flag other than 3, a nonzero value sets all of its bits, while flag 3 takes
		// value as a bit pattern. Example: flagMask 0x27 and setFlag(8, 1) give 0x2F.
		if( flag != 3 && value != 0 )
			value = -1;
		flagMask = (byte) ( ( flag & value ) | ( flagMask & ~flag ) );
	}
	
	public static final int hasFlag( int flag ) {
		return ( flag & flagMask ) > 0 ? 1 : 0;
	}
	
	/**
	 * Metoda přehraje krátký tón.
	 */
    public static final void playBeep() {
        try {
            // Note 69 is A4 (440 Hz), played for 500 ms at full volume. Errors are ignored, so a
            // device without tone support stays silent.
            Manager.playTone( 69, 500, 100 );
        } catch( Exception ex ) { }
    }
	
}
