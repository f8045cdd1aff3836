package com.fenvetia.chuangxue.server;

/** The backend stand-in's paths for ... */
final class UserCentreApi {

    private UserCentreApi() {
    }

    static void register(final BackendServer s) {
    }
}
