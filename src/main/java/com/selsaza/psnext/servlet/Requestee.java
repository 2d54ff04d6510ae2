package com.selsaza.psnext.servlet;

import com.selsaza.psnext.framework.SessionData;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** 
 *  Base class for objects that handle a servlet request read from
 *  an object stream and answer it on an object output stream.
 */
public abstract class Requestee {
    /**
     * Marker put in front of a Requestee class name; keep the text unchanged, since code that
     * matches names may rely on it.
     */
    public static final String prefix = "reqeeclass:";

    /** 
     *  Reads the request from the input stream and writes the answer
     *  to the output stream.
     */
    public abstract void handleRequest(ObjectInputStream ois,
        ObjectOutputStream oos, SessionData sd) throws Exception;
}
