/*
 * Mutable holder for a labelled list of CommandItem entries with an optional icon. The constructor
 * keeps the caller's list by reference and leaves the icon null until setIcon is called.
 */
package com.cyrolor.e.models;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class CommandGroup {

  private String label;
  private Drawable icon;
  private ArrayList<CommandItem> commands;

  public CommandGroup(String label, ArrayList<CommandItem> commands) {
    this.label = label;
    this.commands = commands;
  }

  public String getLabel() {
    return label;
  }

  public Drawable getIcon() {
    return icon;
  }

  public ArrayList<CommandItem> getCommands() {
    return commands;
  }

  public void setLabel(String name) {
    this.label = name;
  }

  public void setIcon(Drawable icon) {
    this.icon = icon;
  }

  public void setCommands(ArrayList<CommandItem> commands) {
    this.commands = commands;
  }
}
