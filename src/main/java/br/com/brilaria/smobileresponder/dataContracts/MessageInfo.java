/*
 * Holds one message exchanged with the server, either sent by this device or received by it, with
 * its id, subject, content, date, sender, destinations and a checked flag. The JSON constructor
 * fills the id, subject, content, date and sender from one server object. Destinations and the
 * checked flag come only through their setters. Direction codes map 0 to Sent and 1 to Received.
 */
package br.com.brilaria.smobileresponder.dataContracts;

import br.com.brilaria.smobileresponder.dataContracts.entities.Destination;
import br.com.brilaria.smobileresponder.dataContracts.entities.Employee;
import br.com.brilaria.smobileresponder.resources.DateTimeHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MessageInfo
{
	public enum Direction
	{
		Sent(0),
		Received(1);

		private int code;

		Direction(int code)
		{
			this.code = code;
		}

		public int getCode() { return code; }

		/**
		 * Finds the Direction whose code matches by scanning values().
		 */
		public static Direction getDirection(int code)
		{
			for (Direction direction : values())
			{
				if (direction.code == code) return direction;
			}
			// Any unknown code falls back to Received, so getDirection(7) returns Received rather
			// than null.
			return Received;
		}
	}

	public MessageInfo(Direction direction)
	{
		m_Direction = direction;
	}

	/**
	 * Reads the keys Id, Subject, Content, Date (.NET ticks) and Sender (an Employee).
	 */
	public MessageInfo(JSONObject messageJSON, Direction direction)
	{
		this(direction);

		// optLong gives 0 for a missing Id, and optString gives "" for a missing Subject or
		// Content, so absent keys never throw.
		m_Id = messageJSON.optLong("Id");
		m_Subject = messageJSON.optString("Subject");
		m_Content = messageJSON.optString("Content");
		// A missing Date key is read as 0 ticks and passed to DateTimeHelper as is.
		m_Date = DateTimeHelper.getDateFromTicks(messageJSON.optLong("Date"));
		// optJSONObject returns null when Sender is absent or not an object, and that null goes
		// straight to the Employee constructor.
		m_Sender = new Employee(messageJSON.optJSONObject("Sender"));
	}

	private Direction m_Direction;
	public Direction getMessageDirection() { return m_Direction; }

	private long m_Id;
	public long getId() { return m_Id; }
	public void setId(long id) { m_Id = id; }

	private String m_Subject;
	public String getSubject() { return m_Subject; }
	public void setSubject(String subject) { m_Subject = subject; }

	private String m_Content;
	public String getContent() { return m_Content; }
	public void setContent(String content) { m_Content = content; }

	private Date m_Date;
	public Date getDate() { return m_Date; }
	public void setDate(Date date) { m_Date = date; }

	private Employee m_Sender;
	public Employee getSender() { return m_Sender; }
	public void setSender(Employee sender) { m_Sender = sender; }

	/**
	 * Stays null unless setDestination is called.
	 */
	private List<Destination> m_Destination;
	public List<Destination> getDestination() { return m_Destination; }
	public void setDestination(List<Destination> destination) { m_Destination = destination; }

	private boolean m_Checked = false;
	public boolean getChecked() { return m_Checked; }
	public void setChecked(boolean checked) { m_Checked = checked; }
}
