// Stand-in for Google Play services' Api: no Play services app exists here, so an API is only a
// name given to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
