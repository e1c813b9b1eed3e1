package com.cyvodex.jdbc.preparser;

/** A lexeme of the SQL text and its kind. */
class Token {
	/**
	 * A lexeme is either a constant or an identifier; there is no other kind.
	 */
	enum TOKEN { CONSTANT, ID }
}
