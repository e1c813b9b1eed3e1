package com.cyvodex.jdbc.preparser;

/** A scanner position to back up to. */
class CheckPoint {
	int m_nIndex;
	int m_nLexemeBegin;

	/**
	 * Preparser passes one back to Scanner.RestoreCheckPoint to rescan from here.
	 */
	CheckPoint(int index, int lexemeBegin) {
		m_nIndex = index;
		m_nLexemeBegin = lexemeBegin;
	}
}
