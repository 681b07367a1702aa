package com.pelvirel.android.json;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class JSONHelper {
	
	/**
	 * Any exception while parsing yields null instead of a throw.
	 */
	public static JSONObject newJSONObjectNoException(String jsonStr) {
		JSONObject result = null;
		try {
			result =  new JSONObject(jsonStr);
		} catch (Exception e) {
			;
		}
		
		return result;
	}
	
	public static JSONObject copyJSONObjectNoException(JSONObject src) {
		if (src == null) {
			return null;
		} else {
			// Deep copy by serializing and reparsing; nested objects are not shared with src.
			return newJSONObjectNoException(src.toString());
		}
	}

	public static boolean optBoolean(JSONObject src, String name, boolean defVal) {
		if (src != null) {
			return src.optBoolean(name, defVal);
		} else {
			return defVal;
		}
	}

	public static String optString(JSONObject src, String name, String defVal) {
		if (src != null) {
			return src.optString(name, defVal);
		} else {
			return defVal;
		}
	}

	public static JSONObject optJSONObject(JSONObject src, String name, boolean forceCreate) {
		if (src != null) {
			JSONObject result = src.optJSONObject(name);
			if (result != null) {
				return result;
			}
		}
		
		// The new empty object is not attached to src; callers must put it back themselves.
		if (forceCreate) {
			return new JSONObject();
		} else {
			return null;
		}
	}

	/**
	 * JSONObject Object -> Bundle object. Only supports String, boolean, int, float and double values.
	 * 
	 * @param src JSONObject object.
	 * @return Bundle object.
	 */
	public static Bundle toBundle(JSONObject src) {
		// Long values, nested objects, arrays and JSONObject.NULL take the ignored branch. If an
		// exception occurs midway, keys copied so far stay in the bundle.
		Bundle result = new Bundle();
		
		if (src != null) {
			try {
				Iterator<String> keyIterator = src.keys();
				while (keyIterator.hasNext()) {
					String key = keyIterator.next();
					Object obj = src.get(key);
					if (obj instanceof String) {
						result.putString(key, (String) obj);
					} else if (obj instanceof Boolean) {
						result.putBoolean(key, (Boolean) obj);
					} else if (obj instanceof Integer) {
						result.putInt(key, (Integer) obj);
					} else if (obj instanceof Float) {
						result.putFloat(key, (Float) obj);
					} else if (obj instanceof Double) {
						result.putDouble(key, (Double) obj);
					} else {
						;//Ignore.
					}
				}
			} catch (Exception e) {
				;
			}
		}

		return result;
	}

	/**
	 * Bundle object -> JSONObject object.
	 * 
	 * @param src Bundle object
	 * @return JSONObject object.
	 */
	public static JSONObject fromBundle(Bundle src) {
		JSONObject result = new JSONObject();
		
		try {
			// A null src throws here and the empty object is returned.
			Set<String> keySet = src.keySet();
			for (String key : keySet) {
				Object obj = src.get(key);
				if (obj != null) {
					result.put(key, obj);
				}
			}
		} catch (Exception e) {
			;
		}
		
		return result;
	}

	/**
	 * Parsing Color integer from JSONObject object. Support format: rgb, rrggbb, aarrggbb, e.g. #f00, #ff0000, #ffff0000 | 0xf00, 0xff0000, 0xffff0000.
	 * 
	 * @param src JSONObject object.
	 * @param name Name of Color integer field.
	 * @param defVal default value if parsing failed.
	 * @return Color integer.
	 */
	public static Integer optColorInteger(JSONObject src, String name, Integer defVal) {
		Integer result = defVal;
		
		if (src != null) {
			try {
				// optString gives "" for a missing field, so parseLong throws and defVal is kept.
				String strVal = src.optString(name);
				if (strVal.startsWith("#")) {
					strVal = strVal.substring(1);
				} else if (strVal.startsWith("0x") || strVal.startsWith("0X")) {
					strVal = strVal.substring(2);
				}
				
				// Parsed as a long so eight digits such as ffff0000, above Integer.MAX_VALUE, do
				// not overflow; the cast keeps the low 32 bits.
				int color = (int)Long.parseLong(strVal, 16);
				int len = strVal.length();
				// Example "#f00": tmp is 0xf0f00000, tmp >> 4 is 0xff0f0000, and the OR gives
				// 0xffff0000.
				if (len == 3) { //rgb
					// Spread each 4-bit channel to the high nibble of its byte, with full alpha.
					int tmp = 0xf0000000 | ((color & 0xf00) << 12) | ((color & 0xf0) << 8) | ((color & 0xf) << 4);
					// Copy each high nibble into the low nibble (arithmetic shift keeps alpha at 0xff).
					color = (tmp >> 4) | tmp;
				} else if (len == 6) { //rrggbb
					// Six digits carry no alpha, so the colour is made opaque, e.g. "00ff00"
					// becomes 0xff00ff00. Other lengths are used as parsed.
					color |= 0xff000000;
				}
				result = color;
			} catch (Exception e) {
				;
			}
		}
		
		return result;
	}

	/**
	 * Null arguments and put failures are ignored without notice.
	 */
	public static void putNonNull(JSONObject src, String key, String val) {
		if (src == null || key == null || val == null) {
			return;
		}
		
		try {
			src.put(key, val);
		} catch (Exception e) {
			;
		}
	}
}
