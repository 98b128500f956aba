/*
 * Sprite pairs per-entity state with static tables that all entities share: a fragment table,
 * image slots with reference counts, and sprite templates. readFrom parses frames and animation
 * scripts into a template, and copyFrom makes live entities from it. update runs the scripts,
 * which set velocity and variant, and then moves the entity. draw resolves each enabled fragment
 * of the current frame through fragmentData into an image region and blits it with
 * GMIDlet.graphics. addReference and releaseReference adjust per-image counts, and
 * loadPendingImages then frees or loads images to match. allocateImageSlots must run before
 * readFragments, and allocateSprites must run before copyFrom.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Herní entita.
 */
public final class Sprite {
	
	/**
	 * Indexed by image slot plus palette offset; filled by GMIDlet.readFrame from
	 * loadPendingImages.
	 */
	private static Image[] images;
	/**
	 * Per slot, the low seven bits hold the number of frames readFrame loaded, which is used here
	 * as the palette count.
	 */
	private static byte[] fragmentFlags;
	/**
	 * Set by readFragments for every slot some fragment points to; only these slots are freed or
	 * loaded.
	 */
	private static boolean[] usedImages;
	/**
	 * Counts fragment occurrences in referenced templates, so an image used by three fragments of
	 * one template gains 3.
	 */
	private static int[] imageRefCounts;
	/**
	 * Each script: [0] read position (9 = first step, -1 stopped, 0 ended), [1] countdown of the
	 * current step, [2] loops done, [3] loop limit (0 = endless), [4] type, [5] end flags; steps
	 * start at index 9.
	 */
	public short[][] animations;
	public short[] currentAnim;
	public short[] nextAnim;
	public int variant;
	/**
	 * Values 1 and 3 face right and left (3 swaps and negates the horizontal offsets);
	 * forcedOrientation -1 lets computeOrientation decide.
	 */
	public int orientation = 1;
	public int forcedOrientation = -1;
	public int x;
	public int y;
	public int velocityX;
	public int velocityY;
	public int zOrder = 0;
	public int groupId = 0;
	public int speedLimit = 200;
	public int ticksPerFrame = 5;
	public int lifetime = -1;
	public int age = 0;
	public boolean alive = true;
	public short hitX;
	public short hitY;
	public int weight = 100;
	public boolean running = true;
	public int spriteIndex;
	/**
	 * Per variant: byte 0 is the orientation mode, bytes 1 to 4 are the left, top, right and
	 * bottom offsets, then 4 bytes per fragment: x, y and a big-endian index into fragmentData.
	 */
	public byte[][] frameData;
	public int paletteOffset;
	private boolean dirty = false;
	public int currentAnimIndex = -1;
	public int instanceCount = 0;
	/**
	 * Bit n enables fragment n whenever frameValues gives no mask for the current frameIndex.
	 */
	public int frameMask = 0xffffffff;
	public int[][] frameValues;
	public int frameIndex = -1;
	public static Sprite[] templates;
	/**
	 * Only ever 0 or 1, because addReference increments from zero only.
	 */
	public static int[] templateRefs;
	/**
	 * Five bytes per fragment: source x, source y, width, height, image slot.
	 */
	public static byte[] fragmentData;
	public boolean finished;
	public int ticks;
	
	public Sprite() {
		ticks = 0;
	}
	
	public Sprite( Sprite base ) {
		ticks = 0;
		this.copyFrom( base );
	}
	
