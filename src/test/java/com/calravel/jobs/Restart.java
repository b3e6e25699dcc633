package com.calravel.jobs;

import java.security.Permission;

/**
 * App.restart ends the process; in a test run the exit is refused and seen as a SecurityException.
 * As a rule, the exit is refused for the whole test.
 */
public final class Restart extends org.junit.rules.ExternalResource {

    private static SecurityManager previous;

    @Override
    protected void before() {
        forbid();
    }

    @Override
    protected void after() {
        allow();
    }

    @SuppressWarnings("removal")
    private static void forbid() {
        previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    @SuppressWarnings("removal")
    private static void allow() {
        System.setSecurityManager(previous);
    }

    /** Runs the action, which must end in the app's restart. */
    public static void expect(Runnable action) {
        try {
            action.run();
        } catch (SecurityException e) {
            return;
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SecurityException) return;
            }
            throw e;
        }
        throw new AssertionError("the app did not restart");
    }
}
