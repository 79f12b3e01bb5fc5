/*
 * Holds the fixed description of one head-unit screen: id, resolution, physical size, layout rows,
 * density scale factor, and pixel and compression settings. The constructor is private, so
 * instances come only from the nested Builder. Its build call rejects a screen unless the id is
 * non-negative, both sizes are set and every other numeric field is positive. getDensity derives a
 * density from resolution and physical size. equals and hashCode cover all eight fields, so
 * screens with identical values compare equal and hash alike.
 */
package com.bosch.myspin.serversdk;

import android.util.Size;

import java.util.Objects;

/**
 * Internal representation of a MySpin screen containing meta information about a headunit's screen.
 */
final class InternalMySpinScreen implements MySpinScreen {

    /**
     * Only the Builder writes these fields; the int fields start at 0, which build rejects, so
     * pixel format, endianness and compression type must each be set.
     */
    private int pixelEndianness;
    private int pixelFormat;
    private int selectedCompressionType;
    private Size physicalSize;
    private float densityScaleFactor;
    private int layoutRowCount;
    private int screenId;
    private Size resolution;

    // Used for initialization via InternalMySpinScreen.Builder.
    private InternalMySpinScreen() {
        // The -1 sentinels make build fail when the id, row count or scale factor is never set; 0
        // would not work for the id, because 0 is a valid id.
        screenId = -1;
        layoutRowCount = -1;
        densityScaleFactor = -1;
    }

    /**
     * Returns the ID of this screen (aka screen number).
     *
     * @return the ID of this screen (aka screen number).
     */
    @Override
    public final int getId() {
        return screenId;
    }

    @Override
    public final boolean isDefault() {
        // Id 0 marks the default screen; a built screen has a non-negative id, so every other id
        // is not default.
        return (screenId == 0);
    }

    /**
     * @return the resolution of this screen (width x height) in pixel.
     */
    @Override
    public final Size getResolution() {
        return resolution;
    }

    @Override
    public final Size getPhysicalSize() {
        return physicalSize;
    }

    @Override
    public final int getDensity() {
        // Passes the pixel width and height, then the physical width and height; both sizes are
        // non-null on a built screen.
        return DensityCalculator.calculateDensity(resolution.getWidth(), resolution.getHeight(), physicalSize.getWidth(), physicalSize.getHeight());
    }

    /**
     * @return the layout row count of this screen.
     */
    @Override
    public final int getLayoutRowCount() {
        return layoutRowCount;
    }

    @Override
    public final float getDensityScaleFactor() {
        return densityScaleFactor;
    }

    /**
     * These getters are package-private and override nothing, so only code in this package reads
     * pixel format and endianness.
     */
    final int getPixelFormat() {
        return pixelFormat;
    }

    final int getPixelEndianness() {
        return pixelEndianness;
    }

    @Override
    public final int hashCode() {
        // Have in mind that equals is used for these properties. If you change the set fields in equals()
        // you should change hashCode() accordingly.
        return Objects.hash(
                screenId,
                resolution,
                physicalSize,
                layoutRowCount,
                densityScaleFactor,
                pixelFormat,
                pixelEndianness,
                selectedCompressionType);
    }

    @Override
    public final boolean equals(final Object inputObject) {
        if (this == inputObject) return true;
        if (!(inputObject instanceof InternalMySpinScreen)) return false;
        InternalMySpinScreen screen = (InternalMySpinScreen) inputObject;
        // Float.compare makes two NaN scale factors equal, in line with the boxed Float hash; the
        // sizes are non-null only after build.
        return screenId == screen.screenId
                && layoutRowCount == screen.layoutRowCount
                && Float.compare(densityScaleFactor, screen.densityScaleFactor) == 0
                && pixelFormat == screen.pixelFormat
                && pixelEndianness == screen.pixelEndianness
                && selectedCompressionType == screen.selectedCompressionType
                && resolution.equals(screen.resolution)
                && physicalSize.equals(screen.physicalSize);
    }

    @Override
    public final String toString() {
        return StringBuilderFactory.create("InternalMySpinScreen{id=")
                .append(screenId).append(", screenResolution=")
                .append(resolution).append(", physicalSize=")
                .append(physicalSize).append(", rowCount=")
                .append(layoutRowCount).append(", pixelFormat=")
                .append(pixelFormat).append(", pixelEndianness=")
                .append(pixelEndianness)
                .append(", selectedCompressionType=")
                .append(selectedCompressionType)
                .append('}').toString();
    }

    /**
     * Builder Class for the {@link InternalMySpinScreen} class.
     */
    static final class Builder {

        /**
         * The Builder fills this one instance in place and build returns that same object, so
         * setters called after build also change the returned screen.
         */
        private final InternalMySpinScreen screen;

        Builder() {
            screen = new InternalMySpinScreen();
        }

        final Builder setResolution(final int width, final int height) {
            screen.resolution = new Size(width, height);
            return this;
        }

        final Builder setPhysicalSize(final int width, final int height) {
            screen.physicalSize = new Size(width, height);
            return this;
        }

        final Builder setLayoutRowCount(final int layoutRowCount) {
            screen.layoutRowCount = layoutRowCount;
            return this;
        }

        final Builder setDensityScaleFactor(final float densityScaleFactor) {
            screen.densityScaleFactor = densityScaleFactor;
            return this;
        }

        final Builder setPixelFormat(final int pixelFormat) {
            screen.pixelFormat = pixelFormat;
            return this;
        }

        final Builder setPixelEndianness(final int pixelEndianness) {
            screen.pixelEndianness = pixelEndianness;
            return this;
        }

        final Builder setSelectedCompressionType(final int selectedCompressionType) {
            screen.selectedCompressionType = selectedCompressionType;
            return this;
        }

        final Builder setScreenId(final int screenId) {
            screen.screenId = screenId;
            return this;
        }

        public final InternalMySpinScreen build() {
            // Example: id 0, both sizes, 8 rows, scale factor 1.5, and format, endianness and
            // compression of 1 passes; with compression left at 0 it throws.
            if (
                    screen.screenId < 0 ||
                            screen.resolution == null ||
                            screen.physicalSize == null ||
                            screen.layoutRowCount <= 0 ||
                            screen.densityScaleFactor <= 0 ||
                            screen.pixelFormat <= 0 ||
                            screen.pixelEndianness <= 0 ||
                            screen.selectedCompressionType <= 0) {
                throw new IllegalArgumentException("InternalMySpinScreen does not contain all needed information");
            }
            return screen;
        }
    }
}
