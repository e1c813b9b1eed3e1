package com.cyvodex.jdbc.preparser;

// Token scanner
class Scanner
{
	String           m_strSource;
	String           m_strUpperSource;
	int              m_nIndex;
	int              m_nSourceLen;
	int              m_nLexemeBegin;

    /**
     * Set by String and ParseBrackets to tell the caller whether the lexeme is a constant or an
     * identifier.
     */
    Token.TOKEN m_tempToken;
    /**
     * Validity flag for the last Number or Hex call. The caller reads it after the returned
     * lexeme.
     */
    boolean m_boolReturn;

    // CurrentToken property
	private ParseToken m_CurrentToken = null;
	ParseToken CurrentTokenGet(){return m_CurrentToken;}
	private void CurrentTokenSet(ParseToken p_eToken){m_CurrentToken = p_eToken;} /* set can never be public! */

	// Current char
	char CurrentChar()
	{
		// Returns '\0' at the end of input. PeekAheadChar does the same.
		if ( m_nIndex >= m_nSourceLen )
			return '\0';

		return m_strSource.charAt(m_nIndex);
	}

	// Constructor
	Scanner()
	{
		Initialize("");
	}

	// Constructor - sets source to scan
	Scanner(String p_strSource)
	{
		Initialize(p_strSource);
	}

	// Create check point for later backup
	CheckPoint CreateCheckPoint()
	{
		return new CheckPoint(m_nIndex, m_nLexemeBegin);
	}

	// Restore from a check point
	void RestoreCheckPoint(CheckPoint p_CP)
	{
		// Backing up one position lets NextToken step forward onto the saved index and re-classify
		// the current token there. Restoring the index directly would leave the current token
		// stale.
		m_nIndex		 = p_CP.m_nIndex - 1;
		m_nLexemeBegin  = p_CP.m_nLexemeBegin;
		NextToken();
	}

	// Start recording lexeme
	void BeginLexeme()
	{
		m_nLexemeBegin = m_nIndex;
	}

	// End recording lexeme
	String EndLexeme()
	{
		int t_nLexemeLen = m_nIndex - m_nLexemeBegin;

		// Returns an empty string instead of throwing when the lexeme start lies past the current
		// index.
		if (t_nLexemeLen < 0)
			return "";

		return m_strSource.substring(m_nLexemeBegin, m_nLexemeBegin + t_nLexemeLen);
	}

	// End recording lexeme
	// don't upper case if target function's parm is case-sensitive
	String EndUpperLexeme()
	{
		int t_nLexemeLen = m_nIndex - m_nLexemeBegin;

		if (t_nLexemeLen < 0)
			return "";

		// These offsets come from the original source; the upper-cased copy keeps every character
		// at the same position.
		return m_strUpperSource.substring(m_nLexemeBegin, m_nLexemeBegin + t_nLexemeLen);
	}

	// Advance to next token
	ParseToken NextToken()
	{
		// Once the index reaches the source length, NextToken does nothing and keeps returning
		// tokEOS. This is why Skip and the scanning loops cannot run past the end.
		if ( m_nIndex != m_nSourceLen )
		{
			m_nIndex++;

			if ( m_nIndex >= m_nSourceLen)
			{
				CurrentTokenSet(ParseToken.tokEOS);
			}

			else
				CurrentTokenSet(Classify(m_strSource.charAt(m_nIndex)));
		}

		return CurrentTokenGet();
	}

	// Peek next token
	ParseToken PeekNextToken()
	{
		return PeekAhead(1);
	}

	// Peek next next token
	ParseToken PeekNextNextToken()
	{
		return PeekAhead(2);
	}

	// Peek next char
	char PeekNextChar()
	{
		return PeekAheadChar(1);
	}

	// Peek next next char
	char PeekNextNextChar()
	{
		return PeekAheadChar(2);
	}

	// Skip to end of line
	void SkipToEndOfLine()
	{
		// Stops on the newline token without consuming it. If the current token is already a
		// newline, nothing moves.
		while (!IsNewLine(CurrentTokenGet()))
		{
			NextToken();

			if (CurrentTokenGet() == ParseToken.tokEOS)
				break;
		}
	}

	// Returns true if token is a newline
	boolean IsNewLine(ParseToken p_eToken)
	{
		switch (p_eToken)
		{
			case tokNEWLN:
			case tokCRLF:
			case tokRETURN:
				return true;
			default:
				return false;
		}
	}

