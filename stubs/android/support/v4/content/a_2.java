// Stand-in for the support library's ContextCompat under its obfuscated name a_2: a thin alias.
package android.support.v4.content;

public class a_2 extends ContextCompat {
}
