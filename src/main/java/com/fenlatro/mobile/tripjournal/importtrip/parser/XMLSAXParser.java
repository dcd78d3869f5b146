package com.fenlatro.mobile.tripjournal.importtrip.parser;

import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a trip XML, as the trip exports write it from the facebook/ templates, into the model: the
 * trip, its waypoints, the photos, videos and notes of the trip and of each waypoint, the route
 * points by segment and the route's statistics (the average speed in distance up). Until they are
 * saved, the media and notes of a waypoint hold the waypoint's index in {@link #getWaypoints()} as
 * waypoint id, and those of the trip -1.
 */
public class XMLSAXParser extends DefaultHandler {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String COORDINATE_SEPARATOR = ",";
    private static final String COUNTRY_CITY_SEPARATOR = ", ";

    private Trip trip;
    private final TripStatistics statistics = new TripStatistics();
    private final List<Waypoint> waypoints = new ArrayList<Waypoint>();
    private final List<Picture> media = new ArrayList<Picture>();
    private final List<Note> notes = new ArrayList<Note>();
    private final List<Track> routePoints = new ArrayList<Track>();
    private final Map<Picture, String> mediaFiles = new HashMap<Picture, String>();

    /**
     * The route's lines ("longitude,latitude,altitude,time") to their segment, in route order.
     */
    private final Map<String, Integer> route = new LinkedHashMap<String, Integer>();
    /**
     * The coordinates of the waypoints and media, written in the same form as the route's lines.
     */
    private final Map<String, Track> placedItems = new HashMap<String, Track>();
    /**
     * The open trip, waypoint, photo, video and note elements, innermost first.
     */
    private final LinkedList<Object> items = new LinkedList<Object>();
    private final StringBuilder text = new StringBuilder();
    private int segment = -1;

    /**
     * Reads the trip XML.
     *
     * @throws SAXException if it is not a trip
     */
    public void parse(InputStream tripXml) throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory.newInstance().newSAXParser().parse(tripXml, this);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        text.setLength(0);
        if (trip == null && !"trip".equals(qName)) {
            throw new SAXException("Not a trip: " + qName);
        }
        if ("trip".equals(qName)) {
            trip = new Trip();
            items.push(trip);
        } else if ("waypoint".equals(qName)) {
            Waypoint waypoint = new Waypoint(0);
            waypoints.add(waypoint);
            items.push(waypoint);
        } else if ("photo".equals(qName) || "video".equals(qName)) {
            Picture picture = new Picture();
            picture.setVideo("video".equals(qName));
            items.push(picture);
        } else if ("note".equals(qName)) {
            items.push(new Note());
        } else if ("segment".equals(qName)) {
            segment++;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String value = text.toString().trim();
        text.setLength(0);
        Object item = items.peek();
        try {
            if ("waypoint".equals(qName) || "photo".equals(qName) || "video".equals(qName)
                    || "note".equals(qName)) {
                items.pop();
                attach(item, items.peek());
            } else if ("name".equals(qName)) {
                if (item instanceof Trip) {
                    trip.setName(value);
                } else {
                    ((Track) item).setName(value);
                }
            } else if ("start-date".equals(qName)) {
                trip.setStartDate(parseDate(value));
            } else if ("end-date".equals(qName)) {
                trip.setEndDate(parseDate(value));
            } else if ("creation-date".equals(qName) && item instanceof Note) {
                ((Note) item).setCreated(parseDate(value));
            } else if ("creation-date".equals(qName) || "date-taken".equals(qName)) {
                ((Track) item).setCreated(parseDate(value));
            } else if ("text".equals(qName)) {
                ((Note) item).setText(value);
            } else if ("comment".equals(qName)) {
                ((Picture) item).setComment(value);
            } else if (("small-src".equals(qName) || "url".equals(qName)) && value.length() > 0) {
                mediaFiles.put((Picture) item, value.substring(value.lastIndexOf('/') + 1));
            } else if ("coordinate".equals(qName)) {
                setCoordinate((Track) item, value);
                placedItems.put(value, (Track) item);
            } else if ("country-city".equals(qName)) {
                LocationData location = ((Track) item).getLocation();
                int separator = value.indexOf(COUNTRY_CITY_SEPARATOR);
                location.setCountry(value.substring(0, separator));
                location.setCity(value.substring(separator + COUNTRY_CITY_SEPARATOR.length()));
            } else if ("street-number".equals(qName)) {
                ((Track) item).getLocation().setStreet(value);
            } else if ("distance-covered".equals(qName)) {
                statistics.setDistance(Double.valueOf(value));
            } else if ("average-speed".equals(qName)) {
                statistics.setDistanceUp(Double.valueOf(value));
            } else if ("min-altitude".equals(qName)) {
                statistics.setMinAltitude(Float.valueOf(value));
            } else if ("max-altitude".equals(qName)) {
                statistics.setMaxAltitude(Float.valueOf(value));
            } else if ("segment".equals(qName)) {
                for (String line : value.split("\n")) {
                    if (line.trim().length() > 0) {
                        route.put(line.trim(), segment);
                    }
                }
            }
        } catch (ParseException e) {
            throw new SAXException(e);
        }
    }

