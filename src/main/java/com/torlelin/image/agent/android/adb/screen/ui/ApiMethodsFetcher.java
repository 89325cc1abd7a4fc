/*
 * Fetches the UI API methods an element exposes off the Swing event thread. Back on the event
 * thread, it either opens a dialog to call them or reports why none are shown. doInBackground
 * builds a unique XPath for the dump node, locates the element on the device and asks it for a
 * reflect: property, whose JSON result becomes the method array. done disposes the given progress
 * dialog and then reads methods, xpathQuery and showNoMethodsMessage, which only doInBackground
 * writes.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.BaseIosDevice;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.image.agent.ElementPositionController;
import com.torlelin.image.locator.UniqueXPathGenerator;
import com.torlelin.image.locator.XPathFinder;
import com.torlelin.nativeuiapi.UiElementMethod;
import com.torlelin.utils.Reporter;

import imagestudio.ElementUiApiCallDialog;
import imagestudio.ProgressDialog;

import javax.swing.SwingWorker;

class ApiMethodsFetcher extends SwingWorker<Void, Void> {
   private final DumpNode element;
   String xpathQuery;
   /**
    * Stays null when the device kind is not one of the three supported, when no region is found or
    * when the lookup fails. done treats null as no methods.
    */
   UiElementMethod[] methods = null;
   private ProgressDialog progressDialog;
   /**
    * Cleared after a failure, so the user sees the re-instrument message instead of also being
    * told there are no methods.
    */
   private boolean showNoMethodsMessage = true;
   final PropertiesDialog dialog;

   public ApiMethodsFetcher(final PropertiesDialog dialog, final DumpNode dumpNode,
                            final ProgressDialog progressDialog) {
      this.dialog = dialog;
      element = dumpNode;
      this.progressDialog = progressDialog;
   }

   @Override
   protected Void doInBackground() {
      try {
         if ((dialog.device instanceof BaseDevice2 ||
              dialog.device instanceof BaseIosDevice ||
              dialog.device instanceof WPDeviceImpl)) {
            final UniqueXPathGenerator generator =
               XPathFinder.getInstance().create
                  (element, 1000);
            // The xpath= prefix stays part of the query both for the position lookup and for the
            // call dialog opened in done.
            xpathQuery = "xpath=" + generator.getXPath2();
            final ElementPositionController elementPositionController =
               new ElementPositionController("clientID:General:UI");
            elementPositionController.setDevice
               (dialog.device.getDeviceInfo().toString());
            elementPositionController.findElementPosition
               ("NATIVE", xpathQuery, 0, 2000);
            final ImageRegion imageRegion =
               elementPositionController.findElementPosition
                  ("NATIVE", xpathQuery, 0, 2000);
            if (imageRegion != null) {
               final OperationResult operationResult =
                  dialog.device.runOperation(imageRegion.getSearchElement(),
                                             ImageOperationType.GET_PROPERTY, "reflect:");
               // WPDeviceImpl results go through the WP-specific JSON reader; the other two
               // supported device kinds share initFromJSon.
               if (dialog.device instanceof WPDeviceImpl) {
                  methods =
                     UiElementMethod.initFromJSonWP(operationResult.getResult());
               } else {
                  methods =
                     UiElementMethod.initFromJSon(operationResult.getResult());
               }
            }
         }
      } catch (final Throwable e) {
         dialog._log.error("Unexpected Error", e);
         Reporter.reportStep("Couldn't retrieve method list. Please re-instrument the application and try again.", "API Call");
         showNoMethodsMessage = false;
         // Exceptions are absorbed after reporting, but Errors and other non-Exception throwables
         // are rethrown, so they end the background task instead of being swallowed.
         if (!(e instanceof Exception)) {
            throw e;
         }
      }
      return null;
   }

   @Override
   protected void done() {
      progressDialog.dispose();
      if (methods == null) {
         if (showNoMethodsMessage) {
            Reporter.reportStep("There are no available methods for this element.", "API Call");
         }
      } else {
         new ElementUiApiCallDialog
            (dialog.device, xpathQuery, methods).setVisible(true);
      }
      super.done();
   }
}
