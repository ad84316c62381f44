// Stand-in for the Facebook SDK's com.facebook.Profile (facebook-core), which is not served here.
// No profile is fetched (that needs the Graph API), so none exists unless a test creates one.
package com.facebook;

public final class Profile {
    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
