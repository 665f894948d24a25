/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.torlator.drm.protocol.data;

public class FilterCombination {
}
