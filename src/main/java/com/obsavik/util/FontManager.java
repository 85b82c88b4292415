/*
 * Renders one string into a shared 128x128 bitmap and hands back its pixels for use as a texture.
 * Initialize must run first to load the custom typeface from assets. GetTextureInfo then picks
 * size and typeface by font ID from two parallel tables, draws the text and copies the pixels into
 * one static array that every call reuses.
 */
package com.obsavik.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class FontManager
{
	private static Paint m_cPaint					= new Paint();
	private static Bitmap m_cBitmap					= Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);					
	private static Canvas m_Canvas					= new Canvas(m_cBitmap);
	/**
	 * Two header ints for width and height, plus room for a full 128x128 block of pixels.
	 */
	private static int[] m_cColorArray				= new int[16384 + 2];
	private static Typeface m_cMarkerFelt_Wide		= null;
	
	/**
	 * Indexed by font ID in parallel with m_fFontSizes; both hold 22 entries, so valid IDs are 0
	 * to 21.
	 */
	private static final boolean m_bUseMarkerFelt[] = {
		true, true, true, true, true, true, true, true, true, true, 
		true, true, true, true, true, true, true, true, true, true, 
		false, true 
	};
	
	private static final float m_fFontSizes[] = 
	{
		40.0f, 44.0f, 64.0f, 50.0f, 40.0f, 38.0f, 36.0f, 34.0f, 32.0f, 30.0f, 
		28.0f, 26.0f, 24.0f, 22.0f, 20.0f, 18.0f, 16.0f, 14.0f, 12.0f, 32.0f, 
		24.0f, 30.0f 
	};
	
	public static boolean Initialize(Activity cContext)
	{
		m_cPaint.setAntiAlias(true);
    	m_cPaint.setTextAlign(Paint.Align.LEFT);
    	m_cPaint.setARGB(255, 255, 255, 255);

    	m_cMarkerFelt_Wide = Typeface.createFromAsset(cContext.getAssets(), "fonts/MAFW.ttf");
    	m_cPaint.setTypeface(m_cMarkerFelt_Wide);
		
		return true;
	}
	
	
	public static int[] GetTextureInfo(String szChar, int nFontID)
	{
		int[] anTextureInfo;
		
		// Sizes are scaled by 1.2, so font ID 0 draws at 48 pixels.
		m_cPaint.setTextSize(m_fFontSizes[nFontID] * 1.2f);
		m_cPaint.setTypeface(m_bUseMarkerFelt[nFontID] ? m_cMarkerFelt_Wide : Typeface.DEFAULT);

		m_cBitmap.eraseColor(0);

		int nTexW = (int)(0.9f + m_cPaint.measureText(szChar)) + 1;
		// The 5 extra rows match the top offset used when drawing.
		int nTexH = (int)(0.9f + m_cPaint.getFontSpacing()) + 5;
		if( 128 >= nTexW && 128 >= nTexH )
		{
			// The first two entries hold the size, the pixels follow
			m_cColorArray[0] = nTexW;
			m_cColorArray[1] = nTexH;
			
			// The ascent is negative, hence the minus: the baseline sits 5 pixels plus the ascent
			// below the top, so the tallest glyphs start at row 5.
			m_Canvas.drawText(szChar, 0, 5 - (int)m_cPaint.ascent(), m_cPaint);
			// Rows are written from index 2 with stride nTexW, so width*height pixel entries
			// follow the header.
			m_cBitmap.getPixels(m_cColorArray, 2, nTexW, 0, 0, nTexW, nTexH);
			// The returned array is shared and overwritten by the next call, so callers must read
			// or copy it first.
			anTextureInfo = m_cColorArray;
		}
		else
		{
			anTextureInfo = null;
			HLLog.Log("Error: size too big for :" + szChar + " " + nTexW + "x" + nTexH );			
		}
		
		return anTextureInfo;
	}
}
