/*
 * Plain holder of package-private fields read by the image bar and placemark fillers; PictureType
 * maps each kind of picture to the style name put into the image bar template.
 */
package com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz;

/**
* Temporary container to be used in associating the button with it's balloon description.
*/
public class TrackDescriptor {
    int trackIndex;
    int secondaryIndex;
    String trackName;
    PictureType pictureType;
    String comment;
    String movieURL;
    /**
     * Zero means the item is not a waypoint picture.
     */
    int waypointId;
    boolean isVideo;

    public static enum PictureType{
        PORTRAIT{
            @Override
            public String getStyle() {
                return "Portrait";
            }
        },
        LANDSCAPE {
            @Override
            public String getStyle() {
                return "Landscape";
            }
        },
        NO_PICTURE {
            @Override
            public String getStyle() {
                return "Hidden";
            }
        };

        abstract String getStyle();
    }
}
