package com.altero.pugpig.shopping;

import java.util.Objects;

/**
 * One variant of a product on the wishlist, with what the list shows of it. Two are equal when
 * product and variant are; no variant and "" are alike.
 */
public class ProductVariant {
    public String productID;
    public String variant;
    public String title;
    public String subtitle;
    public String description;
    public String link;
    public String variantDescription;
    public String price;
    public String stock;
    public String image;

    public ProductVariant() {
    }

    public ProductVariant(String productID, String variant) {
        this.productID = productID;
        this.variant = variant;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProductVariant && Objects.equals(productID, ((ProductVariant) other).productID)
                && variantOrEmpty().equals(((ProductVariant) other).variantOrEmpty());
    }

    @Override
    public int hashCode() {
        return Objects.hash(productID, variantOrEmpty());
    }

    private String variantOrEmpty() {
        return variant == null ? "" : variant;
    }

    /**
     * "product:variant", or the product alone when it has no variant.
     */
    @Override
    public String toString() {
        return variant == null || variant.isEmpty() ? productID : productID + ":" + variant;
    }
}
