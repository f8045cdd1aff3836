package com.fenvetia.chuangxue.server;

/** The backend stand-in's paths for feedback, the user's class and the promotions. */
final class PromotionApi {

    private PromotionApi() {
    }

    static void register(final BackendServer s) {
    }
}