	/**
	 * Flag bit 0 means each frame is followed by a list of int fragment masks; a frame with 3
	 * fragments takes 5 + 3*4 = 17 bytes.
	 */
	public final void readFrom( DataInputStream in ) throws IOException {
		in.readShort();
		in.readShort();
		long flags = in.readLong();
		boolean useFrameValues = ( flags & 1 ) != 0;
		short frameCount = in.readShort();
		frameData = new byte[ frameCount ][];
		for( int i = 0; i < frameCount; i++ ) {
			short fragmentCount = in.readShort();
			byte[] frame = new byte[ 5 + fragmentCount * 4 ];
			if( useFrameValues ) {
				in.readFully( frame, 0, 5 );
				short len = in.readShort();
				if( len > 0 ) {
					// Allocated only once some frame has masks; frames without masks stay null,
					// and draw then falls back to frameMask.
					if( frameValues == null )
						frameValues = new int[ frameCount ][];
					frameValues[ i ] = new int[ len ];
					for( int j = 0; j < len; j++ ) {
						frameValues[ i ][ j ] = in.readInt();
					}
				}
				if( fragmentCount > 0 )
					in.readFully( frame, 5, frame.length - 5 );
			} else {
				in.readFully( frame );
			}
			frameData[ i ] = frame;
		}
		int animationCount = in.readShort();
		this.animations = new short[ animationCount ][];
		for( int i = 0; i < this.animations.length; i++ ) {
			short stepCount = in.readShort();
			byte type = in.readByte();
			// Type 4 steps hold 2 shorts and other types hold 4; three steps of type 0 give 9 + 12
			// = 21 shorts.
			short[] anim = new short[ 9 + ( type == 4 ? 2 : 4 ) * stepCount ];
			anim[4] = type;
			anim[3] = in.readByte();
			anim[5] = in.readByte();
			// Script starts stopped until setAnimation sets its position to 9.
			anim[0] = -1;
			anim[1] = -1;
			for( int j = 9; j < anim.length; j++ ) {
				anim[j] = in.readShort();
			}
			anim[6] = Short.MAX_VALUE;
			this.animations[i] = anim;
		}
	}
	
	private void stopRunning() {
		this.running = false;
	}
	
	/**
	 * Detekce kolize spritu s obdélníkem.
	 */
	public final static boolean collides( Sprite a, int aXori, int aYori, int bLeftOffset, int bTopOffset, int bRightOffset, int bBottomOffset ) {
		// Box of a moved by the origin, compared inclusively on all sides; getBottomOffset already
		// subtracts one.
		int left = aXori + a.x + a.getLeftOffset();
		int right = aXori + a.x + a.getRightOffset();
		int top = aYori + a.y + a.getTopOffset();
		int bottom = aYori + a.y + a.getBottomOffset();
		return right >= bLeftOffset && left <= bRightOffset && bottom >= bTopOffset && top <= bBottomOffset;
	}
	
	/**
	 * Vykreslí sprite.
	 */
	public final boolean draw( int xori, int yori ) {
		if( !alive ) {
			return false;
		}
		int screenX = xori + this.x;
		int screenY = yori + this.y;
		// Recomputed on every draw so that a change of velocity flips the picture in the same
		// frame.
		this.orientation = this.computeOrientation();
		int transform = 0;
		byte[] fd = this.frameData[ this.variant ];
		int frameFlags = fd[0];
		// transformace pro drawRegion (1 = TRANS_MIRROR_ROT180, 2 = TRANS_MIRROR, 3 = TRANS_ROT180, 5 = TRANS_ROT90, 6 = TRANS_ROT270)
		switch( this.orientation ) {
			case 1: {
				switch( frameFlags ) {
					case 4: {
						transform = 6;
						break;
					}
				}
				break;
			}
			case 2: {
				switch( frameFlags ) {
					case 3: {
						transform = 1;
						break;
					}
					case 4: {
						transform = 3;
						break;
					}
				}
				break;
			}
			case 3: {
				switch( frameFlags ) {
					case 2: {
						transform = 2;
						break;
					}
					case 4: {
						transform = 5;
						break;
					}
				}
				break;
			}
		}
		int fragmentMask = 0;
		// Uses the per-frame mask only when frameIndex lies inside this variant's mask list;
		// otherwise it uses frameMask.
		if( this.frameIndex < 0 || this.frameValues == null || this.frameValues[ this.variant ] == null || this.frameIndex >= this.frameValues[ this.variant ].length ) {
			fragmentMask = this.frameMask;
		} else {
			fragmentMask = this.frameValues[ this.variant ][ this.frameIndex ];
		}
		int bit = 1;
		// Each fragment consumes 4 bytes and one mask bit even when skipped, so bit n stays paired
		// with fragment n.
		for( int p = 5; p < fd.length; ) {
			if( ( fragmentMask & bit ) == 0 ) {
				bit <<= 1;
				p += 4;
			} else {
				bit <<= 1;
				int posx = (int) (fd[ p++ ]);
				int posy = (int) (fd[ p++ ]);
				int part = (short) ( ( (short) ( fd[ p++ ] & 0xff ) << 8 ) | (short) ( fd[ p++ ] & 0xff ) );
				int entry = part * 5;
				int srcX = fragmentData[ entry++ ] & 0xff;
				int srcY = fragmentData[ entry++ ] & 0xff;
				int width = fragmentData[ entry++ ] & 0xff;
				int height = fragmentData[ entry++ ] & 0xff;
				int imgId = fragmentData[ entry++ ] & 0xff;
				byte slotFlags = Sprite.fragmentFlags[ imgId ];
				// Palette offset applies only if the slot has more palettes than the offset; with
				// 3 palettes, offset 2 picks images[imgId+2], while offset 5 falls back to
				// images[imgId].
				int paletteIndex = ( this.paletteOffset < ( slotFlags & 127 ) ) ? this.paletteOffset : 0;
				Image img = Sprite.images[ imgId + paletteIndex ];
				// Only modes 2, 4 and 8 mirror fragment positions around the origin; for
				// orientation 3 with posx 2 and width 10, posx becomes -12.
				if( frameFlags != 2 && frameFlags != 4 && frameFlags != 8 ) {
				} else {
					switch( this.orientation ) {
						case 2: {
							posy = -height - posy;
							break;
						}
						case 3: {
							posx = -width - posx;
							break;
						}
					}
				}
				GMIDlet.graphics.drawRegion( img, srcX, srcY, width, height, transform, 0 + screenX + posx, 0 + screenY + posy, Graphics.TOP | Graphics.LEFT );
			}
		}
		this.dirty = false;
		return false;
	}
	
