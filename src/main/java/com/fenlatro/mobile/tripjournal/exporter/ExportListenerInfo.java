/*
 * Event object handed to export listeners. The type code tells which fields carry meaning: the
 * progress fields for TYPE_PROGRESS, the throwable for TYPE_EXCEPTION, a string resource or error
 * message for message-style events, and a drawable with a size for TYPE_EXPORT_XML. Each
 * constructor fills only its own group, so every other field keeps its default of 0, null or
 * false. Only stringResource, errorMessage and skipped can change after construction.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class ExportListenerInfo {
    /**
     * Within this class only TYPE_PROGRESS, TYPE_EXCEPTION and TYPE_EXPORT_XML are set by the
     * constructors themselves; the other codes arrive through a caller-supplied _type argument.
     */
    public static final int TYPE_PROGRESS = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_EXCEPTION = 2;
    public static final int TYPE_MESSAGE_EXCEPTION = 3;
    public static final int TYPE_INTERRUPTION = 4;
    public static final int TYPE_EXPORT_XML = 5;
    public static final int TYPE_XML_EXPORT_INTERRUPTION = 6;
    public static final int CREATING_XML_FILE = 7;

    private int percentProgress;
    private String photoName;
    private int photoIndex;
    private int noPhotos;
    private double photoSize;
    private double exportedSize;
    private Bitmap photoThumb;
    private Throwable ex;
    /**
     * Stays 0 unless set by the (int, int) constructor or by setStringResource.
     */
    private int stringResource;
    private String errorMessage;

    private int type;
    private Drawable drawable;

    /**
     * Set only by the eight-argument progress constructor or by setSkipped.
     */
    private boolean skipped;

    public int getType() {
        return type;
    }
    public Throwable getEx() {
        return ex;
    }

    public int getPercentProgress() {
        return percentProgress;
    }

    public String getPhotoName() {
        return photoName;
    }

    public int getPhotoIndex() {
        return photoIndex;
    }

    public int getNoPhotos() {
        return noPhotos;
    }

    public double getExportedSize() {
        return exportedSize;
    }

    public double getPhotoSize() {
        return photoSize;
    }

    public Bitmap getPhotoThumb() {
        return photoThumb;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * The size argument is stored in photoSize, not exportedSize, so readers of this event must
     * use getPhotoSize.
     */
    public ExportListenerInfo(final double _exportedSize, final Drawable _drawable) {
        this.type = TYPE_EXPORT_XML;
        this.photoSize = _exportedSize;
        this.drawable = _drawable;
    }

    public ExportListenerInfo(final Throwable _ex) {
        this.type = TYPE_EXCEPTION;
        this.ex = _ex;
    }

    /**
     * Carries a string resource id under a caller-chosen type; errorMessage stays null.
     */
    public ExportListenerInfo(final int resource, final int _type) {
        this.type = _type;
        this.stringResource = resource;
    }

    /**
     * Carries a literal message under a caller-chosen type; stringResource stays 0.
     */
    public ExportListenerInfo(final String _errorMessage, int _type) {
        this.type = _type;
        this.errorMessage = _errorMessage;
    }

    /**
     * Carries only a thumbnail; percentProgress, name and counts stay at their defaults.
     */
    public ExportListenerInfo(final int _type, final Bitmap _photoThumb) {
        this.photoThumb = _photoThumb;
        this.type = _type;
    }

    public ExportListenerInfo(final int _type) {
        this.type = _type;
    }

    /**
     * Delegates to the seven-argument constructor, so the type is always TYPE_PROGRESS, then adds
     * the skipped flag.
     */
    public ExportListenerInfo(final int _percentProgress, final String _photoName, final int _photoIndex,
                              final int _noPhotos, final double _photoSize, final double _exportedSize,
                              final Bitmap _photoThumb, final boolean skipped) {
        this(_percentProgress, _photoName, _photoIndex, _noPhotos, _photoSize, _exportedSize, _photoThumb);
        this.skipped = skipped;
    }

    /**
     * Leaves photoIndex, noPhotos and exportedSize at 0.
     */
    public ExportListenerInfo(final int _percentProgress, final String _photoName, final double _photoSize, final Bitmap _photoThumb) {
        this.type = TYPE_PROGRESS;
        this.percentProgress = _percentProgress;
        this.photoName = _photoName;
        this.photoSize = _photoSize;
        this.photoThumb = _photoThumb;
    }

    /**
     * Leaves percentProgress at 0, which listeners see as no progress yet.
     */
    public ExportListenerInfo(final String _photoName, final Bitmap _photoThumb) {
        this.type = TYPE_PROGRESS;
        this.photoName = _photoName;
        this.photoThumb = _photoThumb;
    }

    /**
     * Full progress report, for example photo 3 of 10 at 30 percent along with the sizes.
     */
    public ExportListenerInfo(final int _percentProgress, final String _photoName, final int _photoIndex,
                              final int _noPhotos, final double _photoSize, final double _exportedSize,
                              final Bitmap _photoThumb) {
        this.type = TYPE_PROGRESS;
        this.percentProgress = _percentProgress;
        this.photoName = _photoName;
        this.photoIndex = _photoIndex;
        this.noPhotos = _noPhotos;
        this.exportedSize = _exportedSize;
        this.photoSize = _photoSize;
        this.photoThumb = _photoThumb;
    }

    public void setStringResource(int stringResource) {
        this.stringResource = stringResource;
    }

    public int getStringResource() {
        return stringResource;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setSkipped(boolean skiped) {
        this.skipped = skiped;
    }

    public boolean isSkipped() {
        return skipped;
    }
}