	// Returns true if token is whitespace
	boolean IsWhitespace(ParseToken p_eToken)
	{
		switch (p_eToken)
		{
			case tokNEWLN:
			case tokCRLF:
			case tokRETURN:
			case tokTAB:
			case tokSPACE:
				return true;
			default:
				return false;
		}
	}

	// Skip all whitespace
	void SkipWhitespace()
	{
		while (IsWhitespace(CurrentTokenGet()))
		{
			NextToken();

			if (CurrentTokenGet() == ParseToken.tokEOS)
				break;
		}
	}

	// Skip N tokens
	void Skip(int t_nTokens)
	{
		for (int t_i = 0; t_i < t_nTokens; t_i++)
		{
			NextToken();
		}
	}

	// Parse a keyword
	String Keyword()
	{
		BeginLexeme();

		while (CurrentTokenGet() == ParseToken.tokLETTER)
		{
			NextToken();
		}

        return EndLexeme();
	}

	// Skips to the end of an asterisk slash comment ( */ )
	boolean Comment()
	{
		boolean t_bRet = false;

		while (CurrentTokenGet() != ParseToken.tokEOS)
		{
			if (ParseToken.tokASTER == CurrentTokenGet() && ParseToken.tokSLASH == PeekNextToken())
			{
				Skip(2);	// 2 tokens to skip comment indicator
				t_bRet = true;
				break;
			}

			NextToken();
		}

		return t_bRet;
	}

	// Parse a number
	String Number()
	{
        // Lexeme includes the sign. A lone "-" or "." is accepted with the flag still true.
        m_boolReturn = true;

		// optional plus/minus
		BeginLexeme();

		if (ParseToken.tokMINUS == CurrentTokenGet() || ParseToken.tokPLUS == CurrentTokenGet())
		{
			NextToken();
		}

		// an arbitrary number of digits
		while (ParseToken.tokDIGIT == CurrentTokenGet())
		{
			NextToken();
		}

		// a period followed by zero or more digits
		if (ParseToken.tokDOT == CurrentTokenGet())
		{
			NextToken();

			while (ParseToken.tokDIGIT == CurrentTokenGet())
			{
				NextToken();
			}
		}

		// an exponent followed by +/- is present
		if (ParseToken.tokLETTER == CurrentTokenGet() && ('E' == CurrentChar() || 'e' == CurrentChar()))
		{
			NextToken();

			if (ParseToken.tokPLUS == CurrentTokenGet() || ParseToken.tokMINUS == CurrentTokenGet())
			{
				NextToken();
			}

			// must be a digit
			if (ParseToken.tokDIGIT != CurrentTokenGet())
            {
                // The 'E' and any sign stay in the lexeme. For example, "1e+" returns "1e+" with
                // the flag false.
                m_boolReturn = false;
            }

			else
            {
                while (ParseToken.tokDIGIT == CurrentTokenGet())
                {
                    NextToken();
                }
            }

		}

		return EndLexeme();
	}

	// Get Hexadecimal value
	// ex: 0x2AH
	String Hex()
	{
        m_boolReturn = true;

		if(CurrentChar() == '0')
        {
            char c = PeekAheadChar(1);

            if(c == 'X' || c == 'x')
            {
                BeginLexeme();
                // Takes every following digit and letter, not only A-F. For example, "0x2AH"
                // returns "0x2AH".
                do
                {
                    NextToken();
                }
                while(CurrentTokenGet() == ParseToken.tokDIGIT || CurrentTokenGet() == ParseToken.tokLETTER);

                return EndLexeme();
			}
		}

        m_boolReturn = false;

		return EndLexeme();
	}

