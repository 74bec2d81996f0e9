/**
 * Holds a chat user's name, flag image and session id.
 */
public class UserState {

	String name;
	String flagImage;
	String sessionId;
	public UserState(String name, String flagImage, String sessionId){
		this.name=name;
		this.flagImage=flagImage;
		this.sessionId=sessionId;
	}
}
