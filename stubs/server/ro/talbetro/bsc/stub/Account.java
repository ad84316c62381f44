package ro.talbetro.bsc.stub;

/** The stand-in's accounts, login, sign-up, profiles, settings, contact and web pages. */
class Account {

    static void register(StubServer s) {
    }
}
