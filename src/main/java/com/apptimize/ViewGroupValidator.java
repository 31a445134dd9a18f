package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

final class ViewGroupValidator {
    private ViewGroupValidator() {
    }

    /** True if the group's own class (not ViewGroup) has a public int method taking a child View, the tag ViewTagCollector reads. */
    static boolean isValid(ViewGroup group) {
        for (Method method : group.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getDeclaringClass().isAssignableFrom(ViewGroup.class) && method.getReturnType() == int.class
                    && params.length == 1 && params[0] == View.class) {
                return true;
            }
        }
        return false;
    }
}
