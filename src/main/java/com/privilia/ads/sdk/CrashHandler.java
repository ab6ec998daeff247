/*
 * Logs any uncaught exception, then passes it to the default handler that was installed when this
 * object was created.
 */
package com.privilia.ads.sdk;

final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    /**
     * Build it before installing it as the default, or it would capture itself.
     */
    public CrashHandler() {
        this.uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logging.e("CrashHandler", "uncaughtException: " + thread.getName() + " " + throwable.getMessage(), throwable);
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, throwable);
        }
    }
}
