package macromedia.asc;

import java.util.HashSet;
import java.util.Set;

/**
 * AsCaseCheck implements verification of AS identifiers. This is currently used
 * to verify that variables don't have the same name as keywords and for
 * warnings about collisions with v1 reserved words and built-ins.
 * 
 *  
 */

public class AsCaseCheck {
	private AsParse m_parser;

	private Set m_objectSet = new HashSet(); // strings that we've seen from
												// object

	/**
	 * Constructor
	 * 
	 * @param parser
	 *            The main AsParse
	 */
	AsCaseCheck(AsParse parser) {
		m_parser = parser;
	}

	/**
	 * Check an identifier for case and identifier warnings
	 * 
	 * @param identifier
	 *            the identifier to check
	 * @param stream
	 *            Stream to which warnings can be sent
	 * @return <code>false</code> if identifier conflicts with a known name
	 */
	boolean checkIdentifier(String identifier, AsStrStream stream, int lineno) {
		// Identifiers are not checked while a class is parsed and always pass.
		if (m_parser.isParsingClass())
			return true;

		String object = AsMsgsInternal.checkIdentifierForConflict(identifier);

		if (object != null) {
			// Each conflicting name is warned about once per instance, but the identifier is still
			// rejected every time.
			if (!m_objectSet.contains(object)) {
				m_objectSet.add(object);
				// Warning 1082 is used for non-strict mode at version 6 or lower, and 1195
				// otherwise.
				if (!m_parser.getCompiler().getStrictMode()
						&& (m_parser.getCompiler().getVersion() <= 6)) {
					m_parser
							.getCompiler()
							.reportWarning(stream, 1082, lineno, identifier,
									object);
				} else {
					m_parser
							.getCompiler()
							.reportWarning(stream, 1195, lineno, identifier,
									object);
				}
			}

			return false;
		}

		return true;
	}

}
