/*
 * Shared builder contract: finish seals the statement, and toString renders its SQL text.
 */
package com.torlator.drm.database.query;

public interface EmptyQueryBuilder {

	public abstract String toString();

	public abstract EmptyQueryBuilder finish();

}