	// Parse a string - return lexeme with doubled quotes embedded
	String String(boolean p_bDelimitedIdentifiers)
	{
		m_tempToken = null;

		BeginLexeme();
		// The opening quote token is also the closing one. A doubled quote counts as an embedded
		// quote and does not end the string. For example, 'it''s' returns 'it''s' with its quotes.
		ParseToken t_eToken = CurrentTokenGet();
		NextToken();

		// An unterminated string runs to the end of input and returns everything scanned.
		while (ParseToken.tokEOS != CurrentTokenGet())
		{
			if ( t_eToken == CurrentTokenGet() )
			{
				if ( t_eToken == PeekNextToken())
				{
					Skip(2);
				}

				else
				{
					NextToken();
					break;
				}
			}
			else
				NextToken();
		}

		String t_strRet = EndLexeme();

		// An empty quoted pair is always a constant, even when delimited identifiers are enabled.
		if("\"\"".equals(t_strRet)||"''".equals(t_strRet))
        {
            m_tempToken = Token.TOKEN.CONSTANT;
        }
		else
        {
            // A lexeme that does not start with a single quote becomes an identifier only when
            // delimited identifiers are enabled.
            if(!t_strRet.startsWith("'")&&false!=p_bDelimitedIdentifiers)
            {
                m_tempToken = Token.TOKEN.ID;
            }
            else
            {
                m_tempToken = Token.TOKEN.CONSTANT;
            }
        }

		return t_strRet;
	}

	// Parse a string - return lexeme without bracket chars embedded
	String ParseBrackets(boolean p_bDelimitedIdentifiers)
	{
		m_tempToken = null;

		// Steps past '['. The text up to ']' is wrapped in double quotes, so [my col] returns "my
		// col" with the quotes.
		NextToken();
		BeginLexeme();

		while (ParseToken.tokEOS != CurrentTokenGet() && ParseToken.tokRBRACK != CurrentTokenGet())
		{
			NextToken();
		}

		String t_strRet = "\"" + EndLexeme() + "\"";
		NextToken();

		m_tempToken = Token.TOKEN.ID;

		return t_strRet;
	}

	// Parse a variable
	String Variable()
	{
		// scan an identifier (explicit letters, digits and underscore
		BeginLexeme();

		// If the first token is not a letter, nothing is consumed and an empty string is returned.
		if (ParseToken.tokLETTER == CurrentTokenGet())
		{
			do
			{
				NextToken();
			}
			while(CurrentTokenGet() == ParseToken.tokDIGIT || CurrentTokenGet() == ParseToken.tokLETTER || CurrentTokenGet() == ParseToken.tokUSCORE);
		}

		return EndLexeme();
	}

	// Parse an Identifier
	String Identifier()
	{
		// scan an identifier (explicit letters, digits and underscore
		BeginLexeme();

		ParseToken t_eToken = CurrentTokenGet();
		// '%' may only start an identifier. '&' and '@' are allowed only after the first
		// character.
		if (ParseToken.tokLETTER == t_eToken || ParseToken.tokPERCENT == t_eToken || ParseToken.tokDOLLAR == t_eToken || ParseToken.tokPOUND == t_eToken || ParseToken.tokUSCORE == t_eToken)
		{
			boolean t_bQuitLoop = false;

			do
			{
				switch (NextToken())
				{
					case tokLETTER:		// letter
					case tokDIGIT:	    // or digit
					case tokUSCORE:	    // or underscore
					case tokAMPER:		// or ampersand
					case tokDOLLAR:	    // or dollar
					case tokPOUND:      // or pound
					case tokATSIGN:		// or atsign
						break;

					default:

						t_bQuitLoop = true;	// end of identifier
				}
			}
			while (false == t_bQuitLoop);
		}

		return EndLexeme();
	}

	private void Initialize(String p_strSource)
	{
		m_strSource 	= p_strSource;
		// upper-cased one char at a time, so that the offsets match (a sharp s stays one char)
		char[] t_upper = p_strSource.toCharArray();
		for (int i = 0; i < t_upper.length; i++)
			t_upper[i] = Character.toUpperCase(t_upper[i]);
		m_strUpperSource = new String(t_upper);
		m_nSourceLen 	= p_strSource.length();
		// Starts one before the first character so the NextToken call below lands on index 0. For
		// an empty source that call sets tokEOS at once.
		m_nIndex 		= -1;    // to compensate for initial next token, will be zero
		m_nLexemeBegin  = 0;

		NextToken();
	}

	private ParseToken PeekAhead(int p_nChars)
	{
		int t_nOffset = m_nIndex + p_nChars;

		if (t_nOffset >= m_nSourceLen)
			return ParseToken.tokEOS;

		return Classify(m_strSource.charAt(t_nOffset));
	}

