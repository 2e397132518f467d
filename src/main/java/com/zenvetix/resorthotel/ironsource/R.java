package com.zenvetix.resorthotel.ironsource;

/** Class Resource. */
public final class R
{
    /** Private constructor. */
    private R() {}
}
