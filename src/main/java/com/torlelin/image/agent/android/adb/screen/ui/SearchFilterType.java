/*
 * Lists the search filter kinds with display labels. toString returns the label, so Regex prints
 * as Regular Expression Filter.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

enum SearchFilterType {
   XPath("XPath Filter"),
   Text("Free Text Filter"),
   Regex("Regular Expression Filter");

   final String label;

   private SearchFilterType(String label) {
      this.label = label;
   }

   @Override
   public String toString() {
      return label;
   }
}
