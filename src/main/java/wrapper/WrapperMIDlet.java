/*
 * A host MIDlet that reads a list of child applications from numbered "Game-" properties and
 * starts a chosen child on a background thread by loading its class by name. It then forwards
 * lifecycle calls and property lookups to that child. Each definition holds four '|'-separated
 * fields: name, icon, descriptor and class name. While a child runs, its descriptor lines take
 * precedence over the host's own properties, and disposeExecutingMIDlet clears that state.
 * Subclasses learn of success or failure through the executed and executionException hooks, which
 * are empty here.
 */
package wrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class WrapperMIDlet extends MIDlet {
	public static final String VERSION = "1.0";

	/**
	 * Codes passed to executionException telling which launch step failed: class lookup,
	 * instantiation, access or the child's startApp.
	 */
	public static int EXCEPTION_FORNAME = 1;
	public static int EXCEPTION_INSTANTIATION = 2;
	public static int EXCEPTION_ACCESS = 3;
	public static int EXCEPTION_STARTAPP = 4;

	private static WrapperMIDlet running;

	// Entries of the form "name|icon|jad|class", read from the Game-N properties
	private String[] midletDefs;

	/**
	 * Non-null only while the launch thread runs, so a second executeMIDlet call returns at once.
	 */
	private Thread executing;
	private Wrapped executed;
	private String[] jadLines;
	private boolean platformRequestCalled;

	private static final char SEP = '|';

	public WrapperMIDlet() {
		running = this;

		Vector gameDefs = new Vector();
		// Scanning stops at the first missing number, so with Game-1, Game-2 and Game-4 only two
		// entries are kept.
		for (int index = 1; getAppProperty("Game-" + index) != null; index++)
			gameDefs.addElement(getAppProperty("Game-" + index));

		midletDefs = new String[gameDefs.size()];
		for (int i = 0; i < midletDefs.length; i++)
			midletDefs[i] = (String) gameDefs.elementAt(i);
	}

	public static WrapperMIDlet getInstance() {
		return running;
	}

	public int getMIDletCount() {
		return midletDefs.length;
	}

	public String getName(int index) {
		// Text before the first separator; with no separator indexOf gives -1 and substring
		// throws.
		return midletDefs[index].substring(0, midletDefs[index].indexOf(SEP)).trim();
	}

	public String getIconResource(int index) {
		int index1 = midletDefs[index].indexOf(SEP);
		// Text between the first and second separators, made absolute so it resolves from the
		// archive root: "Chess|chess.png|chess.jad|a.B" gives "/chess.png".
		String iconResource = midletDefs[index].substring(index1 + 1, midletDefs[index].indexOf(SEP, index1 + 1)).trim();
		if (!iconResource.startsWith("/")) iconResource = "/" + iconResource;
		return iconResource;
	}

	public String getJadResource(int index) {
		int index1 = midletDefs[index].indexOf(SEP);
		int index2 = midletDefs[index].indexOf(SEP, index1 + 1);
		// Text between the second and last separators, which is the third field when there are
		// four ("/chess.jad").
		String jadResource = midletDefs[index].substring(index2 + 1, midletDefs[index].lastIndexOf(SEP)).trim();
		if (!jadResource.startsWith("/")) jadResource = "/" + jadResource;
		return jadResource;
	}

	public String getClassName(int index) {
		// Everything after the last separator, e.g. "a.B".
		return midletDefs[index].substring(midletDefs[index].lastIndexOf(SEP) + 1).trim();
	}

	public void executeMIDlet(final int index) {
		if (executing != null) return;

		final String jadResource = getJadResource(index);
		final String midletClassName = getClassName(index);
		executing = new Thread(new Runnable() {
			public final void run() {
				// Descriptor lines are loaded before the class, so the child's property lookups
				// during construction already see them; this is null if the resource is missing.
				jadLines = readSplit(jadResource);

				Class midletClass;
				try {
					midletClass = Class.forName(midletClassName);
				}
				catch (ClassNotFoundException e) {
					executionException(EXCEPTION_FORNAME, e);
					executing = null;
					return;
				}

				Wrapped midlet;
				try {
					midlet = (Wrapped) midletClass.newInstance();
				}
				catch (InstantiationException e) {
					executionException(EXCEPTION_INSTANTIATION, e);
					executing = null;
					return;
				}
				catch (IllegalAccessException e) {
					executionException(EXCEPTION_ACCESS, e);
					executing = null;
					return;
				}

				// Stored before startApp so the host's lifecycle calls reach the child while it
				// starts.
				executed = midlet;
				try {
					midlet.startApp();
				}
				catch (Throwable t) {
					executionException(EXCEPTION_STARTAPP, t);
				}
				finally {
					// The flag is cleared even when startApp throws, and executed(...) still runs
					// in that case.
					executing = null;
				}
				executed(index, midlet);
			}
		});
		executing.start();
	}

	public void disposeExecutingMIDlet() {
		executed = null;
		jadLines = null;
		platformRequestCalled = false;
		System.gc();
	}

	public boolean platformRequestCalled() {
		// Reads and resets in one call, so a second call returns false until another platform
		// request.
		boolean requested = platformRequestCalled;
		platformRequestCalled = false;
		return requested;
	}

	public int handleCheckPermission(String permission) {
		return checkPermission(permission);
	}

	public String handleGetAppProperty(String key) {
		// Matches the exact prefix "key:" and returns the trimmed rest, e.g. "MIDlet-Name: Chess"
		// gives "Chess". With no match it falls back to the host property.
		if (jadLines == null) return getAppProperty(key);
		String seekKey = key + ":";
		for (int i = 0; i < jadLines.length; i++) {
			if (jadLines[i].startsWith(seekKey))
				return jadLines[i].substring(jadLines[i].indexOf(':') + 1).trim();
		}
		return getAppProperty(key);
	}

	public boolean handlePlatformRequest(String URL) throws ConnectionNotFoundException {
		platformRequestCalled = true;
		return platformRequest(URL);
	}

	public void handleNotifyPaused() {
		notifyPaused();
	}

	public void handleResumeRequest() {
		resumeRequest();
	}

	public void handleNotifyDestroyed() {
		notifyDestroyed();
	}

	public InputStream handleGetResourceAsStream(Class name, String resource) {
		return name.getResourceAsStream(resource);
	}

	public void startApp() throws MIDletStateChangeException {
		// With no child yet, pause and destroy act on the host itself instead.
		if (executed != null) executed.startApp();
	}

	public void pauseApp() {
		if (executed != null) executed.pauseApp();
		else notifyPaused();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (executed != null) executed.destroyApp(unconditional);
		else notifyDestroyed();
	}

	public void executed(int index, Wrapped midlet) { }

	public void executionException(int type, Throwable t) { }

	public String[] readSplit(String resource) {
		Vector lines = new Vector();
		byte[] b;
		if ((b = readBytes(resource)) == null) return null;
		String collected = new String(b);
		int pos1 = -1, pos2;
		// Splits on '\n' and trims, which also drops a trailing '\r'. A last unterminated line is
		// added only if non-empty: "a\nb" gives two lines, "a\n" gives one.
		while ((pos2 = collected.indexOf('\n', pos1 + 1)) != -1) {
			lines.addElement(collected.substring(pos1 + 1, pos2).trim());
			pos1 = pos2;
		}
		if (pos1 + 1 < collected.length())
			lines.addElement(collected.substring(pos1 + 1).trim());
		String[] split = new String[lines.size()];
		for (int i = 0; i < split.length; i++)
			split[i] = (String) lines.elementAt(i);
		return split;
	}

	public String readUTF8(String resource) {
		byte[] b;
		if ((b = readBytes(resource)) == null) return null;

		int i = 0, count = 0, l = b.length;
		char[] c = new char[l];
		while (i < l) {
			int lead;
			// The high nibble of the lead byte sets the length: 0–7 one byte, 12–13 two, 14 three.
			// Any other lead, a truncated sequence or a bad continuation byte returns the whole
			// input decoded with the default charset, skipping the '[' trim.
			switch ((lead = b[i] & 0xff) >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					i++;
					c[count++] = (char) lead;
					break;
				case 12:
				case 13:
					i += 2;
					if (i > l) return new String(b, 0, l);
					byte d;
					if (((d = b[i - 1]) & 0xc0) != 0x80)
						return new String(b, 0, l);
					// Bytes C3 A9 give (0x03<<6)|0x29 = 0xE9.
					c[count++] = (char) (((lead & 0x1f) << 6) | (d & 0x3f));
					break;
				case 14:
					i += 3;
					if (i > l) return new String(b, 0, l);
					byte e, f;
					if (((e = b[i - 2]) & 0xc0) != 0x80 || ((f = b[i - 1]) & 0xc0) != 0x80)
						return new String(b, 0, l);
					c[count++] = (char) (((lead & 0x0f) << 12) | ((e & 0x3f) << 6) | ((f & 0x3f) << 0));
					break;
				default:
					return new String(b, 0, l);
			}
		}

		// Skip everything before the first '['
		int start;
		// With no '[' present, start reaches count and the result is empty.
		for (start = 0; start < count; start++)
			if (c[start] == '[') break;
		return new String(c, start, count - start);
	}

	public byte[] readBytes(String resource) {
		ByteArrayOutputStream out = null;
		InputStream    in = null;
		byte[]		   ret = null;
		try {
			// A missing resource or any read error leaves ret null.
			if ((in = getClass().getResourceAsStream(resource)) != null) {
				out = new ByteArrayOutputStream();
				byte[] buf = new byte[255];
				int count = 0;
				while ((count = in.read(buf)) != -1)
					out.write(buf, 0, count);
				ret = out.toByteArray();
			}
		}
		catch (Exception e) {
		}
		finally {
			try { if (in  != null) in .close(); } catch (Exception e) {}
			try { if (out != null) out.close(); } catch (Exception e) {}
		}

		return ret;
	}
}
