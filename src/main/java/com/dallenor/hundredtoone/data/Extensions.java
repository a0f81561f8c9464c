/*
 * Collects MonthlySubs entries and a separate payload string; entries are appended with
 * addMonthlySubs and read back together as an array.
 */
package com.dallenor.hundredtoone.data;

import java.util.ArrayList;

public class Extensions {

	/**
	 * Every field is set once in the constructor and only read through getters, so an entry does
	 * not change after creation.
	 */
	public static class MonthlySubs {
		/* constructor */
		public MonthlySubs(int internalId, String skuName, String name, String description, String paymentInfo,
				String onBuyExtendDate, int protoVersion) {
			this.internalId = internalId;
			this.skuName = skuName;
			this.name = name;
			this.description = description;
			this.paymentInfo = paymentInfo;
			this.onBuyExtendDate = onBuyExtendDate;
			this.protoVersion = protoVersion;
		}

		/* private data */
		private String name;
		private String description;
		private String paymentInfo;
		private String onBuyExtendDate;
		private int internalId;
		private String skuName;
		private int protoVersion;

		/* public methods */
		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getPaymentInfo() {
			return paymentInfo;
		}

		public String getOnBuyExtendDate() {
			return onBuyExtendDate;
		}

		public int getInternalId() {
			return internalId;
		}

		public String getSkuName() {
			return skuName;
		}

		public int getProtoVersion() {
			return protoVersion;
		}

	}

	/**
	 * Stays null until setBuySkuPayload is called, so getSkuPayload can return null.
	 */
	private String buySkuPayload;

	/* constructor */
	public Extensions() {
		subs = new ArrayList<MonthlySubs>();
	}

	/* private data */
	private ArrayList<MonthlySubs> subs;

	/* public methods */
	public MonthlySubs[] getMonthlySubs() {
		// Each call copies the list into a new array of exactly its size, in insertion order;
		// changing the array leaves the list alone, though the MonthlySubs objects are shared.
		return subs.toArray(new MonthlySubs[subs.size()]);
	}

	public String getSkuPayload() {
		return buySkuPayload;
	}

	public void addMonthlySubs(MonthlySubs sub) {
		subs.add(sub);
	}

	public void setBuySkuPayload(String payload) {
		buySkuPayload = payload;
	}
}
