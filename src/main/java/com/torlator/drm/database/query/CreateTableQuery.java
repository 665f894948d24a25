/*
 * Fluent contract for a create-table statement: each call adds one column definition and returns
 * the builder so column calls can be chained.
 */
package com.torlator.drm.database.query;

public interface CreateTableQuery extends EmptyQueryBuilder {
	CreateTableQuery newAttribute(String name, SqlDatatype sqlDatatype);

	CreateTableQuery newAttributeNotNull(String name, SqlDatatype sqlDatatype);

	CreateTableQuery newAttributeUniqueNotNull(String name,
			SqlDatatype sqlDatatype);

	CreateTableQuery newPrimaryKey(String name, SqlDatatype sqlDatatype);

}
