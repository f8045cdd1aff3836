package com.fenvetia.chuangxue.server;

/** The backend stand-in's paths for the home page, colleges, communities, nearby people and messages. */
final class HomeApi {

    private HomeApi() {
    }

    static void register(final BackendServer s) {
    }
}
