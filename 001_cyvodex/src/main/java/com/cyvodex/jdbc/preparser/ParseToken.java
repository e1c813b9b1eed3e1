package com.cyvodex.jdbc.preparser;

/** The class of one source character, as Scanner.Classify gives it. */
enum ParseToken {
	/**
	 * Preparser's main loop runs until tokEOS is the current token, so the scanner must report it
	 * at the end of the text.
	 */
	tokAMPER, tokARROW, tokASTER, tokATSIGN, tokBQUOTE, tokBSLASH, tokCOLON, tokCOMMA, tokCRLF,
	tokDIGIT, tokDOLLAR, tokDOT, tokDQUOTE, tokEOS, tokEQUAL, tokEXCLA, tokGREAT, tokLBRACE,
	tokLBRACK, tokLESS, tokLETTER, tokLPARN, tokMINUS, tokNEWLN, tokPERCENT, tokPLUS, tokPOUND,
	tokQUEST, tokRBRACE, tokRBRACK, tokRETURN, tokRPARN, tokSEMI, tokSLASH, tokSPACE, tokSQUOTE,
	tokTAB, tokTILDE, tokUNKN, tokUSCORE, tokVBAR
}
