/*
 * Holds a permission name string as a constant in a nested class.
 */
package com.garvitra.ui;

public final class Manifest {
    public static final class permission {
        public static final String ui="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.garvitra.ui";
    }
}
