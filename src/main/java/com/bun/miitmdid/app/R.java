package com.bun.miitmdid.app;

public final class R {

    private R() {
    }
}
