/*
 * Starts the application once, sets up the display and canvas, and runs the canvas on its own
 * thread. It answers requests for "/lang" resources by building a stream from MenuCanvas's
 * language list, in the same short-count-plus-UTF layout that readStringArray reads back. openUrl
 * leaves full-screen mode, hands the URL to the platform and then restores the canvas. resolveUrl
 * builds URLs from application properties. readDiffImage decodes images stored as base image bytes
 * plus per-variant byte patches.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.WrapperMIDlet;

public class MainMIDlet
extends WrapperMIDlet
{
    public static MainMIDlet instance;
    public static Display display;
    public static MenuCanvas canvas;

    public final void startApp()
        throws MIDletStateChangeException
    {
        super.startApp();
        // startApp can run again after a pause, so this check keeps the canvas and its thread from
        // being created twice.
        if (display == null)
        {
            instance = this;
            display = Display.getDisplay(this);
            canvas = new MenuCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public final InputStream handleGetResourceAsStream(Class resourceClass, String resource)
    {
        try
        {
            // The language list is served from memory instead of a packaged file; every other
            // resource goes to the class loader. Any exception is printed, and null is returned.
            if (resource.endsWith("/lang"))
            {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeShort(MenuCanvas.langCount);
                for (int i = 0; i < MenuCanvas.langCount; i++)
                {
                    dataOutputStream.writeUTF(MenuCanvas.languages[i]);
                }

                dataOutputStream.flush();
                dataOutputStream.close();
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            }
            return getClass().getResourceAsStream(resource);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public final void executionException(int type, Throwable t)
    {
        // The canvas is made current first, so the error is shown even when another screen was
        // displayed.
        display.setCurrent(canvas);
        canvas.showError(type, t);
    }

    public static final void openUrl(String url)
    {
        new StringBuffer("Call URL: ").append(url).toString();
        try
        {
            // The canvas leaves full-screen mode and the display is cleared before the request;
            // both are restored afterwards, with short sleeps around each switch.
            canvas.setFullScreenMode(false);
            display.setCurrent(null);
            try
            {
                Thread.sleep(100L);
            }
            catch (Exception e)
            {
            }
            try
            {
                // A null or empty URL falls back to MenuCanvas.communityUrl.
                if (url == null || url.length() == 0)
                {
                    url = MenuCanvas.communityUrl;
                }

                new StringBuffer("platform request...").append(url).toString();
                System.gc();
                instance.platformRequest(url);
            }
            catch (Exception e)
            {
                new StringBuffer("platEx: ").append(e.getMessage()).toString();
            }
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            try
            {
                Thread.sleep(100L);
            }
            catch (Exception e)
            {
            }
            try
            {
                Thread.sleep(300L);
            }
            catch (Exception e)
            {
            }
        }
        catch (Exception e)
        {
            new StringBuffer("CallURLex: ").append(e.getMessage()).toString();
        }
    }

    // "jad:KEY|BASE" appends the encoded app property KEY to BASE; "jad:KEY" returns the property itself.
    public final String resolveUrl(String value)
    {
        // Values without the "jad:" prefix are returned unchanged.
        if (!value.startsWith("jad:"))
        {
            return value;
        }
        
        String spec = value.substring(4);
        int separator = spec.lastIndexOf('|');
        // The part after the last '|' counts as a base URL only if it is not blank; otherwise the
        // text before the '|' is used as the property key by itself.
        if (separator != -1 && spec.substring(separator + 1).trim().length() != 0)
        {
            String key = spec.substring(0, separator);
            String baseUrl = spec.substring(separator + 1);
            String property = getAppProperty(key);
            if (property == null)
            {
                return baseUrl;
            }
            else
            {
                String fullUrl = new StringBuffer().append(baseUrl).append("&url=").append(encodeUrl(property)).toString();
                return fullUrl.length() <= 128 ? fullUrl : property;
            }
        }
        else
        {
            return getAppProperty(separator != -1 ? spec.substring(0, separator) : spec);
        }
    }

    private static String encodeUrl(String s)
    {
        // Letters, digits, '-', '_' and '.' are kept as they are, a space becomes '+', and every
        // other character becomes percent escapes, so 'é' gives "%C3%A9".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == ' ')
            {
                buffer.append("+");
            }
            else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')
            {
                buffer.append(c);
            }
            else if (c == '-' || c == '_' || c == '.')
            {
                buffer.append(c);
            }
            else
            {
                try
                {
                    // two hex digits for each byte of the character in UTF-8
                    byte[] bytes = String.valueOf(c).getBytes("UTF-8");
                    for (int j = 0; j < bytes.length; j++)
                    {
                        buffer.append("%");
                        // Setting bit 0x100 forces three hex digits, and substring(1) keeps the
                        // last two with a leading zero, so byte 0x0A gives "10a" and then "0A".
                        buffer.append(Integer.toHexString((bytes[j] & 0xff) | 0x100).substring(1).toUpperCase());
                    }
                }
                catch (IOException e)
                {
                }
            }
        }
        return buffer.toString();
    }

    public static final String[] readStringArray(DataInputStream in)
        throws IOException
    {
        // The count is read as a signed short, followed by that many modified-UTF strings.
        short count = in.readShort();
        String[] strings = new String[count];
        for (int i = 0; i < count; i++)
        {
            strings[i] = in.readUTF();
        }

        return strings;
    }

    public static final void readDiffImage(DataInputStream in, Image[] images, byte cacheFlags[], int startCacheIndex, int diffVariant, boolean storeAtVariant)
        throws IOException
    {
        byte imageData[] = null;
        short variantMask = 0;
        if (startCacheIndex < 0)
        {
            System.out.println("ASSERT: readDiffImage: startCacheIndex < 0");
        }
        // Record layout: a header byte, a short base length, the base bytes, and then, when header
        // bit 2 is set, a short variant count. Each variant after the first has a change count (a
        // byte, where 0 means a short follows) and that many 3-byte changes, each a short offset
        // and a byte value.
        byte header = in.readByte();
        short dataLength = in.readShort();
        boolean singleVariant = false;
        if ((header & 2) == 0)
        {
            singleVariant = true;
            diffVariant = 0;
        }
        // An empty record stops after the header and length, so cacheFlags is left untouched.
        if (dataLength == 0)
        {
            return;
        }
        byte baseData[] = new byte[dataLength];
        in.readFully(baseData);
        short variantCount = 1;
        if (!singleVariant)
        {
            variantCount = in.readShort();
        }
        // A negative diffVariant decodes every variant into consecutive slots from
        // startCacheIndex. Each one is copied fresh from the base bytes, so the patches do not
        // build on one another.
        if (diffVariant < 0)
        {
            if (startCacheIndex < 0)
            {
                System.out.println("ASSERT: startCacheIndex < 0 pro diffVariant < 0 nema smysl");
            }
            int cacheIndex = startCacheIndex;
            imageData = new byte[dataLength];
            for (int variant = 0; variant < variantCount; variant++)
            {
                variantMask |= 1 << 8 + variant;
                System.arraycopy(baseData, 0, imageData, 0, baseData.length);
                if (variant > 0)
                {
                    int changeCount = in.readByte() & 0xff;
                    if (changeCount == 0)
                    {
                        changeCount = in.readShort();
                    }
                    for (int change = 0; change < changeCount; change++)
                    {
                        int offset = in.readShort();
                        byte value = in.readByte();
                        imageData[offset] = value;
                    }
                }
                // A slot that already holds an image is not rebuilt, but its diffs have already
                // been read, so the stream stays aligned.
                if (images[cacheIndex] == null)
                {
                    images[cacheIndex] = Image.createImage(imageData, 0, imageData.length);
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                cacheIndex++;
            }

        }
        else
        {
            // With a single variant requested, the base bytes are patched in place. Earlier
            // variants are skipped at 3 bytes per change, and the requested one is applied.
            imageData = baseData;
            short variantIndex = 0;
            if (diffVariant > 0)
            {
                // Skip the diffs of the variants before the requested one.
                for (variantIndex++; variantIndex < diffVariant; variantIndex++)
                {
                    int skipCount = in.readByte() & 0xff;
                    if (skipCount == 0)
                    {
                        skipCount = in.readShort();
                    }
                    in.skipBytes(skipCount * 3);
                }

                int changeCount = in.readByte() & 0xff;
                if (changeCount == 0)
                {
                    changeCount = in.readShort();
                }
                for (int change = 0; change < changeCount; change++)
                {
                    int offset = in.readShort();
                    byte value = in.readByte();
                    imageData[offset] = value;
                }

            }
            variantMask |= 1 << 8 + diffVariant;
            // The image goes to startCacheIndex + diffVariant when storeAtVariant is set, and
            // otherwise to startCacheIndex.
            if (storeAtVariant && images[startCacheIndex + diffVariant] == null || !storeAtVariant && images[startCacheIndex] == null)
            {
                Image image = Image.createImage(imageData, 0, imageData.length);
                try
                {
                    Thread.sleep(50L);
                }
                catch (InterruptedException e)
                {
                }
                if (storeAtVariant)
                {
                    images[startCacheIndex + diffVariant] = image;
                }
                else
                {
                    images[startCacheIndex] = image;
                }
            }
            // The remaining variants are skipped so the stream ends after this record. With
            // variantCount 3 and diffVariant 2, variantIndex becomes 3 and nothing more is read.
            while (++variantIndex < variantCount) 
            {
                int skipCount = in.readByte() & 0xff;
                if (skipCount == 0)
                {
                    skipCount = in.readShort();
                }
                in.skipBytes(skipCount * 3);
            }

        }
        // The variant count goes into the flag byte at startCacheIndex, and header bit 4 adds
        // 0x80.
        cacheFlags[startCacheIndex] = (byte)variantCount;
        cacheFlags[startCacheIndex] |= variantMask;
        if ((header & 4) != 0)
        {
            cacheFlags[startCacheIndex] |= 0x80;
        }
    }
}
