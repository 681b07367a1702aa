/*
 * Ad dimensions in dp together with a type. A size is either BANNER, with no explicit dimensions,
 * or NORMAL with a width and height parsed from strings like "320x50". Static helpers convert
 * between dp and pixels using the display density.
 */
package io.seltavex.android.sdk.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.pelvirel.android.util.MEKLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdSize
{
	private static final String TAG = AdSize.class.getSimpleName();
	
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_BANNER = 1;
	
	public static final String AD_SIZE_BANNER = "BANNER";
	
	/**
	 * Indexed by type constant, so each position must match TYPE_NORMAL and TYPE_BANNER.
	 */
	private static final String[] TYPE_NAMES = {"NORMAL", AD_SIZE_BANNER};
	
	private int mType;
	private int mWidth;
	private int mHeight;
	
	public int getType()
	{
		return mType;
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	public int getHeight()
	{
		return mHeight;
	}
	
	public int getWidthInPixels(Context c)
	{
		// Converts dp to pixels: 50 dp at density 2.0 gives 100 px. Sizes built with AdSize(int)
		// have width and height 0.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mWidth, c.getResources().getDisplayMetrics());
	}
	public int getHeightInPixels(Context c)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHeight, c.getResources().getDisplayMetrics());
	}
	
	public static float convertPixelsToDp(float px, Context context)
	{
		// densityDpi divided by 160 gives the scale, so 100 px at 320 dpi gives 50 dp.
		return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
	public static int convertPixelsToDpCeilInt(float px, Context context)
	{
		return (int) Math.ceil(convertPixelsToDp(px, context));
	}
	
	public AdSize(int type)
	{
		mType = type;
	}
	
	public AdSize(int sizeWidth, int sizeHeight)
	{
		mType = TYPE_NORMAL;
		mWidth = sizeWidth;
		mHeight = sizeHeight;
	}
	
	protected AdSize(int type, int sizeWidth, int sizeHeight)
	{
		mType = type;
		mWidth = sizeWidth;
		mHeight = sizeHeight;
	}
	
	/**
	 * Matching is case-insensitive. Returns null for null, for "NORMAL" and for anything that is
	 * neither a type name nor digits-x-digits. For example, "320X50" is lowercased and gives 320
	 * by 50, and numbers beyond int range make parseInt throw, which is logged and yields null.
	 */
	public static AdSize create(String sizeDesc)
	{
		if (sizeDesc == null)
			return null;
		
		for (int i=0; i<TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equalsIgnoreCase(sizeDesc)) {
				if (i == TYPE_NORMAL)
					return null;
				else
					return new AdSize(i);
			}
		}
		
		sizeDesc = sizeDesc.toLowerCase();
		
		Pattern p = Pattern.compile("\\d+x\\d+");
		Matcher m = p.matcher(sizeDesc);
		if (m.matches()) {
			int xPos = sizeDesc.indexOf('x');
			if (xPos > 0) {
				try {
					int w = Integer.parseInt(sizeDesc.substring(0, xPos));
					int h = Integer.parseInt(sizeDesc.substring(xPos+1));
					
					if (w >= 0 && h >= 0)
						return new AdSize(w, h);
					
				}catch (Exception e) {
					MEKLog.e(TAG, "parse size error", e);
				}
			}
		}
		
		return null; // invalid size desc
	}
	
}
