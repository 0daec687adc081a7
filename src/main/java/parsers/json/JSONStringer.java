/*
 * Collects JSONWriter output in memory; toString returns it only once the document is finished,
 * otherwise null.
 */
package parsers.json;

import java.io.StringWriter;

import org.json.JSONWriter;

public class JSONStringer extends JSONWriter {

  public JSONStringer() {
    super(new StringWriter());
  }

  public String toString() {
    return mode == 'd' ? writer.toString() : null;
  }
}
