/*
 * Builds SQL statement text in one StringBuilder. A static factory writes the statement head,
 * chained calls add column definitions or where conditions, and finish appends a closing suffix
 * once. toString calls finish first, so rendering also seals the statement.
 */
package com.torlator.drm.database.query;

public class QueryBuilder implements CreateTableQuery, SelectQuery {

	private StringBuilder sb = new StringBuilder();
	private boolean finished = false;
	private boolean whereClauseAdded = false;
	private boolean requireComma = false;
	/**
	 * Suffix written by finish: createTable passes ");" to close the column list, while the select
	 * factories pass null, so nothing is appended for them.
	 */
	private final String finalString;

	private QueryBuilder(String finalString) {
		this.finalString = finalString;
	}

	private QueryBuilder() {
		this(null);
	}

	/**
	 * The first column gets no separator and each later one a leading comma, e.g.
	 * createTable("t"), newPrimaryKey("id", INTEGER), newAttribute("name", TEXT) renders "create
	 * table t (id INTEGER primary key,name TEXT);".
	 */
	private void checkRequireComma() {
		if (requireComma) {
			append(',');
		}
		requireComma = true;
	}

	/**
	 * Writes " where " before the first condition and " and " before later ones; the where methods
	 * set whereClauseAdded only after calling this.
	 */
	private void checkWhereClause() {
		if (whereClauseAdded) {
			append(" and ");
		} else {
			append(" where ");
		}
	}

	private QueryBuilder append(String s) {
		sb.append(s);
		return this;
	}

	private QueryBuilder append(long value) {
		sb.append(value);
		return this;
	}

	private QueryBuilder append(char c) {
		sb.append(c);
		return this;
	}

	@Override
	public CreateTableQuery newAttribute(String name, SqlDatatype type) {
		checkRequireComma();
		append(name).append(' ').append(type.toString());
		return this;
	}

	@Override
	public CreateTableQuery newAttributeNotNull(String name, SqlDatatype type) {
		checkRequireComma();
		append(name).append(' ').append(type.toString()).append(" not null");
		return this;
	}

	@Override
	public CreateTableQuery newAttributeUniqueNotNull(String name,
			SqlDatatype type) {
		checkRequireComma();
		append(name).append(' ').append(type.toString())
				.append(" unique not null");
		return this;
	}

	@Override
	public CreateTableQuery newPrimaryKey(String name, SqlDatatype type) {
		checkRequireComma();
		append(name).append(' ').append(type.toString()).append(" primary key");
		return this;
	}

	@Override
	public SelectQuery whereEquals(String attribute, long value) {
		checkWhereClause();
		append(attribute);
		append(" = ");
		append(value);
		whereClauseAdded = true;
		return this;
	}

	@Override
	public SelectQuery whereNotEquals(String attribute, String value) {
		checkWhereClause();
		append(attribute);
		append(" <> ");
		// The value is written as given, without quoting, so it must already be in SQL literal
		// form.
		append(value);
		whereClauseAdded = true;
		return this;
	}

	@Override
	public EmptyQueryBuilder finish() {
		// The flag stops repeated toString calls from appending the suffix again.
		if (!finished) {
			if (finalString != null) {
				sb.append(finalString);
			}
			finished = true;
		}
		return this;
	}

	@Override
	public String toString() {
		finish();
		return sb.toString();
	}

	public static SelectQuery selectAll(String tableName) {
		QueryBuilder qb = new QueryBuilder();
		qb.append("select * from ").append(tableName);
		return qb;
	}

	public static SelectQuery selectCount(String tableName) {
		QueryBuilder qb = new QueryBuilder();
		qb.append("select count(*) from ").append(tableName);
		return qb;
	}

	public static CreateTableQuery createTable(String tableName) {
		QueryBuilder qb = new QueryBuilder(");");
		qb.append("create table ").append(tableName).append(" (");
		return qb;
	}

}
