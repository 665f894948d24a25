/*
 * Column types, written into create-table statements by their constant names.
 */
package com.torlator.drm.database.query;

public enum SqlDatatype {

	INTEGER, TEXT, BLOB, REAL, NUMBER;
}