	public final int computeOrientation() {
		// A forced orientation wins and is also stored in orientation.
		if( this.forcedOrientation >= 0 ) {
			return this.orientation = this.forcedOrientation;
		}
		int orientation = this.orientation;
		switch( this.frameData[ this.variant ][0] ) {
			default: {
				break;
			}
			// Mode 2 faces by horizontal velocity: positive or zero speed gives 1 and negative
			// gives 3; at rest it keeps 1 or 3, and anything else becomes 3.
			case 2: {
				if( this.velocityX != 0 ) {
					orientation = ( ( this.velocityX >= 0 ) ? 1 : 3 );
					break;
				}
				if( orientation == 1 || orientation == 3 ) {
					break;
				}
				orientation = 3;
				break;
			}
		}
		return orientation;
	}
	
	/**
	 * Aktualizace spritu - posun, animace.
	 */
	public final void update() {
		// Scripts run before the move, so a velocity set this tick applies at once; with lifetime
		// 10, the entity dies on the 11th update.
		if( !this.running ) {
			return;
		}
		ticks++;
		runScript( currentAnim );
		runScript( nextAnim );
		x += velocityX;
		y += velocityY;
		age++;
		if( lifetime > 0 && age > lifetime ) {
			alive = false;
			stopRunning();
		}
	}
	
	public final void reset() {
		// Marks the animation finished so that setAnimation(index) restarts it even for the same
		// index.
		this.finished = true;
		this.currentAnimIndex = -1;
		if( this.currentAnim != null ) {
			this.currentAnim[0] = -1;
		}
	}
	
	public final void setAnimation( int index ) {
		// Leaves a running animation alone when asked for the same index again.
		if( finished || currentAnimIndex != index )
			setAnimation( index, false );
	}
	
	/**
	 * Přiřazení animace.
	 */
	public final void setAnimation( int index, boolean asNext ) {
		// Countdown 0 makes the next runScript drop to -1 and load the first step at once; asNext
		// installs a second script that runs alongside, without touching currentAnimIndex.
		ticks = 0;
		finished = false;
		short[] anim = animations[ index ];
		anim[ 0 ] = 9;
		anim[ 2] = 0;
		anim[ 1] = 0;
		if( asNext ) {
			nextAnim = anim;
			return;
		}
		currentAnim = anim;
		currentAnimIndex = index;
	}
	
	public final static boolean isActive( short[] anim ) {
		return anim != null && anim[ 0 ] > 0;
	}
	
