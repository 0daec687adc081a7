package parsers.json;

/**
 * Implementers return their own JSON text from toJSONString.
 */
public interface JSONString {

  public String toJSONString();
}
