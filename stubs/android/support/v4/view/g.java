// Stand-in for the support library's MenuItemCompat under its obfuscated name g: a thin alias.
package android.support.v4.view;

public class g extends MenuItemCompat {
}
