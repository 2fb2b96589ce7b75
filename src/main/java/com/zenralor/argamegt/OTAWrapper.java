/*
 * Declares an empty public class with no fields or behavior.
 */
package com.zenralor.argamegt;

public class OTAWrapper {
}
