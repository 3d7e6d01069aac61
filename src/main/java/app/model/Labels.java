package app.model;

/**
 * One listed device: its address, name and shown status text, each an empty string rather than
 * null until a setter replaces it.
 */
public class Labels {
	String address="";
	String name="";
	String status="";
	
	
	public String getStatus() {
		return status;
	}
	public String getAddress() {
		return address;
	}
	public String getName() {
		return name;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setName(String name) {
		this.name = name;
	}
	// The list shows no signal strength, so it is not kept.
	public void setRssi(int rssi) {
		
	}
}
