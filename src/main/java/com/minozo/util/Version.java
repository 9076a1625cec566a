package com.minozo.util;

/**
 * A Version is a four-part version number: major.minor.micro.build.
 */
public final class Version {

    /** The major number */
    private final int major;

    /** The minor number */
    private final int minor;

    /** The micro number */
    private final int micro;

    /** The build number */
    private final int build;

    /**
     * Create a new <code>Version</code>.
     *
     * @param major The major number.
     * @param minor The minor number.
     * @param micro The micro number.
     * @param build The build number.
     */
    public Version(int major, int minor, int micro, int build) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.build = build;
    }

    /**
     * @return the version as text, e.g. "1.0.0.18"
     */
    public String toString() {
        return major + "." + minor + "." + micro + "." + build;
    }
}
