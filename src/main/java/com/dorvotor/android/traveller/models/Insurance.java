/*
 * Holds one insurance policy record as plain fields. They are filled either all at once by the
 * full constructor, or one by one through setters after the no-arg constructor. No setter checks
 * or converts its value, so the dates and the phone number stay whatever text the caller gives.
 */
package com.dorvotor.android.traveller.models;

import java.math.BigDecimal;

/**
 * Insurance
 */
public class Insurance {
	/**
	 * Has a getter but no setter, so after the no-arg constructor it stays 0; only the full
	 * constructor gives it another value.
	 */
	private int InsuranceId;//Insurance ID
	/**
	 * Unlike InsuranceId, this can be changed after construction; nothing here checks what the id
	 * refers to.
	 */
	private int ActionId;//Action ID
	private String Name;//Insurance name
	private String PolicyNumber;//Policy number
	private String Applicant;//Applicant
	private String Insurant;//Insured person
	private String StartTime;//Start date
	private String EndTime;//End date
	/**
	 * BigDecimal keeps the amount exact in decimal, without the rounding a float or double would
	 * add.
	 */
	private BigDecimal Premium;//Premium
	private String Company;//Insurance company
	private String Tel;//Company tel
	
	/**
	 * The no-arg constructor leaves Premium null until setPremium runs.
	 */
	public Insurance(){};
	/**
	 * Takes the fields in their declaration order and stores each argument as given, nulls
	 * included.
	 */
	public Insurance(int insuranceId, int actionId, String name, String policyNumber, String applicant, String insurant,
			String startTime, String endTime, BigDecimal premium, String company, String tel) {
		this.InsuranceId = insuranceId;
		this.ActionId = actionId;
		this.Name = name;
		this.PolicyNumber = policyNumber;
		this.Applicant = applicant;
		this.Insurant = insurant;
		this.StartTime = startTime;
		this.EndTime = endTime;
		this.Premium = premium;
		this.Company = company;
		this.Tel = tel;
	}
	
	public int getInsuranceId() {
		return InsuranceId;
	}
	public int getActionId() {
		return ActionId;
	}
	public void setActionId(int actionId) {
		ActionId = actionId;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getPolicyNumber() {
		return PolicyNumber;
	}
	public void setPolicyNumber(String policyNumber) {
		PolicyNumber = policyNumber;
	}
	public String getApplicant() {
		return Applicant;
	}
	public void setApplicant(String applicant) {
		Applicant = applicant;
	}
	public String getInsurant() {
		return Insurant;
	}
	public void setInsurant(String insurant) {
		Insurant = insurant;
	}
	public String getStartTime() {
		return StartTime;
	}
	public void setStartTime(String startTime) {
		StartTime = startTime;
	}
	public String getEndTime() {
		return EndTime;
	}
	public void setEndTime(String endTime) {
		EndTime = endTime;
	}
	public BigDecimal getPremium() {
		return Premium;
	}
	public void setPremium(BigDecimal premium) {
		Premium = premium;
	}
	public String getCompany() {
		return Company;
	}
	public void setCompany(String company) {
		Company = company;
	}
	public String getTel() {
		return Tel;
	}
	public void setTel(String tel) {
		Tel = tel;
	}
}
