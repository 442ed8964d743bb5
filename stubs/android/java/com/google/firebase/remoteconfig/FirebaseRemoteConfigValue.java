// Stand-in for Firebase Remote Config (not served here): one value, read in the type asked for.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {

    double asDouble();

    long asLong();

    boolean asBoolean();

    String asString();
}
