package com.selsaza.webservices.common;

/**
 * XML schema data types of the values of user defined fields.
 */
public enum XSDDataType {

    BOOLEAN,
    DATE,
    DATE_TIME,
    DOUBLE,
    INT,
    STRING,
    TIME;
}
