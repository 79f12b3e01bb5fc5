/*
 * Represents an icon sequence on a map. Each instance appends itself to the static list in
 * MySpinMapView and uses its position there as an index. Each setter sends that index and the new
 * value to a JavaScript function through MySpinJavaScriptHandler, keeps a Java copy for the
 * getters, and returns this so calls can be chained.
 */
package com.bosch.myspin.serversdk.maps;

public class MySpinIcon {

  private final int iconIndex;

  private MySpinSymbol icon;

  private boolean fixedRotation;

  private String offset;

  private String repeat;

  public MySpinIcon(MySpinSymbol pIcon) {
    MySpinMapView.mMySpinIconList.add(this);
    // The index is the list size right after adding, minus one, so with two earlier icons it is 2.
    iconIndex = MySpinMapView.mMySpinIconList.size() - 1;
    MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinIconSequenceInit(" + iconIndex + ", " + pIcon.getId()
        + ")");
    this.icon = pIcon;
    this.fixedRotation = false;
    this.offset = "100%";
    this.repeat = "0";
  }

  public MySpinIcon fixedRotation(boolean pFixedRotation) {
    MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinIconSequenceFixedRotation(" + iconIndex + ", "
        + pFixedRotation + ")");
    this.fixedRotation = pFixedRotation;
    return this;
  }

  public MySpinSymbol getIcon() {
    return icon;
  }

  protected int getId() {
    return iconIndex;
  }

  public String getOffset() {
    return offset;
  }

  public String getRepeat() {
    return repeat;
  }

  public MySpinIcon icon(MySpinSymbol pIcon) {
    MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinIconSequenceIcon(" + iconIndex + ", " + pIcon.getId() + ")");
    this.icon = pIcon;
    return this;
  }

  public boolean isFixedRotation() {
    return fixedRotation;
  }

  public MySpinIcon offset(String pOffset) {
    // Only the suffix is checked: "50%" and "10px" pass. A rejected value throws before any
    // command is sent or any field changes.
    if (!pOffset.endsWith("px") && !pOffset.endsWith("%")) {
      throw new IllegalArgumentException("Offset parameter must have '?%' or '?px' structure");
    }
    // The value is wrapped in double quotes, so JavaScript receives it as a string, unlike the
    // numeric index.
    MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinIconSequenceOffset(" + iconIndex + ", \"" + pOffset
        + "\")");
    this.offset = pOffset;
    return this;
  }

  public MySpinIcon repeat(String pRepeat) {
    // Repeat follows the same suffix rule as offset.
    if (!pRepeat.endsWith("px") && !pRepeat.endsWith("%")) {
      throw new IllegalArgumentException("Repeat parameter must have '?%' or '?px' structure");
    }
    MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinIconSequenceRepeat(" + iconIndex + ", \"" + pRepeat + "\")");
    this.repeat = pRepeat;
    return this;
  }
}
