/*
 * Holds one budgeted expense linked to a trip and an action: a short summary, a quantity and an
 * amount as BigDecimal, and a description. It has only constructors, getters and setters, and no
 * arithmetic.
 */
package com.dorvotor.android.traveller.models;

import java.math.BigDecimal;

/**
 * Expense budget
 */
public class Spending {
	private int SpendingId;// Expense budget ID
	private int TripId;// Trip ID
	private int ActionId;// Action ID
	private String Abstract;// Abstract
	/**
	 * Nothing here multiplies or compares Quantity and Amount; any relation between them is kept
	 * by callers.
	 */
	private BigDecimal Quantity;// Quantity
	private BigDecimal Amount;// Amount
	private String Description;// Description
	public Spending() {
	};
	
	/**
	 * The parameter is named _abstract because abstract is a reserved word in Java and cannot be
	 * used as an identifier.
	 */
	public Spending(int spendingId, int tripId, int actionId,
			String _abstract, BigDecimal quantity, BigDecimal amount,
			String description) {
		this.SpendingId = spendingId;
		this.TripId = tripId;
		this.ActionId = actionId;
		this.Abstract = _abstract;
		this.Quantity = quantity;
		this.Amount = amount;
		this.Description = description;
	}
	public int getSpendingId() {
		return SpendingId;
	}
	public void setSpendingId(int spendingId) {
		SpendingId = spendingId;
	}
	public int getTripId() {
		return TripId;
	}
	public void setTripId(int tripId) {
		TripId = tripId;
	}
	public int getActionId() {
		return ActionId;
	}
	public void setActionId(int actionId) {
		ActionId = actionId;
	}
	public String getAbstract() {
		return Abstract;
	}
	public void setAbstract(String _abstract) {
		Abstract = _abstract;
	}
	public BigDecimal getQuantity() {
		return Quantity;
	}
	public void setQuantity(BigDecimal quantity) {
		Quantity = quantity;
	}
	public BigDecimal getAmount() {
		return Amount;
	}
	public void setAmount(BigDecimal amount) {
		Amount = amount;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
	
}
