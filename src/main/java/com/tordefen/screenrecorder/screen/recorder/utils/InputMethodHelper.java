/*
 * Hides the soft keyboard for an activity by calling two InputMethodManager methods by name
 * through reflection, first with the decor view's window token and then with a null view.
 * ReflectionHelper looks each method up among those declared on the object's runtime class, makes
 * it accessible and swallows any failure, so a method that cannot be found means nothing happens.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

public class InputMethodHelper {
    public static void hideSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ReflectionHelper.invokeMethod(imm, "windowDismissed", new ReflectionHelper.MethodArg(activity
                .getWindow().getDecorView().getWindowToken(), IBinder.class));
        // The View argument is null; MethodArg carries its type separately so the lookup can still
        // match the parameter list.
        ReflectionHelper.invokeMethod(imm, "startGettingWindowFocus", new ReflectionHelper.MethodArg(null, View.class));
    }

    // 映射方法帮助类
    private static class ReflectionHelper {

        /**
         * 调用对象方法
         *
         * @param obj        要映射的对象
         * @param methodName 方法名称
         * @param args       参数列表
         */
        public static void invokeMethod(Object obj, String methodName, MethodArg... args) {
            if (obj == null)
                return;

            try {
                // Each MethodArg supplies both the parameter type for getDeclaredMethod and the
                // value; types cannot be taken from the values because a null value has no class.
                Class<?>[] dataTypes = (args == null) ? new Class<?>[0] : new Class<?>[args.length];
                Object[] dataArgs = (args == null) ? new Object[0] : new Object[args.length];

                if (args != null) {
                    int iMax = dataTypes.length;
                    for (int i = 0; i < iMax; i++) {
                        dataTypes[i] = args[i].getType();
                        dataArgs[i] = args[i].getValue();
                    }
                }

                // getDeclaredMethod searches only the object's own class, not its superclasses, so
                // a method declared on a parent class is not found and the call is skipped
                // silently.
                Method m = obj.getClass().getDeclaredMethod(methodName, dataTypes);
                m.setAccessible(true);
                m.invoke(obj, dataArgs);

            } catch (Throwable ignore) {
            }
        }

        // 映射方法参数，包括数据类型和参数值
        public static final class MethodArg {
            private final Object value;
            private final Class type;

            public MethodArg(Object value, Class type) {
                this.value = value;
                this.type = type;
            }

            Object getValue() {
                return value;
            }

            Class getType() {
                return type;
            }
        }

    }
}
