/*
 * Marks objects that render their own JSON text, extending org.json's contract.
 */
package parsers.json;

public interface JSONString extends org.json.JSONString {

  public String toJSONString();
}
