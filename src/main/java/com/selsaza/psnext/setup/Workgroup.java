package com.selsaza.psnext.setup;

/** The workgroup a session works in: the server domain it is logged in to, known by the domain's name. */
public class Workgroup {

    private final String name;

    public Workgroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
