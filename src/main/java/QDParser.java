/*
 * Reads a UTF-8 stream as XML in one pass and reports it to a DocHandler. startDocument comes
 * first. Then come a text call for each run of characters before a '<', startElement with a table
 * of attribute values for each opening tag, and endElement for each closing tag. endDocument comes
 * once input ends. Tags whose inside starts with '?' or '!' give no call. Text and attribute
 * values go through decode, which replaces the five predefined XML entities and keeps any other
 * reference as written.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * A small XML reader: calls the DocHandler in document order, skips the
 * declaration, comments and processing instructions.
 */
public class QDParser {

    /**
     * One StringBuffer first collects the text before a tag and then the tag's inside; it is
     * emptied after each use, so the two never mix.
     */
    public static void parse(DocHandler doc, InputStream is) throws Exception {
        Reader r = new InputStreamReader(is, "UTF-8");
        StringBuffer sb = new StringBuffer();
        int c;
        doc.startDocument();
        while ((c = r.read()) != -1) {
            if (c != '<') {
                sb.append((char) c);
                continue;
            }
            if (sb.length() > 0) {
                doc.text(decode(sb.toString()));
                sb.setLength(0);
            }
            // quote holds the open quote character, so a '>' inside a quoted attribute value does
            // not end the tag; e.g. <a t='x>y'> is read as one tag.
            char quote = 0;
            while ((c = r.read()) != -1 && (c != '>' || quote != 0)) {
                if (c == quote) {
                    quote = 0;
                } else if (quote == 0 && (c == '"' || c == '\'')) {
                    quote = (char) c;
                }
                sb.append((char) c);
            }
            String tag = sb.toString().trim();
            sb.setLength(0);
            if (tag.startsWith("?") || tag.startsWith("!")) {
                continue;
            }
            if (tag.startsWith("/")) {
                doc.endElement(tag.substring(1).trim());
                continue;
            }
            // A tag ending in '/', such as <br clear="all" />, is empty: the slash is cut off and
            // endElement follows startElement at once.
            boolean empty = tag.endsWith("/");
            if (empty) {
                tag = tag.substring(0, tag.length() - 1);
            }
            int i = 0;
            // The name runs up to the first character at or below space, and i is left just after
            // it, where attribute scanning starts.
            while (i < tag.length() && tag.charAt(i) > ' ') {
                i++;
            }
            String name = tag.substring(0, i);
            Hashtable atts = new Hashtable();
            while (true) {
                // Each pass takes the text from i to the next '=' as the attribute name, trimmed,
                // skips blanks after '=', and uses the character found there as the delimiter up
                // to its next occurrence; e.g. in " title='a'" the value is a.
                int eq = tag.indexOf('=', i);
                if (eq < 0) {
                    break;
                }
                int open = eq + 1;
                while (tag.charAt(open) <= ' ') {
                    open++;
                }
                int close = tag.indexOf(tag.charAt(open), open + 1);
                atts.put(tag.substring(i, eq).trim(), decode(tag.substring(open + 1, close)));
                i = close + 1;
            }
            doc.startElement(name, atts);
            if (empty) {
                doc.endElement(name);
            }
        }
        doc.endDocument();
    }

    /**
     * Copies s, replacing &lt; &gt; &amp; &quot; &apos; by their characters; other references
     * between '&' and ';' are kept, and once no ';' follows an '&' the rest is copied as is; e.g.
     * "x&amp;y" gives "x&y".
     */
    static String decode(String s) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int amp;
        while ((amp = s.indexOf('&', i)) >= 0) {
            int semi = s.indexOf(';', amp);
            if (semi < 0) {
                break;
            }
            String entity = s.substring(amp + 1, semi);
            sb.append(s.substring(i, amp));
            if (entity.equals("lt")) {
                sb.append('<');
            } else if (entity.equals("gt")) {
                sb.append('>');
            } else if (entity.equals("amp")) {
                sb.append('&');
            } else if (entity.equals("quot")) {
                sb.append('"');
            } else if (entity.equals("apos")) {
                sb.append('\'');
            } else {
                sb.append(s.substring(amp, semi + 1));
            }
            i = semi + 1;
        }
        sb.append(s.substring(i));
        return sb.toString();
    }
}
