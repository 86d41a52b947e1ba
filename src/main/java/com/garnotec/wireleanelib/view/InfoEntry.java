/*
 * Immutable bundle of glyph, label and title text plus colours for an info row. Every constructor
 * chains down to the seven-argument one, filling omitted strings with "" and omitted colours with
 * 0.
 */
package com.garnotec.wireleanelib.view;

public class InfoEntry
{
	public final String glyph, label, title, glyphColorName, titleColorName;
	public final int labelColor, circleColor;
	/**
	 * The titleColor argument is stored in circleColor, because the class has no titleColor field.
	 */
	protected InfoEntry(String glyph, String glyphColorName, String label, int labelColor, String title, int titleColor, String titleColorName)
	{
		this.glyph = glyph;
		this.label = label;
		this.labelColor = labelColor;
		this.title = title;
		this.circleColor = titleColor;
		this.glyphColorName = glyphColorName;
		this.titleColorName = titleColorName;
	}

	protected InfoEntry(String glyph, String glyphColorName, String label, int labelColor, String title, int titleColor)
	{
		this(glyph, glyphColorName, label, labelColor, title, titleColor, "");
	}
	protected InfoEntry(String glyph, String label, int labelColor, String title, int titleColor)
	{
		this(glyph, "", label, labelColor, title, titleColor);
	}
	protected InfoEntry(String glyph, String title, int titleColor)
	{
		this(glyph, "", 0, title, titleColor);
	}
	public InfoEntry(String glyph, String label, int labelColor, String title)
	{
		this(glyph, label, labelColor, title, 0);
	}
	public InfoEntry(String glyph, String title)
	{
		// Example: new InfoEntry(g, t) gives label, glyphColorName and titleColorName "", and
		// labelColor and circleColor 0.
		this(glyph, "", 0, title, 0);
	}
    public InfoEntry(String glyph,String glyphColor, String title, String titleColor)
    {
        this(glyph, glyphColor, "", 0, title, 0, titleColor);
    }
}
