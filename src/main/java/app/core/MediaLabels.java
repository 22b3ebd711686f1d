/*
 * Three text fields, each starting as an empty string, so readers need no null check.
 */
package app.core;

/**
 * Nhãn phương tiện
 */
public class MediaLabels {
    public String label = "";
    public String detail = "";
    public String extra = "";
}
