package com.selsaza.webservices.common;

/**
 * Time interval of distributed values.
 */
public enum DistributionIntervalType {

    HOUR,
    DAY,
    WEEK,
    MONTH,
    QUARTER,
    YEAR;
}
