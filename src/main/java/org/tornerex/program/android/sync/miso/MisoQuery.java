package org.tornerex.program.android.sync.miso;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tornerex.program.android.sync.miso.authenticator.MisoAuthenticator;

public class MisoQuery {

    /**
     * Queries the GOMiso API to get the current list of friends for a given
     * user account. This also completes the details of the friend with
     * information from getFriendsDetails()
     */
    public static MisoFriend[] getFriends() {
        try {
            // Check to make sure we have an auth token

            if (!MisoAuthenticator.credentialsKnown()) {

                // TASK Throw an error properly here
                return new MisoFriend[0];
            }

            // Each entry of the response array is expected to hold a "user" object.
            String responseMessage = queryServer("https://gomiso.com/api/oauth/v1/users/follows.json");

            if (responseMessage != null) {

                JSONArray responseMessageJSON = new JSONArray(responseMessage);

                int numFriends = responseMessageJSON.length();
                MisoFriend[] friends = new MisoFriend[numFriends];

                // create a MisoFriend for each entry of the JSONArray
                for (int i = 0; i < numFriends; i++) {

                    // each entry wraps the friend in a "user" object
                    JSONObject entry = responseMessageJSON.getJSONObject(i);

                    friends[i] = new MisoFriend(entry.getJSONObject("user"));
                }

                // Makes one extra request per friend, so a sync costs N+1 calls to the server.
                getFriendsDetails(friends);

                return friends;
            }
        }
        catch (Throwable e) {
            // don't worry about the error
        }

        // if something goes wrong, just return a 0-length array
        return new MisoFriend[0];
    }

    /**
     * Gets updated details for a list of friends
     */
    public static void getFriendsDetails(MisoFriend[] inputFriends) {
        // An error on one friend, other than a JSON error, stops the details of all the friends
        // after it.
        try {
            int numFriends = inputFriends.length;
            for (int i = 0; i < numFriends; i++) {
                MisoFriend friend = inputFriends[i];

                long userId = friend.getUserID();

                // only the latest checkin of the friend is requested
                String responseMessage = queryServer("https://gomiso.com/api/oauth/v1/checkins.json?user_id=" + userId + "&count=1");

                if (responseMessage != null) {

                    try {
                        JSONArray responseMessageJSON = new JSONArray(responseMessage);

                        // A friend with no checkins gives an empty array; getJSONObject(0) then
                        // throws a JSONException, which is caught here, so that friend keeps its
                        // checkin fields unset.
                        JSONObject checkin = responseMessageJSON.getJSONObject(0).getJSONObject("checkin");

                        friend.setCheckin(checkin.optString("media_title", ""));
                        friend.setCheckinTime(checkin.optString("created_at", ""));
                        friend.setShoutout(checkin.optString("comment", ""));
                    }
                    catch (JSONException e) {
                        // don't worry about the error
                    }
                }

            }
        }
        catch (Throwable e) {
            // don't worry about the error
        }
    }

    /**
     * Queries the GOMiso Server with the specified query. Handles all OAuth
     * authentication
     */
    public static String queryServer(String query) {

        String responseMessage = null;

        try {
            // Check to make sure we have an auth token

            if (!MisoAuthenticator.credentialsKnown()) {

                // TASK Throw an error properly here
                return null;
            }

            // sign the query
            String querySigned = MisoAuthenticator.signRequest(query);

            // Execute the query to the server
            HttpGet httpGet = new HttpGet(querySigned);
            // A new client for each call, so no connections are reused across the many requests
            // made per sync; it is shut down once the response is read.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                responseMessage = EntityUtils.toString(httpResponse.getEntity());
            }
            httpClient.getConnectionManager().shutdown();
        }
        catch (Throwable e) {
            // don't worry about the error
        }

        return responseMessage;
    }

}
