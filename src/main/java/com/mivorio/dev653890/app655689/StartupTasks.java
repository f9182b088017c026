package com.mivorio.dev653890.app655689;

/**
 * Work the application runs first in onCreate, before ApplicationSetup. It needs no Context.
 */
final class StartupTasks {

    private StartupTasks() {
    }

    /**
     * Nothing runs here yet: the screens and services set up their own state when they start.
     */
    static void run() {
    }
}
