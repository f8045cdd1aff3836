package com.fenvetia.chuangxue.server;

/** The backend stand-in's paths for books, reading, news, help and courses. */
final class BooksApi {

    private BooksApi() {
    }

    static void register(final BackendServer s) {
    }
}
