package ro.talbetro.bsc.stub;

/** The stand-in's the Zen parking API under api/ and the backend's zen/payments and zen/pay. */
class Zen {

    static void register(StubServer s) {
    }
}
