package com.selsaza.psnext.util;

/**
 * Runnable that builds and shows a NimbusTest window when run.
 */
public final class NimbusTest$1 implements Runnable {

    @Override
    public void run() {
        new NimbusTest();
    }
}