	public final void selectVariant( int animIndex, int varOrder ) {
		short[] anim = animations[ animIndex ];
		if( ( anim[4] & 16 ) <= 0 && anim[4] != 4 ) {
			return;
		}
		// Variant sits at offset 3 of a 4-short step, or offset 1 of a 2-short type 4 step;
		// varOrder 2 of type 16 reads anim[9+11].
		int offset = ( anim[4] != 4 ) ? 3 + varOrder * 4 : 1 + varOrder * 2;
		variant = (int) anim[ 9 + offset ];
	}
	
	public final int countVariants( int animIndex ) {
		short[] anim = this.animations[ animIndex ];
		if( ( anim[4] & 16 ) <= 0 && anim[4] != 4 ) {
			return 0;
		}
		int len = anim.length;
		// Counts steps; length 21 with type 16 gives 1 + (21-12)/4 = 3.
		return ( anim[4] != 4 ) ? 1 + ( len - 9 - 3 ) / 4 : 1 + ( len - 9 - 1 ) / 2;
	}
	
	public final void runScript( short[] anim ) {
		if( anim == null || anim[ 0 ] <= 0 ) {
			return;
		}
		// Loads steps while the countdown hits -1, so zero-length steps chain in one tick; a step
		// of 3 stays active for the load tick plus two more updates.
		while( --anim[ 1 ] == -1 ) {
			if( anim[0] == anim.length ) {
				anim[ 2 ]++;
				// End flags: 2 kills the sprite, 4 stops updates, 16 stops nextAnim.
				if( anim[ 2 ] >= anim[ 3 ] && anim[ 3 ] > 0 ) {
					anim[0] = 0;
					if( ( anim[5] & 2 ) > 0 ) {
						alive = false;
					}
					if( ( anim[5] & 4 ) > 0 ) {
						stopRunning();
					}
					if( ( anim[5] & 16 ) > 0 ) {
						stopScript( nextAnim );
					}
					this.finished = true;
					return;
				}
				anim[0] = 9;
				// For types 2 and 3 the countdown stays at -1, so the next decrement goes below -1
				// and the script no longer advances.
				if( anim[4] != 2 && anim[4] != 3 ) {
					anim[1] = 0;
				}
			} else {
				anim[1] = anim[anim[0]++];
				int vx = 0;
				int vy = 0;
				if( anim[4] != 4 ) {
					vx = anim[ anim[0]++ ];
					vy = anim[ anim[0]++ ];
				}
				if( ( anim[4] & 16 ) > 0 || anim[4] == 4 ) {
					variant = (int) anim[ anim[0]++ ];
				}
				byte[] fd	 = frameData[variant];
				if( fd[0] == 2 && computeOrientation() == 3 ) {
					// Horizontal step speed is negated when a mode 2 frame faces left, so scripts
					// describe right-facing motion.
					vx = -vx;
				}
				// Low four type bits: 0 sets velocity, 1 adds to it; other kinds only advance
				// timing and variant.
				switch( anim[4] & 15 ) {
					case 0: {
						this.velocityX = vx;
						this.velocityY = vy;
						continue;
					}
					case 1: {
						this.velocityX += vx;
						this.velocityY += vy;
						continue;
					}
				}
			}
		}
	}
	
	public static final void stopScript( short[] anim ) {
		if( anim == null ) {
			return;
		}
		// -1 makes isActive false and makes runScript skip the script.
		anim[0] = -1;
	}
	
	public final boolean isAnimating() {
		return currentAnimIndex >= 0 ? isActive( animations[currentAnimIndex] ) : false; 
	}
	
	public final int getLeftOffset() {
		// An out-of-range variant prints a message and yields 0 instead of failing.
		if( this.variant >= this.frameData.length ) {
			System.out.println( "ASSERT: spatne zvolena varianta " + this.variant );
			return 0;
		}
		int orientation = forcedOrientation != -1 ? forcedOrientation : this.orientation;
		// Facing left mirrors the box: left -4 and right 8 become left -8 and right 4.
		return ( orientation == 3 ) ? -this.frameData[this.variant][3] : (int) this.frameData[this.variant][1];
	}
	
	public final int getTopOffset() {
		if( this.variant >= this.frameData.length ) {
			System.out.println( "ASSERT: spatne zvolena varianta " + this.variant );
			return 0;
		}
		return (int) ( this.frameData[ this.variant ][2] );
	}
	
