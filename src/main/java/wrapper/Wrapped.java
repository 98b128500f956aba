/*
 * Declares the three MIDlet lifecycle callbacks that a wrapped object must implement.
 */
package wrapper;

import javax.microedition.midlet.MIDletStateChangeException;

public interface Wrapped {
	public void startApp() throws MIDletStateChangeException;
	public void pauseApp();
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException;
}
