package com.selsaza.webservices.common;

/**
 * Kinds of failure a web service response reports.
 */
public enum ExceptionNameType {

    EXTERNAL_FAILURE,
    CONCURRENCY,
    INVALID_DATA,
    PERMISSION,
    LOCK,
    RIGHT,
    SESSION_NOT_FOUND,
    INTERNAL_FAILURE;
}
