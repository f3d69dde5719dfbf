/*
 * Keeps one shared UTF-8 Charset, looked up when the class loads.
 */
package app.util;

import java.nio.charset.Charset;

public class Charsets {

    public static final Charset UTF8 = Charset.forName("UTF-8");
}
