/*
 * Adds a copy of a preset script command to the script builder and redraws it. The copy is filled
 * with the text the properties dialog offers for copying. Whether the selected node is web or
 * native decides its context or zone.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.application.StudioConfig;
import com.torlelin.imagestudio.command.Command2;
import com.torlelin.imagestudio.command.CommandFactory;

import imagestudio.actions.ActionRecorder;
import imagestudio.scriptbuilder.ScriptBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddCommandAction implements ActionListener {
   final String name;
   final Command2 commandData;
   final String propertyName;

   final PropertiesDialog dialog;

   AddCommandAction(final PropertiesDialog dialog, final String name, final Command2 commandData,
                    final String propertyName) {
      this.dialog = dialog;
      this.name = name;
      this.commandData = commandData;
      this.propertyName = propertyName;
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      ActionRecorder.record("Add command " + name, this);

      // Recording happens before this check, so a click with no property row selected is still
      // recorded and then does nothing.
      if (dialog.table.getSelectedRow() < 0) {
         return;
      }
      if (!StudioConfig.tmOnlyMode) {
         dialog.ensureFilter();
      }

      // Parameters are set on the result of createCopy rather than on commandData itself, which
      // stays as the template for later clicks.
      final Command2 command = commandData.createCopy();
      command.getParameter(propertyName).setValue(dialog.getCopyText());
      // In this mode a set-context command is queued ahead of the command only when the builder's
      // current context differs. For example, a web node while the context is NATIVE_APP first
      // adds a switch to WEBVIEW_1. Otherwise the command carries WEB or NATIVE in its Zone
      // parameter.
      if (StudioConfig.tmOnlyMode) {
         final String context = dialog.selectedDump.isWeb() ? "WEBVIEW_1" : "NATIVE_APP";
         if (!context.equals(ScriptBuilder.getInstance().getCurrentContext())) {
            ScriptBuilder.getInstance().addCommand(CommandFactory.getInstance().createSetContext(context));
         }
      } else {
         command.getParameter("Zone").setValue(dialog.selectedDump.isWeb()?"WEB":"NATIVE");
      }
      ScriptBuilder.getInstance().addCommand(command);
      ScriptBuilder.getInstance().updateView();
   }
}
