// Stand-in for the platform library com.bellerex.util.core: constants that code templates read.
package com.bellerex.util.core;

public class BusinessConstants {

    /** deleted column: a row in use */
    public static final String DELETED_NORMAL = "0";

    /** deleted column: a logically deleted row */
    public static final String DELETED_YES = "1";
}
