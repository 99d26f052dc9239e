/*
 * Holds permission name strings as constants in a nested class, so other code can refer to them
 * instead of repeating the literal strings.
 */
package com.peltevo.carpool.driver;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.peltevo.carpool.driver.permission.MIPUSH_RECEIVE";
        public static final String RECEIVE_ORDERED_BROADCAST = "com.peltevo.carpool.driver.permission.RECEIVE_ORDERED_BROADCAST";
        public static final String driver = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.peltevo.carpool.driver";
    }
}
