package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api (play-services-base): names one API and the type of options it
 * takes.
 */
public final class Api<O extends Api.ApiOptions> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    /** Options an API is built with. */
    public interface ApiOptions {
    }
}
