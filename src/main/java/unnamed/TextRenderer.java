/*
 * Measures, word-wraps and draws black text with one MIDP font, which setFont replaces and release
 * drops. splitPages breaks text at newlines and spaces into lines no wider than maxWidth, then
 * groups them into pages sized to maxHeight.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	private Font font = Font.getDefaultFont();
	
	public void setFont(int index)
	{
		// Index 0 selects medium size; any other value selects small.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, index == 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
	}
	
	public int getLineHeight()
	{
		return font.getHeight();
	}
	
	public int stringWidth(String text)
	{
		return font.stringWidth(text);
	}
	
	public static String formatText(String arg, String template)
	{
		// Only the first '%' is replaced: formatText("3", "Page %/%") gives "Page 3/%".
		int pos = template.indexOf('%');
		if (pos < 0)
		{
			return template;
		}
		return template.substring(0, pos) + arg + template.substring(pos + 1);
	}
	
	public String[][] splitPages(String text, int maxWidth, int maxHeight)
	{
		Vector lines = new Vector();
		int start = 0;
		// Using <= makes a trailing newline, or empty text, yield a final empty line.
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			String line = "";
			int pos = start;
			while (pos < end)
			{
				int next = text.indexOf(' ', pos);
				if (next < 0 || end < next)
				{
					next = end;
				}
				String word = text.substring(pos, next);
				String joined = line.length() == 0 ? word : line + " " + word;
				// A lone word wider than maxWidth still gets its own line, uncut.
				if (line.length() != 0 && maxWidth < font.stringWidth(joined))
				{
					lines.addElement(line);
					line = word;
				}
				else
				{
					line = joined;
				}
				pos = next + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		
		// With maxHeight 100 and line height 15, six lines fit per page.
		int perPage = Math.max(1, maxHeight / getLineHeight());
		// Rounds up: 13 lines at 6 per page give 3 pages, the last holding 1.
		String[][] pages = new String[(lines.size() + perPage - 1) / perPage][];
		for (int p = 0; p < pages.length; ++p)
		{
			pages[p] = new String[Math.min(perPage, lines.size() - p * perPage)];
			for (int i = 0; i < pages[p].length; ++i)
			{
				pages[p][i] = (String) lines.elementAt(p * perPage + i);
			}
		}
		return pages;
	}
	
	public void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			// Text anchors do not accept VCENTER, so it becomes TOP after shifting up half the
			// font height.
			y -= font.getHeight() / 2;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		g.setColor(0x00000000);
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}
	
	public void release()
	{
		font = null;
	}
}
