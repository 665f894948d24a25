package com.torlator.drm.database.query;

/**
 * Select contract whose where conditions chain and are joined with "and".
 */
public interface SelectQuery extends EmptyQueryBuilder {

	SelectQuery whereEquals(String attribute, long value);

	SelectQuery whereNotEquals(String attribute, String value);

}
