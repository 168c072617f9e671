package com.evdero.admob;

public final class R {
    private R() {}
}
