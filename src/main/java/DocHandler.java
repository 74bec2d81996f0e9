/*
 * Receives a parsed document's events in order: start, elements, text and end.
 */
import java.util.Hashtable;

public interface DocHandler {

    public void startDocument();

    public void endDocument();

    public void startElement(String name, Hashtable atts);

    public void endElement(String name);

    public void text(String str);
}
