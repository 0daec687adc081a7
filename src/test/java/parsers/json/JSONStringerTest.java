/*
 * Checks that JSONStringer writes values in call order as compact JSON, returns null from toString
 * while an object is still open, and inserts a JSONString value as the text it returns. The
 * classes in matt.parsers.json get the same JSONString check.
 */
package parsers.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class JSONStringerTest {

	@Test
	void buildsObjectHoldingArray() {
		JSONStringer stringer = new JSONStringer();
		stringer.object().key("files").array().value("sample.bam").value(2).endArray().endObject();
		assertEquals("{\"files\":[\"sample.bam\",2]}", stringer.toString());

		JSONStringer unfinished = new JSONStringer();
		unfinished.object().key("files");
		assertNull(unfinished.toString());
	}

	@Test
	void writesImplementerWithItsOwnText() {
		// The lambda supplies the JSONString text, which must appear unquoted, so the array holds
		// an object rather than a string.
		JSONString run = () -> "{\"run\":1}";
		JSONStringer stringer = new JSONStringer();
		stringer.array().value(run).endArray();
		assertEquals("[{\"run\":1}]", stringer.toString());

		matt.parsers.json.JSONString olderRun = () -> "{\"run\":2}";
		matt.parsers.json.JSONStringer olderStringer = new matt.parsers.json.JSONStringer();
		olderStringer.array().value(olderRun).endArray();
		assertEquals("[{\"run\":2}]", olderStringer.toString());
	}
}
