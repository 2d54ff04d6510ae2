/*
 * Holds a program version in four parts: major, minor and nano are ints that default to 0 when
 * unset, and micro is text.
 */
package com.selsaza.webservices.common;

/**
 * A program version: major, minor, micro and nano parts.
 */
public class SelsazaVersion {

    protected int major;
    protected int minor;
    /**
     * Unlike the other three parts, micro is a String, so it stays null until set and can hold
     * non-numeric text.
     */
    protected String micro;
    protected int nano;

    public int getMajor() {
        return major;
    }

    public void setMajor(int value) {
        this.major = value;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int value) {
        this.minor = value;
    }

    public String getMicro() {
        return micro;
    }

    public void setMicro(String value) {
        this.micro = value;
    }

    public int getNano() {
        return nano;
    }

    public void setNano(int value) {
        this.nano = value;
    }
}
