/*
 * Holds the two numbers of a DATA_VERSION reply, each 0 to 255 as read unsigned; 1 and 4 print as
 * 1.4.
 */
package selsaria.espressif.response;

/**
 * The device's version, shown as major.minor.
 */
public class SelsariaVersionResponse {
    private final int mMajor;
    private final int mMinor;

    public SelsariaVersionResponse(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    @Override
    public String toString() {
        return mMajor + "." + mMinor;
    }
}
