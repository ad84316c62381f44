package ro.talbetro.bsc.stub;

/** The stand-in's promo codes, receipts and parking tickets. */
class Scans {

    static void register(StubServer s) {
    }
}
