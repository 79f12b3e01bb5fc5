package com.bosch.myspin.serversdk.maps;

import android.graphics.Color;

/**
 * Each setter sends the value to the JavaScript symbol with the same id, stores it on the Java
 * side, and returns this for chaining.
 */
@SuppressWarnings("unused")
public class MySpinSymbol {
    final private int mySpinSymbolId;
    private int fillColor;
    private String path;
    private float rotation;
    private float scale;
    private int strokeColor;
    private float strokeOpacity;
    private float strokeWeight;

    /**
     * MySpinSymbol initialization.
     */
    public MySpinSymbol() {
        // The add must come before size() is read, so the id equals this symbol's index in the
        // shared list. The first symbol gets 0.
        MySpinMapView.mMySpinSymbolList.add(this);
        mySpinSymbolId = MySpinMapView.mMySpinSymbolList.size() - 1;
        // initialize on JS
        MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinSymbolInit(" + mySpinSymbolId + ")");
        // initialize default values
        fillColor = Color.TRANSPARENT;
        // These defaults are stored on the Java side only and no command is sent for them. The
        // getters report them until a setter runs.
        path = null;
        rotation = 0f;
        scale = 1f;
        strokeColor = Color.TRANSPARENT;
        strokeOpacity = 1f;
        strokeWeight = 1f;
    }

    /**
     * Sets the fill color of the symbol.
     *
     * @param color The RGB ARGB(Alpha,Red,Green,Blue) color.
     */
    public MySpinSymbol fillColor(int color) {
        // convert alpha from 8-bit int (0..255) to float (0..1.0)
        double alpha = MySpinMapView.convertAlpha(color);
        // crop only color
        String colorHex = MySpinMapView.convertColor(color);
        // JavaScript receives alpha and hex colour separately. The field keeps the full ARGB int,
        // so getFillColor returns exactly what was passed.
        MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinSymbolFillColor(" + mySpinSymbolId + ", " + alpha + ", \"" + colorHex + "\")");
        fillColor = color;
        return this;
    }

    /**
     * Getter for the fill color property.
     *
     * @return The color as RGB ARGB(Alpha,Red,Green,Blue).
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Getter for the internal id used by MySpinSymbol.
     *
     * @return The id.
     */
    protected int getId() {
        // This is the symbol's index in MySpinMapView.mMySpinSymbolList, also used as its id in
        // every JavaScript call.
        return mySpinSymbolId;
    }

    /**
     * Getter for the path property.
     *
     * @return The path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Getter for the rotation property.
     *
     * @return The rotation.
     */
    public float getRotation() {
        return rotation;
    }

    /**
     * Getter for the scale property.
     *
     * @return The scale.
     */
    public float getScale() {
        return scale;
    }

    /**
     * Getter for the stroke color property.
     *
     * @return The stroke color as RGB ARGB(Alpha,Red,Green,Blue).
     */
    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * Getter for the stroke opacity property.
     *
     * @return The stroke opacity.
     */
    public float getStrokeOpacity() {
        return strokeOpacity;
    }

    /**
     * Getter for the stroke weight property.
     *
     * @return The stroke weight.
     */
    public float getStrokeWeight() {
        return strokeWeight;
    }

    /**
     * Sets the path to be rendered as a symbol.
     *
     * @param path The path to be set.
     *             Use symbol path constants from MySpinSymbolPath or a custom SVG path notation.
     */
    public MySpinSymbol path(String path) {
        // prevent string wrapping in case of inbuilt MySpinSymbolPath constants
        if (path.equals(MySpinSymbolPath.BACKWARD_CLOSED_ARROW)
                || path.equals(MySpinSymbolPath.BACKWARD_OPEN_ARROW)
                || path.equals(MySpinSymbolPath.CIRCLE)
                || path.equals(MySpinSymbolPath.FORWARD_CLOSED_ARROW)
                || path.equals(MySpinSymbolPath.FORWARD_OPEN_ARROW))
            MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinSymbolPath(" + mySpinSymbolId + ", " + path + ")");
        else
            MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinSymbolPath(" + mySpinSymbolId + ", \"" + path + "\")");
        // path.equals throws NullPointerException for null before any command is sent. So a setter
        // call never stores null, although null is the constructor default. Built-in constants go
        // unquoted so the page evaluates them, and other strings go quoted as SVG path text.
        this.path = path;
        return this;
    }

    /**
     * Sets the angle by which to rotate the symbol.
     *
     * @param rotation The rotation value.
     */
    public MySpinSymbol rotation(float rotation) {
        // The float is concatenated with Java's default formatting, so 45f is sent as 45.0.
        MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinSymbolRotation(" + mySpinSymbolId + ", " + rotation + ")");
        this.rotation = rotation;
        return this;
    }

    /**
     * Sets the amount by which the symbol is to be scaled.
     *
     * @param scale The scale factor.
     */
    public MySpinSymbol scale(float scale) {
        MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinSymbolScale(" + mySpinSymbolId + ", " + scale + ")");
        this.scale = scale;
        return this;
    }

    /**
     * Sets the stroke color of the symbol.
     *
     * @param color The RGB ARGB(Alpha,Red,Green,Blue) color.
     */
    public MySpinSymbol strokeColor(int color) {
        // convert alpha from 8-bit int (0..255) to float (0..1.0)
        double alpha = MySpinMapView.convertAlpha(color);
        // crop only color
        String colorHex = MySpinMapView.convertColor(color);
        MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinSymbolStrokeColor(" + mySpinSymbolId + ", " + alpha + ", \"" + colorHex + "\")");
        strokeColor = color;
        return this;
    }

    /**
     * Sets the opacity of the symbol's stroke.
     *
     * @param opacity The opacity to be set.
     */
    public MySpinSymbol strokeOpacity(float opacity) {
        MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinSymbolStrokeOpacity(" + mySpinSymbolId + ", " + opacity + ")");
        strokeOpacity = opacity;
        return this;
    }

    /**
     * Sets the thickness of the symbol's stroke.
     *
     * @param weight The stroke weight to be set.
     */
    public MySpinSymbol strokeWeight(float weight) {
        MySpinJavaScriptHandler.webViewExecuteCommand("javascript:mySpinSymbolStrokeWeight(" + mySpinSymbolId + ", " + weight + ")");
        strokeWeight = weight;
        return this;
    }
}
