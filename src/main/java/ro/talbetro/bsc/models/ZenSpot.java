/*
 * Read-only holder for a spot's id, number and status, plus a public, writable name field.
 */
package ro.talbetro.bsc.models;

public class ZenSpot {

    private int id;
    private int number;
    private int status;
    public String name;

    public int getId() {
        return id;
    }

    public int getNumber(){
        return number;
    }

    public int getStatus(){
        return status;
    }
}
