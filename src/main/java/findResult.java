/**
 * Holds one found place: longitude, latitude and address as strings.
 */
public class findResult {

	String longitude;
	String latitude;
	String address;
	public findResult(String longitude, String latitude, String address){
		this.longitude=longitude;
		this.latitude=latitude;
		this.address=address;
	}
}
