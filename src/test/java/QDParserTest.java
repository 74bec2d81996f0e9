/*
 * Feeds small XML strings to QDParser and compares the handler calls it records with the expected
 * order. Each call becomes a line such as <name {attributes}> or text followed by the text.
 * Attributes are sorted through a TreeMap so the line does not depend on Hashtable order.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class QDParserTest {

    /** The calls that the parser makes, in order. */
    static List<String> parse(String xml) throws Exception {
        final List<String> calls = new ArrayList<String>();
        QDParser.parse(new DocHandler() {
            public void startDocument() {
                calls.add("start document");
            }

            public void endDocument() {
                calls.add("end document");
            }

            public void startElement(String name, Hashtable atts) {
                calls.add("<" + name + (atts.isEmpty() ? "" : " " + new java.util.TreeMap(atts)) + ">");
            }

            public void endElement(String name) {
                calls.add("</" + name + ">");
            }

            public void text(String str) {
                calls.add("text " + str);
            }
        }, new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return calls;
    }

    @Test
    public void callsTheHandlerInDocumentOrderAndSkipsTheDeclaration() throws Exception {
        // The declaration gives no call, and text starting with a newline and holding '>' is
        // passed as is, since only '<' starts a tag.
        assertEquals("[start document, <room>, <message>, text \nAnn>hi, </message>, <user>, <flagImage>, text true, "
                + "</flagImage>, </user>, </room>, end document]",
                parse("<?xml version=\"1.0\"?><room><message>\nAnn>hi</message><user><flagImage>true</flagImage></user></room>")
                        .toString());
    }

    @Test
    public void decodesEntitiesInTextAndAttributes() throws Exception {
        // The five predefined entities are decoded in text and inside both quote styles, the
        // non-ASCII letter survives the UTF-8 reading, and &unknown; stays as written.
        assertEquals("[start document, <a {href=x&y, title=say \"no\"}>, text <b> & 'c' \u00e9 &unknown;, </a>, end document]",
                parse("<a href=\"x&amp;y\" title='say &quot;no&quot;'>&lt;b&gt; &amp; &apos;c&apos; \u00e9 &unknown;</a>").toString());
    }

    @Test
    public void anEmptyElementStartsAndEnds() throws Exception {
        // A self-closing tag, with or without attributes and with a space before '/', gives a
        // start and an end call at once.
        assertEquals("[start document, <r>, <messages>, </messages>, <br {clear=all}>, </br>, </r>, end document]",
                parse("<r><messages/><br clear=\"all\" /></r>").toString());
    }
}
