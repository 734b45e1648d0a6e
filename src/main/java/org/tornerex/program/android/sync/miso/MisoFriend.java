/*
 * Holds one friend's profile and latest checkin as read from the service's JSON. readJSON fills
 * the profile fields, while the checkin fields are set afterwards through their setters. The
 * string setters turn the text "null" into Java null, so a JSON null reads as null. Until set,
 * userID is -1, checkinTime is 0 and every other field is null.
 */
package org.tornerex.program.android.sync.miso;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class MisoFriend {

    /**
     * -1 marks an unknown id; readJSON also stores -1 when "id" is missing or not a number.
     */
    long userID = -1L;

    String realName = null;

    String username = null;

    URL photo = null;

    String twitter = null;

    String facebook = null;

    String tagline = null;

    String website = null;

    String checkin = null;

    /**
     * Milliseconds since the epoch, with 0 meaning no checkin time or one that could not be
     * parsed.
     */
    long checkinTime = 0L;

    String shoutout = null;

    public MisoFriend() {
    }

    public MisoFriend(JSONObject friend) {
        readJSON(friend);
    }

    public String getCheckin() {
        return checkin;
    }

    public long getCheckinTime() {
        return checkinTime;
    }

    public String getFacebook() {
        return facebook;
    }

    public URL getPhoto() {
        return photo;
    }

    public String getRealName() {
        return realName;
    }

    public String getShoutout() {
        return shoutout;
    }

    public String getTagline() {
        return tagline;
    }

    public String getTwitter() {
        return twitter;
    }

    public long getUserID() {
        return userID;
    }

    public String getUsername() {
        return username;
    }

    public String getWebsite() {
        return website;
    }

    public void setCheckin(String checkin) {
        // A JSON null read through optString comes back as the text "null", so it is mapped to
        // Java null here; each string setter below makes the same test.
        this.checkin = (checkin == null || checkin.equals("null")) ? null : checkin;
    }

    public void setCheckinTime(long checkinTime) {
        this.checkinTime = checkinTime;
    }

    /**
     * Expects a form like 2010-05-01T13:45:00Z, in UTC. An empty or bad string gives 0.
     */
    public void setCheckinTime(String checkinTime) {
        try {
            // The quoted 'Z' is matched as literal text, so the zone comes from setTimeZone and
            // not from the string: "2010-05-01T13:45:00Z" is read as 13:45 UTC.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = dateFormatter.parse(checkinTime);
            // The Calendar only turns the parsed Date into milliseconds, so its default zone does
            // not change the stored instant.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            this.checkinTime = calendar.getTimeInMillis();
        }
        catch (Throwable e) {
            // A null argument also ends here, through the exception thrown by parse.
            this.checkinTime = 0;
        }
    }

    public void setFacebook(String facebook) {
        this.facebook = (facebook == null || facebook.equals("null")) ? null : facebook;
    }

    public void setPhoto(URL photo) {
        this.photo = photo;
    }

    public void setRealName(String realName) {
        this.realName = (realName == null || realName.equals("null")) ? null : realName;
    }

    public void setShoutout(String shoutout) {
        this.shoutout = (shoutout == null || shoutout.equals("null")) ? null : shoutout;
    }

    public void setTagline(String tagline) {
        this.tagline = (tagline == null || tagline.equals("null")) ? null : tagline;
    }

    public void setTwitter(String twitter) {
        this.twitter = (twitter == null || twitter.equals("null")) ? null : twitter;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setUsername(String username) {
        this.username = (username == null || username.equals("null")) ? null : username;
    }

    public void setWebsite(String website) {
        this.website = (website == null || website.equals("null")) ? null : website;
    }

    /**
     * Reads the friend's fields from the JSON object
     */
    public void readJSON(JSONObject friend) {
        try {
            // optLong falls back to -1 when the key is missing or its value is not numeric.
            setUserID(friend.optLong("id", -1));

            // A missing key gives "", which is stored as an empty string rather than null; only a
            // JSON null becomes null.
            setRealName(friend.optString("full_name", ""));
            setUsername(friend.optString("username", ""));

            setWebsite(friend.optString("url", ""));
            setTagline(friend.optString("tagline", ""));

            // photo could either be a null value or an actual path
            String photoUrl = friend.optString("profile_image_url", null);
            if (photoUrl != null && !photoUrl.equals("null")) {
                setPhoto(new URL(photoUrl));
            }

            JSONObject facebookWrapper = friend.optJSONObject("facebook");
            if (facebookWrapper != null) {
                // optString with no fallback returns "" when "id" is missing, so an empty string
                // is stored.
                setFacebook(facebookWrapper.optString("id"));
            }

            JSONObject twitterWrapper = friend.optJSONObject("twitter");
            if (twitterWrapper != null) {
                setTwitter(twitterWrapper.optString("id"));
            }
        }
        catch (Throwable e) {
            // don't worry about the error
        }
    }

}
