package com.dratevan.map.utils;

public class Utils {
    /** Takes a value that the caller keeps no use for, such as a Disposable it never disposes. */
    public static void ignore(Object value) {
    }
}
