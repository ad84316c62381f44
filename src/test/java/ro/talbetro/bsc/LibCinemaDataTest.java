/*
 * Unit-tests the classes that turn server JSON into cinema data: ItemCatalog for one day's
 * listings and their title filter, BookingList for ordering and flagging the history, and
 * MovieDetails and Booking for single items. Each test builds its fixture inline, so every
 * expected value can be traced by hand from the JSON above it. json() lets fixtures be written
 * with single quotes.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cinema.Booking;
import app.cinema.BookingSummary;
import app.cinema.CatalogItem;
import app.cinema.MovieDetails;
import app.data.BookingList;
import app.data.ItemCatalog;
import app.util.DateUtils;

/** Loading and filtering of the cinema list and booking history, and parsing of one movie or booking. */
@RunWith(RobolectricTestRunner.class)
public class LibCinemaDataTest {

    /**
     * Every single quote becomes a double quote, so fixture values can't contain an apostrophe.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    /**
     * Handles both CatalogItem and BookingSummary lists; any other element type throws
     * ClassCastException.
     */
    private static List<String> titles(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            out.add(o instanceof CatalogItem ? ((CatalogItem) o).title : ((BookingSummary) o).title);
        }
        return out;
    }

    private static ItemCatalog catalog() throws Exception {
        ItemCatalog catalog = new ItemCatalog();
        // The stamp is set before loading. Batman's schedule has one 2025-03-02 entry and a
        // date-only entry, and both are absent from the expected times, while "T", space and
        // no-seconds forms on 2025-03-01 each give a time: 18:30, 21:00, 22:45.
        catalog.dateStamp = "2025-03-01";
        catalog.loadItems(json("{'items':["
                + "{'id':'1','vista_id':'V1','title':'Batman','tags':['3D',' ','IMAX'],'schedule':["
                + "{'date':'2025-03-01T18:30:00'},{'date':'2025-03-02T20:00:00'},{'date':'2025-03-01'},{'date':'2025-03-01 21:00:00'},{'date':'2025-03-01 22:45'}]},"
                + "{'id':'2','title':'Dune'},"
                + "{'id':'3','title':'Spider-Man','schedule':[{'date':'2025-03-01T10:15:00'}]}]}"));
        return catalog;
    }

    @Test
    public void catalogKeepsOnlyTheSelectedDaysTimesAndNonBlankTags() throws Exception {
        ItemCatalog catalog = catalog();
        // Dune has no schedule and is still listed.
        assertEquals(Arrays.asList("Batman", "Dune", "Spider-Man"), titles(catalog.getItems()));
        CatalogItem batman = catalog.getItem(0);
        assertEquals("V1", batman.vistaId);
        assertEquals(Arrays.asList("18:30", "21:00", "22:45"), batman.times);
        // The blank tag " " is dropped.
        assertEquals(Arrays.asList("3D", "IMAX"), batman.tags);
        assertEquals(Arrays.asList("10:15"), catalog.getItem(2).times);
        // An index past the end gives null, not an exception.
        assertEquals(null, catalog.getItem(3));
    }

    @Test
    public void catalogFilterMatchesTitlesIgnoringCaseAndABlankQueryRestoresAll() throws Exception {
        ItemCatalog catalog = catalog();
        // filterItems changes the same list getItems returned, so the test keeps that reference
        // and reads it after each call.
        List<CatalogItem> live = catalog.getItems();
        // The query is trimmed and matched ignoring case, so " MAN " finds Batman and Spider-Man
        // but not Dune.
        catalog.filterItems(" MAN ");
        assertEquals(Arrays.asList("Batman", "Spider-Man"), titles(live));
        // A null query leaves the previous filter in place, while a blank one restores all three
        // items.
        catalog.filterItems(null);
        assertEquals(2, live.size());
        catalog.filterItems("  ");
        assertEquals(Arrays.asList("Batman", "Dune", "Spider-Man"), titles(live));
        catalog.clear();
        assertTrue(live.isEmpty());
    }

    @Test
    public void bookingListDropsPendingAndPutsEndedBeforeActiveEachByDate() throws Exception {
        BookingList list = new BookingList();
        // Trace: P is dropped for its " Pending" status despite the leading space. B and A are
        // upcoming and come first by date, then the 2020 booking C, then the canceled D, giving B,
        // A, C, D.
        list.loadBookings(json("{'items':["
                + "{'id':'a','title':'A','options':{'booking_date':'2099-01-02 20:00:00'}},"
                + "{'id':'d','title':'D','options':{'booking_date':'2098-05-05 20:00:00','canceled':true}},"
                + "{'id':'c','title':'C','options':{'booking_date':'2020-01-01 20:00:00','booking_datef':'01.01.2020'}},"
                + "{'id':'p','title':'P','options':{'booking_date':'2099-01-01 10:00:00','status':' Pending'}},"
                + "{'id':'b','title':'B','tags':['2 x Adult',''],'options':{'booking_date':'2099-01-01 20:00:00'}}]}"));
        assertEquals(Arrays.asList("B", "A", "C", "D"), titles(list.getBookings()));
        BookingSummary b = list.getBooking(0), c = list.getBooking(2), d = list.getBooking(3);
        assertEquals(Arrays.asList("2 x Adult"), b.tags);
        assertFalse(b.past || b.canceled || b.firstPast);
        // Only C is past, so it also gets firstPast and shows the booking_datef text; the canceled
        // D gets neither past flag.
        assertTrue(c.past && c.firstPast && !c.canceled);
        assertEquals("01.01.2020", c.dateText);
        assertTrue(d.canceled && !d.past && !d.firstPast);
    }

    @Test
    public void bookingListKeepsItsContentWhenAnItemHasNoOptions() throws Exception {
        BookingList list = new BookingList();
        list.loadBookings(json("{'items':[{'id':'a','title':'A','options':{'booking_date':'2099-01-02 20:00:00'}}]}"));
        // The second load has an item with no options, and the expected result is the first load's
        // content, so the whole second load is rejected.
        list.loadBookings(json("{'items':[{'id':'b','title':'B','options':{'booking_date':'2099-01-03 20:00:00'}},{'id':'x'}]}"));
        assertEquals(Arrays.asList("A"), titles(list.getBookings()));
    }

    @Test
    public void movieDetailsReadsPeopleTrailerAndValidShowTimes() throws Exception {
        // The time zone is applied before parsing so the hours below read as they are written in
        // the fixture.
        DateUtils.applyTimeZone();
        MovieDetails movie = new MovieDetails();
        // Trace: the session with id 0 is dropped, and the padded date of S11 is still read,
        // leaving S11 and S12.
        movie.parseItem(json("{'item':{'id':'7','vista_id':'HO7','title':'Dune','description_short':'Sand',"
                + "'booking_closing_time':30,'options':{'trailer':'yt1','people':{'director':'Villeneuve','actors':['Zendaya','Chalamet']}},"
                + "'schedule':[{'id':11,'session_id':'S11','date':' 2025-03-01 18:30:00 ','day_of_week':6,'seats_available':40,'screen_number':2,'screen_name':'Sala 2'},"
                + "{'id':0,'session_id':'S0','date':'2025-03-01T19:00:00'},{'id':12,'session_id':'S12','date':'2025-03-01T21:00:00'}]}}"));
        assertEquals("HO7", movie.vistaId);
        assertEquals("Sand", movie.shortDescription);
        assertEquals(30, movie.bookingClosingTime);
        assertEquals("yt1", movie.trailer);
        assertEquals("Villeneuve", movie.director);
        // Actor names are joined with ", ".
        assertEquals("Zendaya, Chalamet", movie.actors);
        assertEquals(2, movie.schedule.size());
        assertEquals("S11", movie.schedule.get(0).sessionId);
        assertEquals("18:30", DateUtils.formatHourMinute(movie.schedule.get(0).date));
        assertEquals("Sala 2", movie.schedule.get(0).screenName);
        assertEquals(40, movie.schedule.get(0).seatsAvailable);
        assertEquals("S12", movie.schedule.get(1).sessionId);
    }

    @Test
    public void bookingReadsOptionsAndWritesOneLinePerTicket() throws Exception {
        DateUtils.applyTimeZone();
        Booking booking = new Booking();
        booking.parseBooking(json("{'item':{'id':'5','title':'Dune','options':{'booking_number':'BN1','booking_id':'VB1',"
                + "'booking_date':'2025-03-01 18:30:00','total_price':52.5,'barcode':'123','paid':true,"
                + "'tickets':[{'quantity':'2','type':'Adult','seat_row_id':'F','seat_number':'12'},{'quantity':'1','type':'Child','seat_row_id':'F','seat_number':'13'}]}}}"));
        assertEquals("5", booking.id);
        assertEquals("BN1", booking.bookingNumber);
        assertEquals("VB1", booking.bookingId);
        assertEquals(52.5, booking.totalPrice, 0);
        assertEquals("123", booking.barcode);
        assertTrue(booking.paid);
        assertFalse(booking.canceled);
        assertEquals("01.03.2025 18:30",
                DateUtils.formatDotDate(booking.bookingDate) + " " + DateUtils.formatHourMinute(booking.bookingDate));
        // Each ticket becomes "quantity x type (row seat)", so F and 12 give "2 x Adult (F12)".
        assertEquals(Arrays.asList("2 x Adult (F12)", "1 x Child (F13)"), booking.tickets);
    }
}
