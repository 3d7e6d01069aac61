/*
 * One row of text_info: text, pattern, checked value and row id. Fields default to 0 or an empty
 * string, and TextDao fills id only when loading.
 */
package app.model;

public class TextItem {
	int checked=0;
	int pattern=0;
	String text="";
	int id=0;
	public int getChecked() {
		return checked;
	}
	public int getId() {
		return id;
	}
	public int getPattern() {
		return pattern;
	}
	public String getText() {
		return text;
	}
	public void setChecked(int checked) {
		this.checked = checked;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setPattern(int pattern) {
		this.pattern = pattern;
	}
	public void setText(String text) {
		this.text = text;
	}
}