	public final int getRightOffset() {
		if( this.variant >= this.frameData.length ) {
			System.out.println( "ASSERT: spatne zvolena varianta " + this.variant );
			return 0;
		}
		int orientation = forcedOrientation != -1 ? forcedOrientation : this.orientation;
		return ( orientation == 3 ) ? -this.frameData[this.variant][1] : (int) this.frameData[this.variant][3];
	}
	
	public final int getBottomOffset() {
		if( this.variant >= this.frameData.length ) {
			System.out.println( "ASSERT: spatne zvolena varianta " + this.variant );
			return 0;
		}
		// Stored bottom is exclusive; subtracting one makes it the last row, matching the
		// inclusive compare in collides.
		return (int) ( this.frameData[ this.variant ][4] ) - 1;
	}
	
	public static final void allocateSprites( int n ) {
		Sprite.templates = new Sprite[ n ];
		Sprite.templateRefs = new int[ n ];
	}
	
	public final void copyFrom( Sprite other ) {
		this.spriteIndex = other.spriteIndex;
		// Requires templates to be allocated and templates[spriteIndex] to be filled, since its
		// instanceCount is incremented.
		if( this.spriteIndex < 0 || this.spriteIndex >= templates.length ) {
			throw new IllegalArgumentException( "ERROR: sprite index " + spriteIndex + " nenalezen" );
		}
		// Frame data and masks are shared by reference with the source.
		this.frameValues = other.frameValues;
		this.frameIndex = other.frameIndex;
		this.paletteOffset = other.paletteOffset;
		this.frameData = other.frameData;
		this.alive = other.alive;
		this.x = other.x;
		this.y = other.y;
		this.velocityX = other.velocityX;
		this.velocityY = other.velocityY;
		this.hitX = other.hitX;
		this.hitY = other.hitY;
		this.zOrder = other.zOrder;
		this.groupId = other.groupId;
		this.speedLimit = other.speedLimit;
		this.ticksPerFrame = other.ticksPerFrame;
		this.weight = other.weight;
		this.lifetime = other.lifetime;
		this.instanceCount = (++templates[ spriteIndex ].instanceCount);
		// Script state lives in the animation arrays, so the first copy shares them and later
		// copies get their own, which keeps their scripts from overwriting each other.
		if( this.instanceCount > 1 ) {
			this.animations = new short[other.animations.length][];
			for( int i = 0; i < this.animations.length; i++ ) {
				this.animations[i] = new short[other.animations[i].length];
				System.arraycopy( other.animations[i], 0, this.animations[i], 0, this.animations[i].length );
			}
		} else {
			this.animations = other.animations;
		}
	}
	
	public static final void allocateImageSlots( int n ) {
		images = new Image[n];
		usedImages = new boolean[n];
		imageRefCounts = new int[n];
		fragmentFlags = new byte[n];
	}
	
	public static final void readFragments( DataInputStream in ) throws IOException {
		// Layout: total fragment count, group count, then per group a count, an image slot and 4
		// bytes per fragment; the slot is appended as the fifth byte.
		fragmentData = new byte[5 * in.readShort()];
		int p = 0;
		for( int i = in.readShort(); i > 0; --i ) {
			short count = in.readShort();
			int imageSlot = in.readUnsignedByte();
			for( int j = count; j > 0; --j ) {
				in.readFully( fragmentData, p, 4 );
				int slotAt = p + 4;
				p = slotAt + 1;
				fragmentData[slotAt] = (byte) imageSlot;
				usedImages[ imageSlot ] = true;
			}
		}
	}
	
	public final int getWidth() {
		return getRightOffset() - getLeftOffset();
	}
	
	public final int getHeight() {
		return getBottomOffset() - getTopOffset();
	}
	
	public final Image getFragmentImage( int fragmentIndex ) {
		byte[] frame = frameData[variant];
		int offset = 5 + 4 * fragmentIndex;
		// Same lookup as in draw; fragmentIndex counts fragments in the current variant's frame,
		// ignoring masks.
		int part = (short) ( ( (short) ( frame[ offset + 2 ] & 0xff ) << 8 ) | (short) ( frame[ offset + 3 ] & 0xff ) );
		int entry = part * 5;
		int imgIdx = fragmentData[entry + 4] & 0xff;
		int paletteIndex = ( this.paletteOffset < ( fragmentFlags[ imgIdx ] & 127 ) ) ? this.paletteOffset : 0;
		return images[imgIdx + paletteIndex];
	}
	
