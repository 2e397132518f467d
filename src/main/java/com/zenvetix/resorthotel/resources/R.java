package com.zenvetix.resorthotel.resources;

public final class R
{
    /** Private constructor. */
    private R() {}

	public static final class mipmap
	{
		// This class is not publicly instantiable.
		private mipmap() {
		}

		public static final int ic_launcher=0x7f0a0002;
	}
}
