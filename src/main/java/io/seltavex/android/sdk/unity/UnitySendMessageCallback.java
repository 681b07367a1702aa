/*
 * Sends a string to a method on a named Unity game object by calling UnityPlayer.UnitySendMessage
 * through reflection, so this class needs no compile-time reference to Unity's classes.
 */
package io.seltavex.android.sdk.unity;

import java.lang.reflect.Method;

import com.pelvirel.android.util.MEKLog;

public class UnitySendMessageCallback 
{
	private static final String LOG_TAG = UnitySendMessageCallback.class.getSimpleName();
	public Object instance;
	public Object[] parameters;
	private static final String CLASS_NAME = "com.unity3d.player.UnityPlayer";
	private static final String METHOD_NAME = "UnitySendMessage";
	private static final Class[] PARAMS_CLASSES = new Class[]{String.class, String.class, String.class};
	private String gameObjectName_;
	private String methodName_;

	public UnitySendMessageCallback(String objectName, String callbackName)   // method signature should be: void callbackName(String)
	{
		gameObjectName_ = objectName;
		methodName_ = callbackName;
	}

	/**
	 * Looks up the static method on every call and invokes it with a null receiver. A missing
	 * class or method, or any failure inside the call, is logged and not rethrown.
	 */
	public void invoke(String scanResultString)
	{
		try
		{
			Class<?> cls = Class.forName(CLASS_NAME);
			Method m = cls.getMethod(METHOD_NAME, PARAMS_CLASSES);
			m.invoke(null, gameObjectName_, methodName_, scanResultString);
		}
		catch(Exception e)
		{
			MEKLog.e(LOG_TAG, "invoke callback error", e);
		}
	}    
}
