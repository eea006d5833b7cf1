/*
 * Declares an empty class with no fields or methods.
 */
package com.talmetia.peacetv.widget;

public class EmoticonsContainer {
}
