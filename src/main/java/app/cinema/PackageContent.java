/*
 * Groups the tickets that make up one package.
 */
package app.cinema;

import java.util.ArrayList;

public class PackageContent {
    public ArrayList<PackageTicket> tickets = new ArrayList<PackageTicket>();
}
