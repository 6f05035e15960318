package com.garsavex.migration;

/**
 * Exception thrown during a migration that could cause data corruption.
 */
public final class UnrecovarableMigrationException extends RuntimeException {
    /**
     * Constructs an {@link UnrecovarableMigrationException}.
     *
     * @param detailMessage message describing the problem.
     * @param throwable     the original error.
     */
    public UnrecovarableMigrationException(String detailMessage, Throwable throwable) {
        // Keeps the cause so the failing database or parse error stays visible in the stack trace.
        super(detailMessage, throwable);
    }
}
