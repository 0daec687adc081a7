package matt.parsers.json;

/**
 * The <code>JSONString</code> interface allows a <code>toJSONString()</code>
 * method so that a class can change the behavior of
 * <code>JSONObject.write( out )</code>, <code>JSONArray.write( out )</code>,
 * <code>JSONObject.toString( indentFactor )</code>, and
 * <code>JSONArray.toString( indentFactor )</code>. The <code>toJSONString</code>
 * method will be used instead of the default behavior of using the Object's
 * <code>toString()</code> method and quoting the result.
 */
public interface JSONString extends org.json.JSONString {
	/**
	 * The <code>toJSONString</code> method allows a class to produce its own JSON
	 * serialization.
	 * 
	 * @return A strictly syntactically correct JSON text.
	 */
	String toJSONString();
}
