/*
 * Plain holder for a number, a label and a note.
 */
package ro.talbetro.bsc.widgets.adapters;

public class SimpleItem {
    public long number = 0;
    public String label = "";
    public String note = "";
}
