/*
 * Extends the Adobe lifecycle tracking with explicit screen-state reporting. Each setScreen call
 * or page change first updates the shared analytics context and then calls trackScreen.
 * trackScreen builds a flat map of global, edition and page values from that context and sends it
 * as an Adobe state. Two extra context keys are kept here: a flag set when a page after the first
 * is shown and cleared when a document or preview opens, and the current page's subsection.
 */
package com.altero.pugpig.net.analytics;

import com.adobe.mobile.Analytics;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.HashMap;

public class IndependentAdobeMobileAnalytics extends AdobeMobileAnalytics
{

	 /**
	  * The presence of this context key, not its value, marks that the reader has moved past page
	  * zero of the current document.
	  */
	 static final String IndependentAnalyticsContextBeyondFirstPage = "IndependentAnalyticsContextBeyondFirstPage";	
	 static final String IndependentAnalyticsContextSubSection = "IndependentAnalyticsContextSubSection";
		 
	 protected HashMap<String, Object> editionData()
	 {
		 HashMap<String, Object> ret = new HashMap<String, Object>();

		 ret.put("EditionName", safeContextVar("KGAnalyticsContextEditionName")); 
		 ret.put("EditionCost", safeContextVar("KGAnalyticsContextEditionCost")); 
		 
		 return ret;
	 }
	 
	 protected HashMap<String, Object> globalData()
	 {
		 HashMap<String, Object> ret = new HashMap<String, Object>();
		 
		 ret.put("SubscriberStatus", safeContextVar("KGAnalyticsContextSubscriberStatus")); 
		 ret.put("Orientation", safeContextVar("KGAnalyticsContextOrientation")); 
		 ret.put("AppVersion", safeContextVar("KGAnalyticsContextAppVersion")); 
		 
		 return ret;
	 }
	 
	 @Override
	 public Object init() {
	 	super.init();
	 	return this;
	 }
	 
	 protected HashMap<String, Object> pageData()
	 {
		 HashMap<String, Object> ret = new HashMap<String, Object>();
		 
		 ret.put("PageName", safeContextVar("KGAnalyticsContextPageName"));  
		 ret.put("PageType", safeContextVar("KGAnalyticsContextPageType")); 
		 ret.put("PageNumber", safeContextVar("KGAnalyticsContextPageNumber")); 
		 ret.put("Section", safeContextVar("KGAnalyticsContextSection")); 
		 ret.put("SubSection", safeContextVar(IndependentAnalyticsContextSubSection)); 
		 ret.put("Author", safeContextVar("KGAnalyticsContextAuthor")); 
		 
		 if (context().objectForKey(IndependentAnalyticsContextBeyondFirstPage) != null)
			 ret.put("BeyondFirstPage", true);
		 
		 return ret;
	 }
	 
	 /**
	  * Returns an empty string for a missing key; a present value must be a String or the cast
	  * throws.
	  */
	 protected String safeContextVar(String key) {
		 Object val = this.context().objectForKey(key);
		 if (val == null) return "";
		 return (String)val;
	 }
	 
	 @Override
	 public void setPageViewInPageControl(PagedDocControl control, Document doc)
	 {
		 super.setPageViewInPageControl(control, doc);

		 // Any page number above zero sets the flag. Returning to page zero does not clear it;
		 // only the document and preview open hooks do.
		 if (control.pageNumber() > 0) {
			 context().setObject(true, IndependentAnalyticsContextBeyondFirstPage);
		 }

		 String subSectionName = null;
		 // A page number of -1 is treated as no current page, which leaves the subsection unset.
		 if (control != null && control.dataSource() != null && control.pageNumber() != -1) 
		 {
			 DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)control.dataSource();

			 ArrayList<String> subSections = dataSource.propertiesForPageNumber(control.pageNumber(), "http://schema.pugpig.com/subsection");
			 if (subSections != null && subSections.size() > 0) 
			 {
				 // Only the first subsection listed for the page is kept.
				 subSectionName = subSections.get(0);
			 }

		 }

		 // The key is removed when no subsection is found, so a previous page's subsection is not
		 // reported for this one.
		 if (subSectionName != null) {
			 context().setObject(subSectionName, IndependentAnalyticsContextSubSection);
		 }
		 else {
			 context().removeObjectForKey(IndependentAnalyticsContextSubSection);
		 }

		 trackScreen(screenNameForPage(control, doc));
	 }
	 
	 @Override
	 public void setScreen(String screenName) 
	 {
		 super.setScreen(screenName);
		 trackScreen(screenName);
	 }

	 @Override
	 public void setScreen(String screenName, Document doc) 
	 {
		 super.setScreen(screenName, doc);
		 trackScreen(screenName);
	 }

	 @Override
	 public void setScreen(String screenName, Scrapbook scrapbook)
	 {
		 super.setScreen(screenName, scrapbook);
		 trackScreen(screenName);
	 }

	 @Override
	 public void trackDocumentOpen(Document doc)
	 {
		 super.trackDocumentOpen(doc);
		 context().removeObjectForKey(IndependentAnalyticsContextBeyondFirstPage);
	 }

	 @Override
	 public void trackPreviewOpen(Document doc)
	 {
		 super.trackPreviewOpen(doc);
		 context().removeObjectForKey(IndependentAnalyticsContextBeyondFirstPage);
	 }

	 protected void trackScreen(String screenName)
	 {
		 if (screenName == null)
		 {
			 return;
		 }

		 HashMap<String, Object> context = globalData();
		 // For example, /Edition/TOC sends global and edition values, /Scrapbook/PageView/2 sends
		 // global, edition and page values, and /Settings sends only global values.
		 if (screenName.startsWith("/Edition/")) context.putAll(editionData());	
		 if (screenName.startsWith("/Edition/PageView/") || 
				 screenName.startsWith("/Edition/ProductView/") || 
				 screenName.startsWith("/Wishlist/ProductView/") || 
				 screenName.startsWith("/Scrapbook/PageView/")) {
			 context.putAll(editionData());
			 context.putAll(pageData());
		 }

		 Analytics.trackState(screenName, context);

	 }
}
