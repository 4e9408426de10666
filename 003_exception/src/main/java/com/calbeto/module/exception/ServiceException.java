package com.calbeto.module.exception;

/**
 * Errors returned from a service, carrying a response code.
 */

public interface ServiceException {
    public int getResponseCode();
    /**
     * In RuntimeServiceException, this and getServerStackTrace return null until their setters
     * run.
     */
    public String getCorrelationId();
    public String getServerStackTrace();
}
