package it.cup2000;

/**
 * Search condition kinds. NOT_EQUALS is written differently in Oracle and PostgreSQL.
 */
public enum SearchEnum {
	/** null. */ NULL,
    /** not null. */ NOT_NULL,
    /** =. */ EQUALS,
    /** != (oracle) o <> (postgresql). */ NOT_EQUALS,
    /** >. */ GREATER_THAN,
    /** >=. */ GREATER_THAN_OR_EQUAL,
    /** <. */ LESS_THAN,
    /** <=. */ LESS_THAN_OR_EQUAL,
    /** like. */ LIKE,
    /** full like. */ FULL_LIKE
}
