package ro.talbetro.bsc.stub;

/** The stand-in's gift cards and card orders. */
class Vouchers {

    static void register(StubServer s) {
    }
}