    /**
     * A route point at the place and time of a waypoint or a media item is that item, which takes
     * the point's segment. The trip's photos list every photo of the trip: one that a waypoint
     * lists too is the waypoint's.
     */
    @Override
    public void endDocument() {
        for (Map.Entry<String, Integer> point : route.entrySet()) {
            Track track = placedItems.get(point.getKey());
            if (track == null) {
                track = new Track();
                setCoordinate(track, point.getKey());
                routePoints.add(track);
            }
            track.setSegmentId(point.getValue());
        }
        statistics.setTrackCount(routePoints.size());
        statistics.setLastSegment(Math.max(segment, 0));

        Set<String> waypointFiles = new HashSet<String>();
        for (Picture picture : media) {
            if (picture.getWaypointId() >= 0 && mediaFiles.containsKey(picture)) {
                waypointFiles.add(mediaFiles.get(picture));
            }
        }
        for (Iterator<Picture> i = media.iterator(); i.hasNext();) {
            Picture picture = i.next();
            if (picture.getWaypointId() < 0 && waypointFiles.contains(mediaFiles.get(picture))) {
                i.remove();
            }
        }
    }

    private void attach(Object item, Object parent) {
        int waypointIndex = waypoints.indexOf(parent);
        if (item instanceof Note) {
            ((Note) item).setWaypointId(waypointIndex);
            notes.add((Note) item);
            if (parent instanceof Waypoint) {
                ((Waypoint) parent).setNumberOfNotes(((Waypoint) parent).getNumberOfNotes() + 1);
            }
        } else if (item instanceof Picture) {
            Picture picture = (Picture) item;
            picture.setWaypointId(waypointIndex);
            media.add(picture);
            if (parent instanceof Waypoint && !picture.isVideo()) {
                Waypoint waypoint = (Waypoint) parent;
                picture.setDefaultForWaypoint(waypoint.getNumberOfPictures() == 0);
                waypoint.setNumberOfPictures(waypoint.getNumberOfPictures() + 1);
            }
        }
    }

    private static void setCoordinate(Track track, String coordinate) {
        String[] values = coordinate.split(COORDINATE_SEPARATOR);
        LocationData location = new LocationData();
        location.setGeoLongitude((int) Math.round(Double.parseDouble(values[0]) * 1E6));
        location.setGeoLatitude((int) Math.round(Double.parseDouble(values[1]) * 1E6));
        location.setGeoAltitude((int) Math.round(Double.parseDouble(values[2])));
        track.setLocation(location, true);
        track.setCreated(new Date(Long.parseLong(values[3])));
    }

    private static Date parseDate(String value) throws ParseException {
        return value.length() == 0 ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value);
    }

    /**
     * The trip read, or null before a trip element.
     */
    public Trip getTrip() {
        return trip;
    }

    /**
     * The route's statistics, with the average speed in distance up.
     */
    public TripStatistics getStatistics() {
        return statistics;
    }

    /**
     * The trip's waypoints in the order read.
     */
    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    /**
     * The photos and videos of the trip and of its waypoints.
     */
    public List<Picture> getMedia() {
        return media;
    }

    /**
     * The notes of the trip and of its waypoints.
     */
    public List<Note> getNotes() {
        return notes;
    }

    /**
     * The route's points that are no waypoint or media item.
     */
    public List<Track> getRoutePoints() {
        return routePoints;
    }

    /**
     * @return the archive name of the media item's file, or null if it has none
     */
    public String getMediaFile(Picture picture) {
        return mediaFiles.get(picture);
    }
}
