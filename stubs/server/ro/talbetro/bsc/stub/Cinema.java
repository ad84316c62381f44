package ro.talbetro.bsc.stub;

/** The stand-in's the backend's cinema calls and the ticketing API behind Vista/get|post. */
class Cinema {

    static void register(StubServer s) {
    }
}
