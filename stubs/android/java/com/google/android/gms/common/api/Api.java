// Stand-in for Google Play services' client API (the on-device program can't be had here): names one API a client adds.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
