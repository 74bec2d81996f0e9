import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs the blocking HTTP request off the caller's thread.
 */
class find$2 extends Thread {
    private final find this$0;

    find$2(find owner) {
        this.this$0 = owner;
    }

    /**
     * The text field is read when this thread runs, not at construction, so later edits change the
     * query.
     */
    public void run() {
        try {
            // Geocode the entered city name and hand the response to the parser
            String url = "http://api.local.yahoo.com/MapsService/V1/geocode?appid=YOUR_APP_ID&city=" + this.this$0.tfName.getString().trim().replace(' ', '+');
            HttpConnection httpRequest = null;
            InputStream httpResponse = null;
            httpRequest = (HttpConnection) Connector.open(url);
            httpResponse = httpRequest.openInputStream();
            QDParser qdParser = new QDParser();
            QDParser.parse(this.this$0.midlet.mearthFind, httpResponse);
        } catch (Exception e2) {
        }
    }
}
