package com.fenlatro.mobile.tripjournal.exporter;

/**
 * What the user chose for one export run; subclasses add the choices of their service.
 */
public class ItemExportContext {

    private boolean isPublic;

    /** @return true if the exported items are visible to everyone */
    public boolean isPublic() {
        return isPublic;
    }

    /** @param isPublic true if the exported items are visible to everyone */
    public void setPublic(final boolean isPublic) {
        this.isPublic = isPublic;
    }
}
