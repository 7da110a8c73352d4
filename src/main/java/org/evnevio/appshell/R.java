package org.evnevio.appshell;

public final class R {
    private R() {
    }
}
