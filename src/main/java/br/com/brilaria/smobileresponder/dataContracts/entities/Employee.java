/*
 * Holds a user's identity, built either from a bare user name or from an employee JSON object. The
 * fields are read-only after construction.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import org.json.JSONObject;

public class Employee
{
	/**
	 * Only the user name is set. The id stays 0 and the other strings stay null.
	 */
	public Employee(String userName)
	{
		m_UserName = userName;
	}

	public Employee(JSONObject employeeJSON)
	{
		// A null object returns early, leaving every field at its default, including a null user
		// name, unlike the other constructor.
		if (employeeJSON == null) return;

		// A missing EmployeeId reads as 0, the same value as an unset id.
		m_EmployeeId = employeeJSON.optInt("EmployeeId");
		m_FirstName = employeeJSON.optString("FirstName");
		m_LastName = employeeJSON.optString("LastName");
		m_Email = employeeJSON.optString("Email");
		m_UserName = employeeJSON.optString("UserName");
		m_Agency = employeeJSON.optString("Agency");
	}

	private int m_EmployeeId;
	public int getEmployeeId() { return m_EmployeeId; }

	private String m_FirstName;
	public String getFirstName() { return m_FirstName; }

	private String m_LastName;
	public String getLastName() { return m_LastName; }

	private String m_Email;
	public String getEmail() { return m_Email; }

	private String m_UserName;
	public String getUserName() { return m_UserName; }

	private String m_Agency;
	public String getAgency() { return m_Agency; }
}