	public final void getFragmentRect( int fragmentIndex, int[] dst ) {
		byte[] frame = frameData[variant];
		int offset = 5 + 4 * fragmentIndex;
		int part = (short) ( ( (short) ( frame[ offset + 2 ] & 0xff ) << 8 ) | (short) ( frame[ offset + 3 ] & 0xff ) );
		int entry = part * 5;
		int srcX = fragmentData[entry + 0] & 0xff;
		int srcY = fragmentData[entry + 1] & 0xff;
		int w = fragmentData[entry + 2] & 0xff;
		int h = fragmentData[entry + 3] & 0xff;
		dst[0] = srcX;
		dst[1] = srcY;
		dst[2] = w;
		dst[3] = h;
	}
	
	public final static void addReference( int spriteIndex ) {
		// Only the step from 0 to 1 counts, so repeated adds register a template once.
		if( Sprite.templateRefs[ spriteIndex ] == 0 ) {
			Sprite.templateRefs[spriteIndex]++;
			Sprite.templates[spriteIndex].adjustRefs( 1 );
		}
	}
	
	public final static void releaseReference( int spriteIndex ) {
		// Indices past the table are ignored here, but addReference does no such check.
		if( spriteIndex >= Sprite.templates.length ) {
			return;
		}
		if( Sprite.templateRefs[ spriteIndex ] > 0 ) {
			Sprite.templateRefs[spriteIndex]--;
			Sprite.templates[spriteIndex].adjustRefs( -1 );
		}
	}
	
	private void adjustRefs( int diff ) {
		for( int i = 0; i < this.frameData.length; i++ ) {
			adjustFrameRefs( i, diff );
		}
	}
	
	private void adjustFrameRefs( int frameIndex, int diff ) {
		byte[] fd = this.frameData[ frameIndex ];
		for( int p = 5; p < fd.length; ) {
			// Skips the x and y bytes to reach the fragment index.
			p += 2;
			int fragIdx = (short) ( ( (short) ( fd[ p++ ] & 0xff ) << 8 ) | (short) ( fd[ p++ ] & 0xff ) );
			int imgIdx = fragmentData[5 * fragIdx + 4] & 0xff;
			Sprite.imageRefCounts[ imgIdx ] += diff;
		}
	}
	
	/**
	 * Uvolní obrázky, na které nikdo neodkazuje, a načte chybějící obrázky, na které se odkazuje.
	 */
	public final static void loadPendingImages() {
		int max = Sprite.imageRefCounts.length;
		for( int i = 0; i < max; i++ ) {
			// Frees the base slot and its palette slots, then clears the flags so the counts read
			// again on reload.
			if( Sprite.usedImages[i] && Sprite.imageRefCounts[i] == 0 && Sprite.images[i] != null ) {
				Sprite.images[i] = null;
				int palettes = fragmentFlags[i] & 0x7f;
				fragmentFlags[i] = 0;
				for( int j = 0; j < palettes; j++ ) {
					Sprite.images[i + j] = null;
				}
			}
		}
		int loaded = 0;
		Class clazz = GMIDlet.instance.getClass();
		for( int i = 0; i < max; i++ ) {
			if( Sprite.usedImages[i] && Sprite.imageRefCounts[i] > 0 && Sprite.images[i] == null ) {
				try {
					String resPath = "/s" + i;
					// Path resolves to "/a/s" followed by the slot number; readFrame with -1 loads
					// every frame into consecutive slots.
					DataInputStream is = new DataInputStream( clazz.getResourceAsStream( ( ( resPath.startsWith( "/" ) )? "/a" : "/a/" ) + resPath ) );
					GMIDlet.readFrame( is, Sprite.images, Sprite.fragmentFlags, i, -1 );
					is.close();
					// Every fourth successful load ticks the loading screen; an IOException leaves
					// the slot empty for a later pass.
					if( ( ++loaded & 3 ) == 0 ) {
						AppCanvas.tickIfLoading();
					}
				} catch( IOException ioe ) {
				}
			}
		}
	}
	
}
