package app.model;

/**
 * Three labels, each an empty string rather than null until a setter replaces it.
 */
public class Labels {
	String first="";
	String second="";
	String third="";
	
	
	public String getThird() {
		return third;
	}
	public String getFirst() {
		return first;
	}
	public String getSecond() {
		return second;
	}
	
	public void setThird(String third) {
		this.third = third;
	}
	public void setFirst(String first) {
		this.first = first;
	}
	public void setSecond(String second) {
		this.second = second;
	}
	public void reserve(int maxCount) {
		
	}
}
