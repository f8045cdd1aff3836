package com.fenvetia.chuangxue.server;

/** The backend stand-in's paths for ... */
final class HomeApi {

    private HomeApi() {
    }

    static void register(final BackendServer s) {
    }
}
