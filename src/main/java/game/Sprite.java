package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite templates and copies. File /b/spr:
 *   u8 typeCount; typeCount x { s16 frameWidth; s16 frameHeight; s16 anchorX; s16 anchorY }   image types
 *   s16 count; count x template { u8 animCount;
 *       animCount x { u8 type; u8 ticksPerFrame; u8 loop (0 ends, 1 loops); u8 frameCount; frameCount x u8 cell } }
 * Image type t is the resource /b/s<t>: one image record as read by GMIDlet.loadFrames (s8 flags, s16 len,
 * PNG, and with flags 2 the colour frames; colour frame n is drawn for frame/variant n). Cell c of a type is
 * the c-th frameWidth x frameHeight cell of its image, left to right, then top to bottom. A frame is drawn
 * with its anchor (measured from the frame's top left corner) at the position.
 */
public final class Sprite
{
	public static Sprite[] sprites;

	/**
	 * typeRefs holds, per image type, how often it was acquired; loadImages keeps typeImages[t]
	 * loaded while that is above 0.
	 */
	private static int[] typeWidths, typeHeights, typeAnchorX, typeAnchorY, typeRefs;

	private static Image[][] typeImages;

	public int id;

	private byte[] animTypes, animTicks, animLoops;

	private byte[][] animCells;

	/** Index of the current animation. */
	public int animation;

	/** Index of the shown frame within the animation. */
	public int animFrame;

	/** A non-looping animation has ended. */
	public boolean finished;

	/** Colour frame drawn; callers set one of the two. */
	public int frame, variant;

	/** Facing: 1 right, 3 left (mirrored); -1 takes playMode. */
	public int direction = -1;

	public int playMode = 1;

	public boolean visible = true, active = true, hidden, looping, centered, mirrored;

	private boolean once;

	/** Ticks per frame when above 0 (else the animation's own); ticks counted in the current frame. */
	public int speed, phase;

	public int layer, kind;

	public int hitLeft, hitRight, hitTop, hitBottom;

	public Sprite()
	{
	}

	public Sprite(Sprite s)
	{
		id = s.id;
		// Animation tables are shared with the template, not copied; the hit box is left out and
		// recomputed on use.
		animTypes = s.animTypes;
		animTicks = s.animTicks;
		animLoops = s.animLoops;
		animCells = s.animCells;
		animation = s.animation;
		animFrame = s.animFrame;
		finished = s.finished;
		frame = s.frame;
		variant = s.variant;
		direction = s.direction;
		playMode = s.playMode;
		visible = s.visible;
		active = s.active;
		hidden = s.hidden;
		looping = s.looping;
		centered = s.centered;
		mirrored = s.mirrored;
		speed = s.speed;
		phase = s.phase;
		layer = s.layer;
		kind = s.kind;
	}

	public static final void setTypeCount(int n)
	{
		typeWidths = new int[n];
		typeHeights = new int[n];
		typeAnchorX = new int[n];
		typeAnchorY = new int[n];
		typeRefs = new int[n];
		typeImages = new Image[n][];
	}

	public static final void readTypes(DataInputStream dis) throws IOException
	{
		// setTypeCount must run first; it sizes the arrays filled here.
		for (int i = 0; i < typeWidths.length; i++)
		{
			typeWidths[i] = dis.readShort();
			typeHeights[i] = dis.readShort();
			typeAnchorX[i] = dis.readShort();
			typeAnchorY[i] = dis.readShort();
		}
	}

	public static final void allocate(short n)
	{
		sprites = new Sprite[n];
	}

	public final void read(DataInputStream dis) throws IOException
	{
		int n = dis.readUnsignedByte();
		animTypes = new byte[n];
		animTicks = new byte[n];
		animLoops = new byte[n];
		animCells = new byte[n][];
		for (int i = 0; i < n; i++)
		{
			animTypes[i] = dis.readByte();
			animTicks[i] = dis.readByte();
			animLoops[i] = dis.readByte();
			// Counts are unsigned bytes; types are read back with & 0xFF, so values up to 255
			// work.
			dis.readFully(animCells[i] = new byte[dis.readUnsignedByte()]);
		}
	}

	private static void addRefs(int id, int anim, int d)
	{
		byte[] types = sprites[id].animTypes;
		// A negative anim covers every animation of the sprite. A type used by several animations
		// is counted once per animation, so load and unload stay balanced.
		for (int i = anim < 0 ? 0 : anim; i < (anim < 0 ? types.length : anim + 1); i++)
		{
			int t = types[i] & 0xFF;
			// Clamped at 0 so extra releases cannot push the count below zero and cancel a later
			// acquire.
			typeRefs[t] = Math.max(0, typeRefs[t] + d);
		}
	}

	/** Marks the images of sprite id as needed; loadImages() loads them. */
	public static final void load(int id)
	{
		addRefs(id, -1, 1);
	}

	/** Releases the images of sprite id; loadImages() frees those nothing needs. */
	public static final void unload(int id)
	{
		addRefs(id, -1, -1);
	}

	public static final void acquireAnimation(int id, int anim)
	{
		addRefs(id, anim, 1);
	}

	public static final void releaseAnimation(int id, int anim)
	{
		addRefs(id, anim, -1);
	}

	/** Loads the needed images that are not loaded and frees the loaded ones that are not needed. */
	public static final void loadImages()
	{
		for (int t = 0; t < typeRefs.length; t++)
		{
			if (typeRefs[t] <= 0)
			{
				typeImages[t] = null;
			}
			else if (typeImages[t] == null)
			{
				InputStream is = Sprite.class.getResourceAsStream("/b/s" + t);
				try
				{
					// frame + variant must stay below 16, the size of this table.
					Image[] images = new Image[16];
					GMIDlet.loadFrames(new DataInputStream(is), images, new byte[16], 0, -1);
					// If loading throws, the slot stays null and the next call tries again.
					typeImages[t] = images;
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						is.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	/** Whether the frame boxes of a at (ax, ay) and b at (bx, by) overlap. */
	public static final boolean collides(Sprite a, int ax, int ay, Sprite b, int bx, int by)
	{
		a.computeHitBox();
		b.computeHitBox();
		// Strict comparisons: boxes that only touch do not collide.
		return ax + a.hitLeft < bx + b.hitRight && bx + b.hitLeft < ax + a.hitRight
				&& ay + a.hitTop < by + b.hitBottom && by + b.hitTop < ay + a.hitBottom;
	}

	/** Starts animation anim from its first frame; with once it ends after one play, looping or not. */
	public final void setAnimation(int anim, boolean once)
	{
		setFrame(anim, 0);
		// Set after setFrame, which clears once.
		this.once = once;
	}

	/** Shows frame f of animation anim; update() plays on from there. */
	public final void setFrame(int anim, int f)
	{
		animation = anim;
		animFrame = f;
		phase = 0;
		finished = once = false;
	}

	public final void init()
	{
		setFrame(animation, 0);
	}

	/** Advances the animation by one tick. */
	public final void update()
	{
		// speed above 0 overrides the animation's ticks; a tick count of 0 or 1 advances on every
		// call.
		if (++phase < (speed > 0 ? speed : animTicks[animation]))
		{
			return;
		}
		phase = 0;
		if (animFrame + 1 < animCells[animation].length)
		{
			++animFrame;
		}
		else if (!once && (looping || animLoops[animation] != 0))
		{
			animFrame = 0;
		}
		else
		{
			// The last frame stays shown, and finished stays set until setFrame or setAnimation.
			finished = true;
		}
	}

	private boolean isMirrored()
	{
		// A direction of -1 defers to playMode; mirrored forces mirroring either way.
		return mirrored || (direction != -1 ? direction : playMode) == 3;
	}

	/** Draws the current frame with its anchor at (x, y). */
	public final void draw(int x, int y)
	{
		// The type's image list is null until loadImages has loaded it; nothing is drawn then.
		Image[] images = typeImages[animTypes[animation] & 0xFF];
		if (!visible || images == null)
		{
			return;
		}
		// A missing colour frame falls back to frame 0.
		Image img = images[frame + variant] != null ? images[frame + variant] : images[0];
		int w = getWidth(), h = getHeight();
		int cell = animCells[animation][animFrame] & 0xFF;
		// Cells run across the image row by row: a 64 pixel wide image with 16 pixel frames has 4
		// columns, so cell 5 comes from (16, 16).
		int cols = Math.max(1, img.getWidth() / w);
		GMIDlet.graphics.drawRegion(img, cell % cols * w, cell / cols * h, w, h,
				isMirrored() ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
				x + getLeft(), y + getTop(), Graphics.LEFT | Graphics.TOP);
	}

	/** Sets hitLeft..hitBottom to the frame box relative to the position. */
	public final void computeHitBox()
	{
		hitLeft = getLeft();
		hitTop = getTop();
		hitRight = hitLeft + getWidth();
		hitBottom = hitTop + getHeight();
	}

	public final int getWidth()
	{
		return typeWidths[animTypes[animation] & 0xFF];
	}

	public final int getHeight()
	{
		return typeHeights[animTypes[animation] & 0xFF];
	}

	/** Left edge of the frame relative to the position. */
	public final int getLeft()
	{
		int ax = typeAnchorX[animTypes[animation] & 0xFF];
		// Mirroring puts the anchor at the same distance from the right edge: width 20 and anchorX
		// 5 give -5 unmirrored and -15 mirrored. centered ignores the anchor.
		return centered ? -getWidth() / 2 : isMirrored() ? ax - getWidth() : -ax;
	}

	/** Top edge of the frame relative to the position. */
	public final int getTop()
	{
		return centered ? -getHeight() / 2 : -typeAnchorY[animTypes[animation] & 0xFF];
	}

	/** Right edge of the frame relative to the position. */
	public final int getRight()
	{
		return getLeft() + getWidth();
	}

	/** Bottom edge of the frame relative to the position. */
	public final int getBottom()
	{
		return getTop() + getHeight();
	}

	public final int getFrameCount(int anim)
	{
		return animCells[anim].length;
	}

	/** The image of animation anim in the current colour frame. */
	public final Image getImage(int anim)
	{
		Image[] images = typeImages[animTypes[anim] & 0xFF];
		// The animation's type must be loaded; the list is used without a null check.
		return images[frame + variant] != null ? images[frame + variant] : images[0];
	}
}
