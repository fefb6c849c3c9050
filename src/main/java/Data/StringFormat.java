/*
 * Builds numbered sub-entry names from a template with one or two "%d" slots and a format of one
 * or two operator terms such as "+1" or "*2,+3". decodeSubName splits the template into left,
 * middle and right text and keeps the operators and operands in static fields. synSubName then
 * fills each slot from a sub id using those fields, so decodeSubName must run first and all
 * callers share one decoded state. nameFormatCheck and formatCheck validate a name and format
 * pair.
 */
package Data;

public class StringFormat
{
	static int m_iFirst;
	static char m_cFirst;
	static int m_iSecond;
	static char m_cSecond;
	static String m_strLeft;
	static String m_strMiddle;
	static String m_strRight;
	
	public static void decodeSubName(String strName, String strFormat)
	{
		// Clears both operands so a term left over from an earlier decode cannot leak into
		// synSubName.
		m_iFirst = -1;
		m_iSecond = -1;
		// With no format, the name is used unchanged for every sub id.
		if(null == strFormat || strFormat.length() <= 0) {
			m_strLeft = strName;
			m_iFirst = -1;
		} else {
			int iPos = strFormat.indexOf(',');
			if(-1 == iPos) {
				// "+1" splits into the operator '+' and the operand 1.
				m_cFirst = strFormat.charAt(0);
				String strTemp = strFormat.substring(1, strFormat.length());
				m_iFirst = Integer.parseInt(strTemp);
				m_iSecond = -1;
				m_strLeft = "";
				iPos = strName.indexOf("%d");
				if(iPos != 0) {
					m_strLeft = strName.substring(0, iPos);
				}
				m_strRight = "";
				if(iPos+2 != strName.length()) {
					m_strRight = strName.substring(iPos+2, strName.length());
				}
			} else {
				String sFirst = strFormat.substring(0, iPos);
				String sSecond = strFormat.substring(iPos+1, strFormat.length());
				m_cFirst = sFirst.charAt(0);
				String strTemp = sFirst.substring(1, sFirst.length());
				m_iFirst = Integer.parseInt(strTemp);
				m_cSecond = sSecond.charAt(0);
				m_iSecond = Integer.parseInt(sSecond.substring(1, sSecond.length()));
				m_strLeft = "";
				iPos = strName.indexOf("%d");
				if(iPos != 0) {
					m_strLeft = strName.substring(0, iPos);
				}
				// The second "%d" is searched in the text after the first one; "Zone %d-%d" gives
				// left "Zone ", middle "-" and right "".
				strTemp = strName.substring(iPos+2, strName.length());
				m_strMiddle = "";
				iPos = strTemp.indexOf("%d");
				if(iPos != 0) {
					m_strMiddle = strTemp.substring(0, iPos);
				}
				m_strRight = "";
				if(iPos+2 != strTemp.length()) {
					m_strRight = strTemp.substring(iPos+2, strTemp.length());
				}
			}
		}
	}
	public static String synSubName(int iSubId)
	{
		String strSubName = m_strLeft;
		// With the format "*2,+1" and the name above, sub id 3 gives "Zone 6-4".
		if(-1 != m_iFirst) {
			int iFirst = calculateFormula(iSubId, m_cFirst, m_iFirst);
			if(-1 != m_iSecond) {
				int iSecond = calculateFormula(iSubId, m_cSecond, m_iSecond);
				strSubName = m_strLeft + iFirst+m_strMiddle+iSecond + m_strRight;
			} else {
				strSubName = m_strLeft + iFirst + m_strRight;
			}
		}
		return strSubName;
	}
	/**
	 * Any unrecognised operator falls back to addition.
	 */
	private static int calculateFormula(int iSubId, char ch, int iValue)
	{
		switch(ch)
		{
			case '+':
				return iSubId + iValue;
			case '-':
				return iSubId - iValue;
			case '*':
				return iSubId * iValue;
			case '/':
				return iSubId / iValue;
			case '%':
				return iSubId % iValue;
			default:
				break;
		}
		return iSubId + iValue;
	}
	
	/**
	 * True when there is no format, or when the format passes formatCheck and its term count
	 * matches the name: no "%d" fails, two "%d" need a comma, and one "%d" must have none.
	 */
	public static boolean nameFormatCheck(String nameString, String formatString)
	{
		boolean result = false;
		if(null == formatString || formatString.length() <= 0)
			result = true;
		else {
			int iFormatPos = formatString.indexOf(',');
			int iNamePos = nameString.indexOf("%d");
			//格式检查
			if(formatCheck(formatString)) {
				if(-1 == iNamePos) {
					//名字没有%d，不能有补偿因子
					return result;
				} else {
					//格式字符包含二个补偿因子
					iNamePos = nameString.indexOf("%d", iNamePos+2);
					if(-1 == iNamePos) {
						if(-1 != iFormatPos) {
							return result;
						}
					} else {
						if(-1 == iFormatPos) {
							return result;
						}
					}
				}
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Accepts "opN" or "opN,opN", where op is one of + - * / % and N passes Common.isNumberString;
	 * a divisor of zero after '/' is rejected.
	 */
	public static boolean formatCheck(String formatString)
	{
		boolean result = false;
		if(null == formatString || formatString.length() <= 1)
			return result;
		String firstFormat;
		char ch = formatString.charAt(0);
		if(ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%')
		{
			int iPos = formatString.indexOf(',');
			if(-1 != iPos)
			{
				// A comma needs an operator and at least one character before it, plus something
				// after it; "+1,*2" has its comma at 2.
				if(iPos >= formatString.length() - 1 || iPos < 2)
					return result;
				if(formatString.length() < iPos+3)
					return result;
				// Only one comma is allowed.
				if(-1 != formatString.indexOf(',', iPos+1))
					return result;
				firstFormat = formatString.substring(1, iPos);
				if(firstFormat.length() < 1 || !Common.isNumberString(firstFormat))
					return result;
				if(ch == '/' && Integer.parseInt(firstFormat) == 0)
					return result;
				ch = formatString.charAt(iPos+1);
				if(ch != '+' && ch != '-' && ch != '*' && ch != '/' && ch != '%')
					return result;
				String secondFormat = formatString.substring(iPos+2, formatString.length());
				if(!Common.isNumberString(secondFormat))
					return result;
				if(ch == '/' && Integer.parseInt(secondFormat) == 0)
					return result;
			} else {
				firstFormat = formatString.substring(1, formatString.length());
				if(!Common.isNumberString(firstFormat))
					return result;
				ch = formatString.charAt(0);
				if(ch == '/' && Integer.parseInt(firstFormat) == 0)
					return result;
			}
			result = true;
		}
		else
			return result;
		return result;
	}
}
