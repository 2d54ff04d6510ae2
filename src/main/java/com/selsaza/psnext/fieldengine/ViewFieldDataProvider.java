package com.selsaza.psnext.fieldengine;

public class ViewFieldDataProvider {
    public interface CastVote {
    }
}
