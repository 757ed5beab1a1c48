package ch.ktn.edir.rest.ldap;

import java.util.regex.Pattern;

/**
 * Checks and escapes for values that go into LDAP filters and DNs
 */
public final class LdapHelper {

	// An attribute description (RFC 4512) followed by '=', as it starts a further RDN component
	private static final Pattern RDN_START = Pattern.compile("^\\s*([A-Za-z][A-Za-z0-9-]*|[0-9]+(\\.[0-9]+)*)\\s*=.*", Pattern.DOTALL);

	/**
	 * An attribute name is valid when it is not empty and holds none of the characters that
	 * structure a filter: ( ) * \ and NUL.
	 * @param sAttr The attribute name to check
	 * @return True, if the name cannot change the structure of the filter it is put into
	 */
	public static boolean isValidAttributeName(String sAttr) {
		if (sAttr == null || sAttr.length() == 0) {
			return false;
		}
		for (char c : sAttr.toCharArray()) {
			if (c == '(' || c == ')' || c == '*' || c == '\\' || c == '\0') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Escapes a filter value after RFC 4515. '*' stays, so wildcard searches still work.
	 * @param sValue The value to escape
	 * @return The escaped value
	 */
	public static String escapeLdapFilterValue(String sValue) {
		if (sValue == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : sValue.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c"); //$NON-NLS-1$
				break;
			case '(':
				sb.append("\\28"); //$NON-NLS-1$
				break;
			case ')':
				sb.append("\\29"); //$NON-NLS-1$
				break;
			case '\0':
				sb.append("\\00"); //$NON-NLS-1$
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes the RFC 4514 special characters inside the values of a DN or RDN. The '=' of each
	 * component, and a ',' or '+' that starts a further "attr=" component, stay as they are, so a
	 * whole DN such as "ou=b,ou=users,o=demo" passes unchanged.
	 * @param sDn The DN or RDN to escape
	 * @return The escaped DN
	 */
	public static String escapeLdapDnPart(String sDn) {
		if (sDn == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean bInValue = false;
		for (int i = 0; i < sDn.length(); i++) {
			char c = sDn.charAt(i);
			if (!bInValue) {
				sb.append(c);
				bInValue = (c == '=');
			} else if ((c == ',' || c == '+') && RDN_START.matcher(sDn.substring(i + 1)).matches()) {
				sb.append(c);
				bInValue = false;
			} else {
				if (",+\"\\<>;".indexOf(c) >= 0) {
					sb.append('\\');
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
