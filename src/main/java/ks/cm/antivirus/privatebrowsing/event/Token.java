/*
 * Wraps a single string value fixed at construction.
 */
package ks.cm.antivirus.privatebrowsing.event;

public class Token {
    private final String value;
    public Token(final String value) {
        this.value = value;
    }
}