	private char PeekAheadChar(int p_nChars)
	{
		int t_nOffset = m_nIndex + p_nChars;

		if (t_nOffset >= m_nSourceLen)
			return '\0';

		return m_strSource.charAt(t_nOffset);
	}

	private ParseToken Classify(char p_ch)
	{
		// Eliminate any non-ascii chars
		if (p_ch < 128)
		{
			// Locate the token
			return s_tokenTab[p_ch];
		}
		else
		{
			// Every character above 127 counts as a letter except the non-breaking space. That is
			// why the table has exactly 128 entries.
			if (0xa0 == p_ch)
				return ParseToken.tokSPACE; // Non-breaking space
			else
				return ParseToken.tokLETTER; // Letter
		}

	}


	// Ends the lexeme, first taking in one following bracket or comparison character
	String checkForNotPredicates()
	{
		// Takes in one following bracket, comparison or '!' character before ending the lexeme.
		// Otherwise the lexeme ends where it is.
		if (!this.IsWhitespace(this.CurrentTokenGet()))
		{
			switch (this.CurrentTokenGet())
			{
				case tokRBRACK:
				case tokLBRACK:
				case tokEQUAL:
				case tokGREAT:
				case tokLESS:
				case tokEXCLA:
				{
                    this.NextToken();
                    return this.EndLexeme();
                }
				default:
					break;
			}
		}

		return this.EndLexeme();
	}

	// Tokenizing array
	static ParseToken[] s_tokenTab =
    {
		// (NUL)   (SOH)   (STX)   (ETX)   (EOT)   (ENQ)   (ACK)   (BEL)
		ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN,
		// (BS)    (HT)    (LF)    (VT)    (FF)    (CR)    (SO)    (SI)
		ParseToken.tokUNKN ,ParseToken.tokTAB  ,ParseToken.tokNEWLN,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokRETURN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,
		// (DLE)   (DC1)   (DC2)   (DC3)   (DC4)   (NAK)   (SYN)   (ETB)
		ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,
		// (CAN)   (EM)    (SUB)   (ESC)   (FS)    (GS)    (RS)    (US)
		ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,ParseToken.tokUNKN ,
		// (SP)    !       "       #       $       %       &       '
		ParseToken.tokSPACE,ParseToken.tokEXCLA,ParseToken.tokDQUOTE,ParseToken.tokPOUND,ParseToken.tokDOLLAR,ParseToken.tokPERCENT,ParseToken.tokAMPER,ParseToken.tokSQUOTE ,
		// (        )       *       +       ,       -       .       /
		ParseToken.tokLPARN,ParseToken.tokRPARN,ParseToken.tokASTER,ParseToken.tokPLUS,ParseToken.tokCOMMA,ParseToken.tokMINUS,ParseToken.tokDOT ,ParseToken.tokSLASH ,
		// 0       1       2       3       4       5       6       7
		ParseToken.tokDIGIT,ParseToken.tokDIGIT,ParseToken.tokDIGIT,ParseToken.tokDIGIT,ParseToken.tokDIGIT,ParseToken.tokDIGIT,ParseToken.tokDIGIT,ParseToken.tokDIGIT ,
		// 8       9       :       ;       <       =       >       ?
		ParseToken.tokDIGIT,ParseToken.tokDIGIT,ParseToken.tokCOLON,ParseToken.tokSEMI,ParseToken.tokLESS,ParseToken.tokEQUAL,ParseToken.tokGREAT,ParseToken.tokQUEST ,
		// @       A       B       C       D       E       F       G
		ParseToken.tokATSIGN ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,
		// H       I       J       K       L       M       N       O
		ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,
		// P       Q       R       S       T       U       V       W
		ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,
		// X       Y       Z       [       \       ]       ^       _
		ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLBRACK ,ParseToken.tokBSLASH ,ParseToken.tokRBRACK ,ParseToken.tokARROW ,ParseToken.tokUSCORE ,
		// `       a       b       c       d       e       f       g
		ParseToken.tokBQUOTE ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,
		// h       i       j       k       l       m       n       o
		ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,
		// p       q       r       s       t       u       v       w
		ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,
		// x       y       z       {       |       }       ~       DEL
		ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLETTER ,ParseToken.tokLBRACE ,ParseToken.tokVBAR ,ParseToken.tokRBRACE ,ParseToken.tokTILDE ,ParseToken.tokUNKN
	};

};
