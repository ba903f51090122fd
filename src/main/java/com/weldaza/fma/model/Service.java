/*
 * Holds one priced, serializable service item with its identifiers, prices, tax values and the
 * outcome of the last promotion applied to it. applyPromo is the only method with logic. It clears
 * any earlier promo result, checks whether the promotion matches this item, and writes the
 * discounted price and promo code back into the item's own fields. Equality and hashing rest only
 * on productID, so two items with the same product compare equal whatever their other fields hold.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class Service implements Serializable {

    private static final long serialVersionUID = -4458133619267936936L;
    private String serviceID;
    /**
     * The price fields start at 0.0, so applyPromo can do arithmetic on onlinePrice without
     * unboxing null unless a setter has stored null there.
     */
    private Double price = 0.0;
    private Double onlinePrice = 0.0;
    private Double taxRate = 0.0;
    private Double taxIncluded = 0.0;
    private Long productID;
    private Long categoryID;
    private String name;
    private Integer count;
    private String description;
    private Long typeGroupID;
    private String typeGroup;
    private String locationID;
    private String appliedPromo;
    /**
     * Stays null whenever no promotion is applied; only applyPromo fills it in.
     */
    private Double priceWithPromo;
    private int quantity = 1;

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getOnlinePrice() {
        return onlinePrice;
    }

    public void setOnlinePrice(Double onlinePrice) {
        this.onlinePrice = onlinePrice;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    public Long getProductID() {
        return productID;
    }

    public void setProductID(Long productID) {
        this.productID = productID;
    }

    public Long getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(Long categoryID) {
        this.categoryID = categoryID;
    }

    public String getName() {
        // Returns an empty string for a missing name, so callers never get null from this getter.
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getTypeGroupID() {
        return typeGroupID;
    }

    public void setTypeGroupID(Long typeGroupID) {
        this.typeGroupID = typeGroupID;
    }

    public String getTypeGroup() {
        return typeGroup;
    }

    public void setTypeGroup(String typeGroup) {
        this.typeGroup = typeGroup;
    }

    public Double getTaxIncluded() {
        return taxIncluded;
    }

    public void setTaxIncluded(Double taxIncluded) {
        this.taxIncluded = taxIncluded;
    }

    public String getLocationID() {
        return locationID;
    }

    public void setLocationID(String locationID) {
        this.locationID = locationID;
    }

    public String getAppliedPromo() {
		return appliedPromo;
	}

	public void setAppliedPromo(String appliedPromo) {
		this.appliedPromo = appliedPromo;
	}

	public Double getPriceWithPromo() {
		return priceWithPromo;
	}

	public void setPriceWithPromo(Double priceWithPromo) {
		this.priceWithPromo = priceWithPromo;
	}
	
	/**
	 * Resets appliedPromo and priceWithPromo first, so a null or non-matching promo also clears
	 * the result of any earlier call. A promo with all four of its IDs null matches every item.
	 * Otherwise it matches when the category, the product, or this typeGroupID against the promo's
	 * programID is equal. The supplier ID only counts in the match-everything test.
	 */
	public boolean applyPromo(MBOPromo promo){
    	boolean promoApplied=false;
    	
		this.appliedPromo=null;
		this.priceWithPromo=null;
		
    	if(promo!=null){
    		boolean promoAppliesToEverything=(promo.getCategoryID()==null && promo.getProductID()==null && promo.getProgramID()==null && promo.getSupplierID()==null);
    		
    		if(promoAppliesToEverything || (this.categoryID!=null && this.categoryID.equals(promo.getCategoryID()))|| (this.productID!=null && this.productID.equals(promo.getProductID())) || (this.typeGroupID!=null && this.typeGroupID.equals(promo.getProgramID()))){
	    		
	    		// A positive amount discount takes precedence, and the percentage is used only
	    		// when the amount is null or not positive. For example, onlinePrice 50.0 with
	    		// discAmt 10.0 gives 40.0.
	    		if(promo.getDiscAmt()!=null && promo.getDiscAmt()>0){
	        		promoApplied=true;
	        		
	        		if (promo.getDiscAmt().compareTo(this.onlinePrice)>=0){
	        			this.priceWithPromo=this.onlinePrice;
	        		}else{
	        			this.priceWithPromo=this.onlinePrice - promo.getDiscAmt(); 
	        		}
	        	}else if(promo.getDiscPerc()!=null && promo.getDiscPerc()>0){
	        		// For example, onlinePrice 19.99 with discPerc 15 keeps 85 percent: 1699.15 /
	        		// 100 = 16.9915. ROUND_DOWN to two places then stores 16.99.
	        		double discountPerc=100-promo.getDiscPerc();
	        		double newOnlinePrice=(this.onlinePrice*discountPerc)/100;
	        		
	        		this.priceWithPromo=BigDecimal.valueOf(newOnlinePrice).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
	        		
	        		promoApplied=true;
	        	}
	        }
    	}
    	
    	// A matching promo that has no positive discount leaves both promo fields null and returns
    	// false.
    	if(promoApplied){
    		this.appliedPromo=promo.getPromotionCode();
    	}
    	
    	return promoApplied;
    }
	
	@Override 
    public int hashCode() { 
		// This agrees with equals, since both use only productID. Every item with a null productID
		// hashes to 0.
		return this.productID == null ? 0 : this.productID.intValue(); 
	} 
     
	@Override 
    public boolean equals(Object object) { 
		// Returns false when this productID is null, even when the item is compared with itself.
		return this.productID!=null && object instanceof Service && this.productID.equals(((Service)object).getProductID()); 
	} 
	
	@Override
	public String toString() {
		return "ClassData [serviceID=" + serviceID + ", price=" + price
				+ ", onlinePrice=" + onlinePrice + ", taxRate=" + taxRate
				+ ", productID=" + productID + ", categoryID=" + categoryID
				+ ", name=" + name + ", locationID="+locationID+", count=" + count + "]";
	}

	public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

}
