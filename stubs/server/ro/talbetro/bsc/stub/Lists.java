package ro.talbetro.bsc.stub;

/** The stand-in's lists, item details and notifications (issue: home, lists, item details). */
class Lists {

    static void register(StubServer s) {
    }
}
