package com.fenvetia.chuangxue.server;

/** The backend stand-in's paths for the shop, orders, payment and addresses. */
final class ShopApi {

    private ShopApi() {
    }

    static void register(final BackendServer s) {
    }
}
