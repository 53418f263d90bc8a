/*
 * Sends analytics events to one of three log servers, each as a one-element JSON array posted
 * asynchronously with OkHttp. The constructor must run first. It loads or creates two 32-character
 * player IDs in the "setting_info" preferences and sets isNewPlayer, all held in static fields
 * shared by every instance. setConfig or setConfigWithServer then fills in the game ID, version,
 * source and server. logEvent2 sends only while isNewPlayer is true, and logEvent3 only while
 * evt3Enabled is true.
 */
package com.cydatro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Counter {
    /**
     * Set by the constructor and cleared by the first logEvent2 call with a non-empty sid.
     * logEvent2 sends nothing while it is false.
     */
    public static boolean isNewPlayer = false;
    /**
     * Only read in this class: logEvent3 returns at once unless other code sets this to true.
     */
    public static boolean evt3Enabled = false;
    /**
     * playerId goes into logEvent2 payloads; playerId2 goes into logEvent3 payloads.
     */
    private static String playerId;
    private static String playerId2;
    private static String gameId;
    private static String gameVersion;
    private static String source;
    private static SharedPreferences prefs = null;
    /**
     * setConfigWithServer picks an entry by index; setConfig and the field default use the first.
     */
    private static String[] serverUrls = new String[] {
            "http://dataanalysis.stats.example/addlog.ashx",
            "http://jp.stats.example/dataanalysis/addlog.ashx",
            "http://sea.stats.example/dataanalysis/addlog.ashx"
    };
    private static String serverUrl = serverUrls[0];

    public Counter(Context context) {
        prefs = context.getSharedPreferences("setting_info", Context.MODE_PRIVATE);

        playerId = prefs.getString("newPlayerId", "");
        // An empty stored ID, either on first run or after logEvent2 cleared it, leaves the
        // decision to hasLegacyDatabase. Without that file, a fresh ID is created and the player
        // counts as new. With it, the player is not new and playerId stays empty.
        if (playerId.equals("")) {
            isNewPlayer = !hasLegacyDatabase(context);
            if (isNewPlayer) {
                playerId = generateRandomId(false, 32);
                playerId2 = playerId;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("newPlayerId", playerId);
                editor.putString("newPlayerId2", playerId2);
                // commit() writes synchronously, so both IDs are persisted before the constructor
                // returns.
                editor.commit();
            } else {
                // When legacy data exists, only playerId2 is kept or created, for logEvent3.
                // logEvent2 sends nothing here because isNewPlayer is false.
                playerId2 = prefs.getString("newPlayerId2", "");
                if (playerId2.equals("")) {
                    playerId2 = generateRandomId(false, 32);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("newPlayerId2", playerId2);
                    editor.commit();
                }
            }
        } else {
            // A stored ID means the new-player phase is still open. The same ID serves both event
            // types and is copied into "newPlayerId2".
            playerId2 = playerId;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("newPlayerId2", playerId2);
            editor.commit();

            isNewPlayer = true;
        }
    }

    public void setConfig(String _gameId, String _gameVersion, String _source) {
        gameId = _gameId;
        gameVersion = _gameVersion;
        source = _source;
        serverUrl = serverUrls[0];
    }

    /**
     * serverIndex is parsed as a decimal index, so "1" selects the second URL. A non-numeric
     * string throws NumberFormatException, and an index outside 0..2 throws
     * ArrayIndexOutOfBoundsException. In both cases the other three fields are already set.
     */
    public void setConfigWithServer(String _gameId, String _gameVersion, String _source, String serverIndex) {
        gameId = _gameId;
        gameVersion = _gameVersion;
        source = _source;
        serverUrl = serverUrls[Integer.parseInt(serverIndex)];
    }

    /**
     * Picks length characters at random from a table of digits, or digits plus lowercase letters
     * without 'l' and 'o'. It retries until at least two digits appear. length must be at least 2,
     * because with fewer characters the digit check can never pass and the loop keeps retrying.
     */
    public static String generateRandomId(boolean numberOnly, int length) {
        String letterTable;
        if (numberOnly) {
            letterTable = "1234567890";
        } else {
            letterTable = "1234567890abcdefghijkmnpqrstuvwxyz";
        }

        int tableSize = letterTable.length();
        String id;
        boolean again;
        do {
            id = "";

            int digitCount = 0;
            for (int i = 0; i < length; i++) {
                // Math.random() is below 1, so the index stays within 0..tableSize-1. For example,
                // 0.999 * 34 floors to 33.
                int index = (int)Math.floor(Math.random() * tableSize);

                char c = letterTable.charAt(index);
                if ('0' <= c && c <= '9') digitCount++;

                id += c;
            }

            // regenerate until the id contains at least two digits
            again = digitCount < 2;
        } while (again);

        return id;
    }

    /**
     * Finds the app data directory by splitting the files-directory path at "files", then looks
     * for databases/jsb.sqlite under it. For example, "/data/data/pkg/files" gives
     * "/data/data/pkg/databases/jsb.sqlite". Any exception counts as the file being absent.
     */
    public static boolean hasLegacyDatabase(Context context) {
        try {
            String filesPath = context.getFilesDir().getAbsolutePath();
            String[] pathArray = filesPath.split("files");
            String databaseFileName = pathArray[0] + "databases/jsb.sqlite";
            File file = new File(databaseFileName);
            if (!file.exists()) {
                Log.d("appdebug", "initCountFailure1: " + file.getPath());
                return false;
            } else {
                return true;
            }
        } catch (Exception exception) {
            Log.d("appdebug", "initCountFailure2: " + exception.getMessage());
            return false;
        }
    }

    /**
     * The values are spliced in without escaping. playerId and sid are placed inside quotes, while
     * gameId, version, source, eventId and logValue go in raw, so they must already be valid JSON
     * values such as numbers or quoted strings. time is in Unix seconds.
     */
    public void logEvent2(final String eventId, String logValue, String sid) {
        long time = System.currentTimeMillis() / 1000;
        String countParams = "12345678901234567890123456789012[{\"logtype\":\"evt2\","
                + "\"newPlayerId\": \"" + playerId + "\","
                + "\"sid\": \"" + sid + "\","
                + "\"gameId\": " + gameId + ","
                + "\"ver\": " + gameVersion + ","
                + "\"source\": " + source + ","
                + "\"eventId\": " + eventId + ","
                + "\"value\": " + logValue + ","
                + "\"time\": " + time + "}]";

        // Evt2 events are only sent during the new-player phase.
        if (isNewPlayer) {
            Log.d("appdebug", "preCountParam: " + countParams);

            // A non-empty sid ends the new-player phase and clears the stored ID. This event is
            // still sent, but later logEvent2 calls send nothing.
            if (!sid.equals("")) {
                isNewPlayer = false;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("newPlayerId", "");
                editor.commit();
            }

            // The request is queued on OkHttp's own threads. The callback discards the response
            // body and failures are only logged, so the caller never learns the outcome.
            try {
                final ResultCallback callback = new ResultCallback() {
                    @Override
                    public void onResult(String result) {}
                };

                MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
                Request request = new Request.Builder()
                        .url(serverUrl)
                        .post(RequestBody.create(mediaType, countParams))
                        .build();

                // A new client is built for every event.
                OkHttpClient httpClient = new OkHttpClient();
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("appdebug", "onCountFailure2: " + e.getMessage());
                        callback.onResult(null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        callback.onResult(response.body().string());
                    }
                });
            } catch (Exception exception) {
                Log.d("appdebug", "onCountFailure1: " + exception.getMessage());
            }
        }
    }

    /**
     * Builds the same payload as logEvent2, but with playerId2, a "str" field in place of "sid",
     * and no new-player check.
     */
    public void logEvent3(final String eventId, String logValue, String str) {
        if (!evt3Enabled) return;

        long time = System.currentTimeMillis() / 1000;
        String countParams = "12345678901234567890123456789012[{\"logtype\":\"evt3\","
                + "\"newPlayerId\": \"" + playerId2 + "\","
                + "\"str\": \"" + str + "\","
                + "\"gameId\": " + gameId + ","
                + "\"ver\": " + gameVersion + ","
                + "\"source\": " + source + ","
                + "\"eventId\": " + eventId + ","
                + "\"value\": " + logValue + ","
                + "\"time\": " + time + "}]";

        Log.d("appdebug", "preCountParam: " + countParams);

        try {
            final ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(String result) {}
            };

            MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
            Request request = new Request.Builder()
                    .url(serverUrl)
                    .post(RequestBody.create(mediaType, countParams))
                    .build();

            OkHttpClient httpClient = new OkHttpClient();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("appdebug", "onCountFailure2: " + e.getMessage());
                    callback.onResult(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    callback.onResult(response.body().string());
                }
            });
        } catch (Exception exception) {
            Log.d("appdebug", "onCountFailure1: " + exception.getMessage());
        }
    }
}
