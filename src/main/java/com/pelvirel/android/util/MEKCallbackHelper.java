/*
 * Calls a public method chosen by class name, method name and parameter types through reflection,
 * either with the instance and arguments stored at construction or with ones passed in. The class
 * and method are looked up again on every call, and any failure along the way is logged rather
 * than thrown.
 */
package com.pelvirel.android.util;

import java.lang.reflect.Method;

/**
 * A helper class for invoking the specified callback.
 */
@Deprecated
public class MEKCallbackHelper {

    private static final String TAG = MEKCallbackHelper.class.getSimpleName();

    private String cbClassName_;
    private String cbMethodName_;
    private Class[] cbMethodParamClasses_;
    public Object instance;
    public Object[] parameters;

    public MEKCallbackHelper(String cbClassName, String cbMethodName, Class[] cbMethodParamClasses, Object instance, Object[] parameters) {
        cbClassName_ = cbClassName;
        cbMethodName_ = cbMethodName;
        cbMethodParamClasses_ = cbMethodParamClasses != null ? cbMethodParamClasses.clone() : null;
        this.instance = instance;
        this.parameters = parameters != null ? parameters.clone() : null;
    }

    public void invoke() {
        invoke(instance, parameters);
    }

    public void invoke(Object instance, Object[] parameters) {
        try {
            Class cbClass = Class.forName(cbClassName_);
            // getMethod finds only public methods, inherited ones included; for a static method
            // the instance may be null.
            Method cbMethod = cbClass.getMethod(cbMethodName_, cbMethodParamClasses_);
            cbMethod.invoke(instance, parameters);
        }
        catch (Exception e) {
            MEKLog.e(TAG, "invoke error", e);
        }
    }

}
