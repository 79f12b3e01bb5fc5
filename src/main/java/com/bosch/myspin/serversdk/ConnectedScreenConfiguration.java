/*
 * Holds the settings for the connected screen: title and subtitle, two RemoteViews, the phone mode
 * texts, four flags and a background color. It also carries them across processes as a Parcelable.
 * The nested Builder creates one instance with defaults applied and changes its fields in place.
 * build hands out that same object after validate has checked that enabling disconnect came with
 * the icon view and both non-empty texts. writeToParcel and readFromParcel must keep the same
 * field order: flag array, title, status view, subtitle, hint text, icon view, description, color.
 */
package com.bosch.myspin.serversdk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

/**
 * Configuration of the connected screen.
 */
public class ConnectedScreenConfiguration implements Parcelable {

    /**
     * Rebuilds instances through the private Parcel constructor; the Parcelable machinery finds
     * this field by its name CREATOR.
     */
    public static final Creator<ConnectedScreenConfiguration> CREATOR = new Creator<ConnectedScreenConfiguration>() {
        @Override
        public ConnectedScreenConfiguration createFromParcel(Parcel in) {
            return new ConnectedScreenConfiguration(in);
        }

        @Override
        public ConnectedScreenConfiguration[] newArray(int size) {
            return new ConnectedScreenConfiguration[size];
        }
    };

    /**
     * Opaque dark grey, alpha 255 and red, green and blue each 69; applyDefaults uses it as the
     * background unless the Builder sets another color.
     */
    public static final int defaultColor = Color.argb(255, 69, 69, 69);

    private String title;
    private String subtitle;
    /**
     * Both RemoteViews may stay null; writeToParcel writes a null entry for them and
     * readFromParcel gets null back.
     */
    private RemoteViews statusView;
    private RemoteViews phoneModeIconView;
    private String changeToPhoneModeText;
    private String phoneModeDescriptionText;
    /**
     * Starts false; when true, validate requires phoneModeIconView and both phone mode texts to be
     * present and non-empty.
     */
    private boolean disconnectEnabled;
    private boolean showCloseButton;
    private boolean showStatusBar;
    private boolean phoneModeEnabled;
    private int backgroundColor;

    /**
     * Only the Builder calls this. Without applyDefaults a new instance would start with the close
     * button and phone mode off and a background color of 0, which is fully transparent.
     */
    private ConnectedScreenConfiguration() {
        applyDefaults();
    }

