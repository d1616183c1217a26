/*
 * Holds one photo's full-size and thumbnail URLs plus two flags. A new instance starts as bundled
 * and not yet known to exist, until its setters change that. toString prints all four fields, with
 * bundled shown under the label "bundle".
 */
package app.photo;

import java.io.Serializable;
import java.util.Date;

public class Photo implements Serializable {
	public String getFullUrl() {
		return fullUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	private String thumbUrl;
	private String fullUrl;
	private boolean bundled = true;
	private boolean exists = false;
	
	public void setDate(Date date) {

	}
	
	@Override
	public String toString() {
		return "Photo [thumbUrl=" + thumbUrl + ", fullUrl=" + fullUrl + ", bundle=" + bundled + ", exists=" + exists + "]";
	}
	
	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}
	
	public void setExists(boolean exists) {
		this.exists = exists;
	}
	
	public void setBundled(boolean bundled) {
		this.bundled = bundled;
	}
}
