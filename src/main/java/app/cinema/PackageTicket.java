/*
 * One ticket line of a package, with its type code and quantity.
 */
package app.cinema;

public class PackageTicket {
    public String description = "", ticketTypeCode = "", descriptionAlt = "";
    public int quantity = 0;
}
