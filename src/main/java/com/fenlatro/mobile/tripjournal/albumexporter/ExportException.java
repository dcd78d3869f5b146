/*
 * Export failure that carries either a string resource id or a text message, depending on which
 * constructor was used.
 */
package com.fenlatro.mobile.tripjournal.albumexporter;

public class ExportException extends Exception {
    private static final long serialVersionUID = 1L;
    private int resourceId;
    private String message;
    
    public int getResourceId() {
        return resourceId;
    }

    /**
     * Returns only the own message field, so an exception built from a resource id reports null.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public ExportException(int resourceId){
        this.resourceId = resourceId;
    }
    
    public ExportException(String message){
        this.message = message;
    }
}
