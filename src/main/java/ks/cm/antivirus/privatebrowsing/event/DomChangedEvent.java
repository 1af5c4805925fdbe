/*
 * Carries no data; posting one signals that a page's DOM changed.
 */
package ks.cm.antivirus.privatebrowsing.event;

public class DomChangedEvent {
}
