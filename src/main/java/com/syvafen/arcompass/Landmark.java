/*
 * Holds one named place: an id that stays −1 until stored, a group, a name, and a latitude and
 * longitude kept in a Location. Instances are built from JSON, from coordinate text parsed by
 * AppUtil, or by copying only latitude and longitude out of another Location. Ordering compares
 * names. share builds a plain-text message with the coordinates in two link forms and hands it to
 * the system chooser.
 */
package com.syvafen.arcompass;

import app.screens.AppUtil;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Landmark implements Comparable<Landmark>{
    long id = -1;
    long group = -1;
    String name = "";
    /**
     * Final, so constructors and setters write into this one object instead of replacing it, and
     * any holder of the reference sees the new coordinates.
     */
    final Location location = new Location("gps");

    public Landmark(){
    }

    /**
     * getString throws JSONException when "name", "latitude" or "longitude" is absent; the
     * coordinates then go through the text parser.
     */
    public static Landmark fromJson(String json) throws JSONException{
        JSONObject object = new JSONObject(json);
        return new Landmark(object.getString("name"), object.getString("latitude"), object.getString("longitude"));
    }

    @Override
    public int compareTo(Landmark another) {
        // Uses String.compareTo on names, so sorting is case-sensitive, and two landmarks with the
        // same name compare as equal whatever their ids or coordinates.
        return this.name.compareTo(another.name);
    }

    public void setCoordinates(double latitude, double longitude){
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    public void setCoordinatesText(String latitude, String longitude){
        double lat = AppUtil.parseCoordinate(latitude);
        double lon = AppUtil.parseCoordinate(longitude);
        location.setLatitude(lat);
        location.setLongitude(lon);
    }

    public void share(Context context, String message, String clipboardText){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, message);

        String body = clipboardText + "\n\n";
        body += context.getString(R.string.text_clipboard_geo) + "\n";
        // Locale.US keeps a dot as the decimal separator whatever the device language; %f gives
        // six decimals, so 48.1 prints as 48.100000.
        body += String.format(Locale.US,"%s#lat=%f&lon=%f",
                        context.getString(R.string.geo_url_schema), location.getLatitude(), location.getLongitude()) +
                "\n\n";
        body += context.getString(R.string.text_clipboard_map) + "\n";
        body += String.format(Locale.US,"https://www.google.com/maps/search/?api=1&query=%f,%f", location.getLatitude(), location.getLongitude());
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // Any exception while starting the chooser is caught and shown only as a toast.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.text_share)));
        }
        catch (Exception ignored){
            Toast.makeText(context, "No mail application found!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only latitude and longitude are copied; the source's provider, time and accuracy are not
     * carried over.
     */
    public Landmark(long id, String name, Location location){
        this.id = id;
        this.name = name;
        this.location.setLatitude(location.getLatitude());
        this.location.setLongitude(location.getLongitude());
    }

    public Landmark(String name, Location location){
        this.name = name;
        this.location.setLatitude(location.getLatitude());
        this.location.setLongitude(location.getLongitude());
    }

    public Landmark(String name, String latitude, String longitude){
        this.name = name;
        setCoordinatesText(latitude, longitude);
    }
}
