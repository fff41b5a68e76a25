/*
 * Holds one received message's id, sender, date and text, and orders messages by ascending id
 * using Long.compare, which cannot overflow the way subtracting ids could.
 */
package ma.gpsweb.track.core;

public class Message2 implements Comparable<Message2> {
	
	long id;
	String from;
	String date;
	String text;
	
	public Message2(long id, String from, String date, String text) {
		this.id = id;
		this.from = from;
		this.date = date;
		this.text = text;
	}

	@Override
	public int compareTo(Message2 other) {
		return Long.compare(this.id, other.id);
	}

	public String getDate() {
		return date;
	}

	public String getFrom() {
		return from;
	}

	public String getText() {
		return text;
	}
	
}
