/*
 * Base unchecked exception for the ServiceException contract: every constructor fixes an int
 * response code beside the usual message and cause. The correlation id and server stack trace
 * start null and stay so until their setters run; the getters return whatever was last set.
 */
package com.calbeto.module.exception;

/**
 * Class used for runtime exception.
 */
public abstract class RuntimeServiceException extends RuntimeException implements ServiceException {

    /**
     * Final and assigned by each constructor, so the code cannot change after the exception is
     * built.
     */
    protected final int responseCode;

    private String correlationId;

    private String serverStackTrace;

    /**
     * Leaves both message and cause null; only subclasses can call it.
     */
    protected RuntimeServiceException(int responseCode) {
		this.responseCode = responseCode;
	}

    public RuntimeServiceException(String message, int responseCode) {
        super(message);
		
		this.responseCode = responseCode;
	}

    public RuntimeServiceException(String message, Throwable cause, int responseCode) {
        super(message, cause);
		
		this.responseCode = responseCode;
	}

    public RuntimeServiceException(Throwable cause, int responseCode) {
        super(cause);
		
		this.responseCode = responseCode;
	}

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    public String getServerStackTrace() {
        return serverStackTrace;
    }

    /**
     * Unlike responseCode, both strings stay mutable after construction.
     */
    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setServerStackTrace(String serverStackTrace) {
        this.serverStackTrace = serverStackTrace;
    }

}