    /**
     * Two configurations are equal only if all eleven fields match. Strings and views are compared
     * null-safely, so two nulls count as equal. The exact class must match, so an instance of a
     * subclass never equals an instance of this class.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConnectedScreenConfiguration that = (ConnectedScreenConfiguration) o;
        if (showCloseButton != that.showCloseButton) {
            return false;
        }
        if (phoneModeEnabled != that.phoneModeEnabled) {
            return false;
        }
        if (disconnectEnabled != that.disconnectEnabled) {
            return false;
        }
        if (showStatusBar != that.showStatusBar) {
            return false;
        }
        if (backgroundColor != that.backgroundColor) {
            return false;
        }
        if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
        if (subtitle != null ? !subtitle.equals(that.subtitle) : that.subtitle != null) {
            return false;
        }
        if (statusView != null ? !statusView.equals(that.statusView) : that.statusView != null) {
            return false;
        }
        if (changeToPhoneModeText != null
                ? !changeToPhoneModeText.equals(that.changeToPhoneModeText) : that.changeToPhoneModeText != null) {
            return false;
        }
        if (phoneModeIconView != null ? !phoneModeIconView.equals(that.phoneModeIconView)
                : that.phoneModeIconView != null) {
            return false;
        }
        return phoneModeDescriptionText != null ? phoneModeDescriptionText.equals(that.phoneModeDescriptionText)
                : that.phoneModeDescriptionText == null;
    }

    /**
     * Folds the same eleven fields as equals with multiplier 31, counting null as 0 and a boolean
     * as 1 or 0, so equal objects get equal hashes. Example: with showCloseButton true the result
     * starts at 1, and a null title makes it 31 * 1 + 0 = 31.
     */
    @Override
    public final int hashCode() {
        int result = (showCloseButton ? 1 : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        result = 31 * result + (phoneModeEnabled ? 1 : 0);
        result = 31 * result + (disconnectEnabled ? 1 : 0);
        result = 31 * result + (showStatusBar ? 1 : 0);
        result = 31 * result + (statusView != null ? statusView.hashCode() : 0);
        result = 31 * result + (changeToPhoneModeText != null ? changeToPhoneModeText.hashCode() : 0);
        result = 31 * result + (phoneModeIconView != null ? phoneModeIconView.hashCode() : 0);
        result = 31 * result + (phoneModeDescriptionText != null ? phoneModeDescriptionText.hashCode() : 0);
        result = 31 * result + backgroundColor;
        return result;
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The four flags travel as one array in this order; readFromParcel maps indices 0 to 3
        // back to the same fields, so a change here must be mirrored there.
        final boolean[] values = new boolean[] {showCloseButton, disconnectEnabled, phoneModeEnabled, showStatusBar};
        dest.writeBooleanArray(values);
        dest.writeString(title);
        // Both branches go through writeParcelable; a null is written as a null entry, which
        // readParcelable returns as null, so the field positions stay aligned.
        if (statusView != null) {
            dest.writeParcelable(statusView, flags);
        } else {
            dest.writeParcelable(null, flags);
        }

        dest.writeString(subtitle);
        dest.writeString(changeToPhoneModeText);
        if (phoneModeIconView != null) {
            dest.writeParcelable(phoneModeIconView, flags);
        } else {
            dest.writeParcelable(null, flags);
        }

        dest.writeString(phoneModeDescriptionText);
        // The color is written last, matching the last read in readFromParcel.
        dest.writeInt(backgroundColor);
    }

    /**
     * Used only by CREATOR; it skips applyDefaults because readFromParcel overwrites every field.
     */
    private ConnectedScreenConfiguration(Parcel in) {
        readFromParcel(in);
    }

    private void applyDefaults() {
        showCloseButton = true;
        phoneModeEnabled = true;
        backgroundColor = defaultColor;
    }

    private void readFromParcel(Parcel in) {
        // The length must be 4, the length writeToParcel wrote; readBooleanArray throws if the
        // parcel holds an array of another length.
        final boolean[] values = new boolean[4];
        in.readBooleanArray(values);
        showCloseButton = values[0];
        disconnectEnabled = values[1];
        phoneModeEnabled = values[2];
        showStatusBar = values[3];
        title = in.readString();
        // The RemoteViews class loader lets the parcel find the class to instantiate; the icon
        // view read below uses the same loader.
        statusView = in.readParcelable(RemoteViews.class.getClassLoader());
        subtitle = in.readString();
        changeToPhoneModeText = in.readString();
        phoneModeIconView = in.readParcelable(RemoteViews.class.getClassLoader());
        phoneModeDescriptionText = in.readString();
        backgroundColor = in.readInt();
    }

    /**
     * Checks nothing while disconnect is off. When it is on, it throws IllegalStateException if
     * the icon view is null or either text is null or empty, for example an empty
     * changeToPhoneModeText.
     */
    static void validate(ConnectedScreenConfiguration configuration) {
        if (configuration.disconnectEnabled) {
            if (configuration.phoneModeIconView == null
                    || configuration.changeToPhoneModeText == null || configuration.changeToPhoneModeText.isEmpty()
                    || configuration.phoneModeDescriptionText == null
                    || configuration.phoneModeDescriptionText.isEmpty()) {
                throw new IllegalStateException("To configure the disconnect function "
                        + "it is necessary to provide: hint text (changeToPhoneModeText), "
                        + "description (phoneModeDescriptionText) and the remote view with the proper icon "
                        + "(phoneModeIconView).");
            }
        }
    }

    /**
     * @return hint text.
     */
    public final @Nullable String getChangeToPhoneModeText() {
        return changeToPhoneModeText;
    }

    /**
     * @return description text of the phone mode.
     */
    public final @Nullable String getPhoneModeDescriptionText() {
        return phoneModeDescriptionText;
    }

    /**
     * @return view of the phone mode icon.
     */
    public final @Nullable RemoteViews getPhoneModeIconView() {
        return phoneModeIconView;
    }

    /**
     * @return configured background color
     */
    public final int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @return custom view of the status area.
     */
    public final @Nullable RemoteViews getStatusView() {
        return statusView;
    }

    /**
     * @return the title.
     */
    public final @Nullable String getTitle() {
        return title;
    }

    /**
     * @return the subtitle.
     */
    public final @Nullable String getSubtitle() {
        return subtitle;
    }

    /**
     * @return true if disconnect mode is enabled
     */
    public final boolean isDisconnectEnabled() {
        return disconnectEnabled;
    }

    /**
     * @return true if the phone mode is enabled
     */
    public final boolean isPhoneModeEnabled() {
        return phoneModeEnabled;
    }

    /**
     * @return true if the status bar is shown.
     */
    public final boolean isShowStatusBar() {
        return showStatusBar;
    }

    /**
     * @return true if close button is visible.
     */
    public final boolean isShowCloseButton() {
        return showCloseButton;
    }

    /**
     * Wraps one configuration from construction onward; each setter writes straight into it and
     * returns this builder for chaining.
     */
    public static final class Builder {

        /**
         * build returns this same object, so setters called after build still change the
         * configuration already handed out, and calling build twice gives the same instance.
         */
        private ConnectedScreenConfiguration configuration;

        public Builder() {
            this.configuration = new ConnectedScreenConfiguration();
        }

        /**
         * Set the background color.
         * @param backgroundColor the color of the background.
         * @return the Builder to be used to set more properties or create the configuration.
         */
        public Builder setBackgroundColor(int backgroundColor) {
            // Any int is stored unchanged and read as an ARGB color.
            configuration.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Disable the disconnect mode.
         * @return the Builder to be used to set more properties or create the configuration.
         */
        public Builder disableDisconnect() {
            configuration.disconnectEnabled = false;
            return this;
        }

        /**
         * Enables the phone mode.
         * @return the Builder to be used to set more properties or create the configuration.
         */
        public Builder enablePhoneMode() {
            configuration.phoneModeEnabled = true;
            return this;
        }

        /**
         * Hide the whole status bar area.
         * @return the Builder to be used to set more properties or create the configuration.
         */
        public Builder hideStatusBar() {
            configuration.showStatusBar = false;
            return this;
        }

        /**
         * Enable the close button.
         * @return the Builder to be used to set more properties or create the configuration.
         */
        public Builder showCloseButton() {
            configuration.showCloseButton = true;
            return this;
        }

        /**
         * @return the created configuration.
         */
        @SuppressWarnings("ConstantConditions")
        public ConnectedScreenConfiguration build() {
            // When validate throws, build returns nothing and the exception reaches the caller.
            ConnectedScreenConfiguration.validate(configuration);
            return configuration;
        }
    }
}
