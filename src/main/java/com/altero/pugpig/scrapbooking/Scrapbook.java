package com.altero.pugpig.scrapbooking;

/**
 * A collection of saved pages. This program keeps none; the analytics calls only pass the type on.
 */
public class Scrapbook {
}
