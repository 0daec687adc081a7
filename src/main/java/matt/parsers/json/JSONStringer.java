package matt.parsers.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * JSONStringer provides a quick and convenient way of producing JSON text. The
 * texts produced strictly conform to JSON syntax rules. No whitespace is added,
 * so the results are ready for transmission or storage. Each instance of
 * JSONStringer can produce only one string, and the string can be fetched by
 * calling toString.
 **/
public class JSONStringer extends JSONWriter {

	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() {
		// The text accumulates in this in-memory writer so toString can return it.
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the
	 * JSONStringer instance. It will return null if there was a problem in the
	 * construction of the text (such as the calls to array and endArray were not
	 * properly balanced), or if you have used an invalid character (NaN/Infinite).
	 * 
	 * @return The JSON text.
	 **/
	@Override
	public String toString() {
		// Any mode other than 'd' yields null instead of partial text.
		return mode == 'd' ? writer.toString() : null;
	}
}
