/*
 * Carries one notification from an export to its observers: a type code from the constants below,
 * plus a string resource id, a throwable, or a progress action name and value, depending on which
 * constructor built it.
 */
package com.fenlatro.mobile.tripjournal.emailexport;

public class ExportListenerInfo {
    public static final int TYPE_PROGRESS = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_EXCEPTION = 2;
    public static final int TYPE_EXCEPTION_MESSAGE = 3;
    public static final int TYPE_INTERRUPTION = 4;
    
    private int type;
    private int stringResourceId;
    private Throwable ex;
    private String actionName = "";
    private String progressValue = "";
    
    /**
     * The no-argument form marks success; Exporter.notifySuccess uses it.
     */
    public ExportListenerInfo() {
        type = TYPE_SUCCESS;
    }
    
    public ExportListenerInfo(int type) {
        this.type = type;
    }
    
    public ExportListenerInfo(int type, int stringResource) {
        this.type = type;
        stringResourceId = stringResource;
    }
    
    public ExportListenerInfo(int stringResource, Throwable exception) {
        type = TYPE_EXCEPTION;
        this.ex = exception;
        stringResourceId = stringResource;
    }
    
    /**
     * Progress infos keep a zero resource id and no throwable, while the other forms keep both
     * strings empty rather than null.
     */
    public ExportListenerInfo(String actionName, String progressValue) {
        type = TYPE_PROGRESS;
        this.actionName = actionName;
        this.progressValue = progressValue;
    }

    public String getActionName() {
        return actionName;
    }

    public String getProgressValue() {
        return progressValue;
    }

    public int getStringResourceId() {
        return stringResourceId;
    }

    public int getType() {
        return type;
    }

    public Throwable getEx() {
        return ex;
    }
}
