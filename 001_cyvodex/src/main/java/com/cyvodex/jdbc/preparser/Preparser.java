package com.cyvodex.jdbc.preparser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Preparses a statement's SQL before it goes to the server: finds its first keyword, turns a
 * {call ...} or {?=call ...} escape into CALL, and replaces the number and string literals of a
 * SELECT, INSERT, UPDATE or DELETE by parameter markers where they are values (after WHERE,
 * VALUES, SET, HAVING or ON, and not after SELECT, FROM, ORDER, GROUP, TOP, AS, INTO, LIMIT,
 * OFFSET or FETCH, which hold names, sizes and counts).
 */
public class Preparser {
	/** the SQL to send */
	public final String sql;
	/** the first keyword in upper case; CALL for a call escape */
	public final String keyword;
	/** true for {?=call ...}: the first marker is the return value */
	public final boolean returnValue;
	/** one entry per marker in order: null for a ? of the user, else the literal it replaced */
	public final List<Object> markers = new ArrayList<Object>();

	public Preparser(String text, boolean delimitedIds) {
		Scanner sc = new Scanner(text);
		StringBuilder out = new StringBuilder();
		String first = null;
		boolean escape = false;
		boolean ret = false;
		sc.SkipWhitespace();
		// A call escape is recognised only at the first non-blank character; anywhere else a brace
		// is plain SQL.
		if (sc.CurrentTokenGet() == ParseToken.tokLBRACE) {
			CheckPoint start = sc.CreateCheckPoint();
			sc.NextToken();
			sc.SkipWhitespace();
			if (sc.CurrentTokenGet() == ParseToken.tokQUEST) {
				ret = true;
				sc.NextToken();
				sc.SkipWhitespace();
				// The = is optional, so {? call ...} is taken like {?=call ...}.
				if (sc.CurrentTokenGet() == ParseToken.tokEQUAL)
					sc.NextToken();
				sc.SkipWhitespace();
			}
			if ("CALL".equalsIgnoreCase(sc.Keyword())) {
				escape = true;
				first = "CALL";
				out.append("CALL");
				// The return value's marker comes first. No ? is written for it: sql starts with
				// CALL while markers gains an entry.
				if (ret)
					markers.add(null);
			} else {
				// Not a call: ret is reset and the scanner backs up to the brace, which then goes
				// out as an ordinary character.
				ret = false;
				sc.RestoreCheckPoint(start);
			}
		}
		boolean replace = false;
		String lastWord = null;
		char last = ' ';
		while (sc.CurrentTokenGet() != ParseToken.tokEOS) {
			ParseToken t = sc.CurrentTokenGet();
			// Only these statements get literals replaced; first is the first word, so a CALL
			// never does.
			boolean values = first != null && (first.equals("SELECT") || first.equals("WITH") || first.equals("INSERT")
					|| first.equals("UPDATE") || first.equals("DELETE"));
			// With escape set, each } is left out of sql.
			if (t == ParseToken.tokRBRACE && escape) {
				sc.NextToken();
			} else if (t == ParseToken.tokSQUOTE) {
				String s = sc.String(delimitedIds);
				// A string after DATE, TIME, TIMESTAMP, INTERVAL, N or X stays in the text,
				// because that word gives the literal its type.
				boolean typed = lastWord != null && (lastWord.equals("DATE") || lastWord.equals("TIME") || lastWord.equals("TIMESTAMP")
						|| lastWord.equals("INTERVAL") || lastWord.equals("N") || lastWord.equals("X"));
				// An unterminated string, not ending in its quote, is copied as is. Doubled quotes
				// are undone: 'it''s' becomes the marker value it's.
				if (values && replace && !typed && s.length() >= 2 && s.endsWith("'")) {
					markers.add(s.substring(1, s.length() - 1).replace("''", "'"));
					out.append('?');
				} else {
					out.append(s);
				}
				last = '\'';
				lastWord = null;
			} else if (t == ParseToken.tokDQUOTE) {
				out.append(sc.String(delimitedIds));
				last = '"';
				lastWord = null;
			} else if (t == ParseToken.tokQUEST) {
				markers.add(null);
				out.append('?');
				sc.NextToken();
				last = '?';
				lastWord = null;
			} else if (t == ParseToken.tokDIGIT) {
				String n = sc.Number();
				// Numbers after '.' or ':' stay in the text, as do those for which m_boolReturn is
				// false. WHERE a = 5 becomes WHERE a = ? with marker BigDecimal 5.
				if (values && replace && sc.m_boolReturn && last != '.' && last != ':') {
					markers.add(new BigDecimal(n));
					out.append('?');
				} else {
					out.append(n);
				}
				last = '0';
				lastWord = null;
			} else if (t == ParseToken.tokMINUS && sc.PeekNextToken() == ParseToken.tokMINUS) {
				sc.BeginLexeme();
				sc.SkipToEndOfLine();
				out.append(sc.EndLexeme());
			} else if (t == ParseToken.tokSLASH && sc.PeekNextToken() == ParseToken.tokASTER) {
				sc.BeginLexeme();
				sc.Skip(2);
				sc.Comment();
				out.append(sc.EndLexeme());
			} else if (t == ParseToken.tokLETTER || t == ParseToken.tokPERCENT || t == ParseToken.tokUSCORE
					|| t == ParseToken.tokDOLLAR || t == ParseToken.tokPOUND) {
				String word = sc.Identifier();
				lastWord = word.toUpperCase();
				// first is the first word anywhere, even after a leading comment or punctuation.
				if (first == null)
					first = lastWord;
				// replace holds until the next listed word: in WHERE b = 1 AND c = 'x' ORDER BY 2,
				// 1 and 'x' are replaced and 2 is kept.
				switch (lastWord) {
					case "WHERE": case "VALUES": case "SET": case "HAVING": case "ON":
						replace = true;
						break;
					case "SELECT": case "FROM": case "ORDER": case "GROUP": case "TOP": case "AS": case "INTO":
					case "LIMIT": case "OFFSET": case "FETCH":
						replace = false;
						break;
					default:
						break;
				}
				out.append(word);
				last = 'a';
			} else {
				char c = sc.CurrentChar();
				out.append(c);
				sc.NextToken();
				// Whitespace keeps last and lastWord, so a blank between DATE and its string does
				// not break the typed check.
				if (!sc.IsWhitespace(t)) {
					last = c;
					lastWord = null;
				}
			}
		}
		sql = out.toString();
		// Empty when the text holds no word.
		keyword = first == null ? "" : first;
		returnValue = ret;
	}
}
