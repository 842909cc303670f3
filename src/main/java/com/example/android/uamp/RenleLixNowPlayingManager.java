/*
 * Polls a now-playing web endpoint for the current station while playback runs, and pushes the
 * reported title, artist and artwork into the music provider and the media session.
 * onPlaybackStart picks an endpoint from the account type, makes a new LoopTask the current one
 * under mSyncLock, and runs it on its own thread. onPlaybackStop clears the current task, and a
 * loop that is no longer current exits at its next check. Each loop fetches and parses JSON into
 * its fields and, when the values differ from the manager-wide last values, posts an UpdateTask to
 * mHandler. The UpdateTask loads the account logo or the track artwork, then writes the details to
 * the provider and sets the session metadata if that track is still current.
 */
package com.example.android.uamp;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.example.android.uamp.model.MusicProvider;
import com.example.android.uamp.model.SoCastSource;
import com.example.android.uamp.playback.QueueManager;
import com.example.android.uamp.utils.BitmapHelper;
import com.example.android.uamp.utils.MediaIDHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
final public class RenleLixNowPlayingManager
{

    /**
     * Poll intervals: the music loop waits TEN_SEC_MS between fetches and the news loop waits
     * FIVE_MIN_MS; either wait ends early when onPlaybackStart or onPlaybackStop notifies
     * mSyncLock.
     */
    private static final long TEN_SEC_MS = 10000;
    private static final long FIVE_MIN_MS = 300000;
    /**
     * Positions of the full-size art and the icon in the array that ArtworkTask returns.
     */
    private static final int BIG_BITMAP_INDEX = 0;
    private static final int ICON_BITMAP_INDEX = 1;
    /**
     * Bounds handed to BitmapHelper: the fetched artwork is rescaled within 800x480, then the icon
     * is scaled from that bitmap within 128x128.
     */
    private static final int MAX_ART_WIDTH = 800;
    private static final int MAX_ART_HEIGHT = 480;
    private static final int MAX_ART_WIDTH_ICON = 128;
    private static final int MAX_ART_HEIGHT_ICON = 128;

    /**
     * Guards mLoopTask and is the monitor each loop waits on, so a notify from a start or a stop
     * cuts the loop's wait short.
     */
    private final Object mSyncLock = new Object();

    private SoCastSource mSource;
    private MusicProvider mMusicProvider;
    private QueueManager mQueueManager;
    private MediaSessionCompat mSession;

    /**
     * Last values handed to an UpdateTask, shared by every LoopTask; starting them as empty
     * strings keeps the loop's equals checks free of null.
     */
    private String mCurrentTitle;
    private String mCurrentArtist;
    private String mCurrentArtworkUrl;

    /**
     * Created on the first onPlaybackStart, so it is bound to the Looper of that calling thread,
     * and every posted UpdateTask runs there.
     */
    private Handler mHandler = null;
    private LoopTask mLoopTask;

    RenleLixNowPlayingManager(SoCastSource source,
            MusicProvider musicProvider, QueueManager queueManager,
            MediaSessionCompat session)
    {

        mSource = source;
        mMusicProvider = musicProvider;
        mQueueManager = queueManager;
        mSession = session;

        mCurrentTitle = "";
        mCurrentArtist = "";
        mCurrentArtworkUrl = "";
    }

    public void onPlaybackStart()
    {
        if(mHandler == null)
        {
            mHandler = new Handler();
        }

        // Nothing starts when the queue has no current item or the provider has no metadata for
        // it; any loop that is already running is left as it is.
        String mediaId = getCurrentMusicMediaId();
        if(mediaId != null)
        {
            String musicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);

            MediaMetadataCompat metadata = mMusicProvider.getMusic(musicId);
            if(metadata != null)
            {
                String accountType = String.valueOf(mSource.getAccountType());
                String npUrl;
                switch (accountType)
                {
                // Music accounts prefer a per-track URL stored under the metadata key __NP_URL__,
                // and fall back to the onAirNow endpoint built from the station id and the app
                // version.
                case "music":
                    npUrl = metadata.getString("__NP_URL__");
                    if(npUrl == null || npUrl.isEmpty())
                    {
                        npUrl = "https://api.nowplaying.example/music/onAirNow?" +
                                "accountID=" + mSource.getStationId() +
                                "&appv=" + mSource.getAppVersion();
                    }
                    break;
                case "news":
                    npUrl = "https://api.nowplaying.example/music/currentProgram?" +
                            "accountID=" + mSource.getStationId() +
                            "&appv=" + mSource.getAppVersion();
                    break;
                // Any other account type returns before a loop is created, so whatever loop is
                // already current keeps polling.
                default:
                    return;
                }

                LoopTask newTask = new LoopTask();
                newTask.mMusicId = musicId;
                newTask.mAccountType = accountType;
                newTask.mNpUrl = npUrl;

                // Publishing the new task replaces the old one, and notify wakes a waiting loop so
                // it rechecks isCurrentTask and exits instead of sleeping out its interval.
                synchronized (mSyncLock)
                {
                    mLoopTask = newTask;
                    mSyncLock.notify();
                }
                // Each start gets a fresh thread; the old thread ends on its own once it sees that
                // it is no longer current.
                new Thread(mLoopTask).start();
            }
        }
    }

    public void onPlaybackStop()
    {
        synchronized (mSyncLock)
        {
            // With no current task, isCurrentTask is false for every loop, so the woken loop ends
            // after its check and posts nothing further.
            mLoopTask = null;
            mSyncLock.notify();
        }
    }

    private String getCurrentMusicMediaId()
    {
        // Returns the media id of the queue's current item, or null when there is no current item
        // or the item has no description.
        MediaSessionCompat.QueueItem next = mQueueManager.getCurrentMusic();
        if (next != null)
        {
            MediaDescriptionCompat meta = next.getDescription();
            if(meta != null)
            {
                return meta.getMediaId();
            }
        }
        return null;
    }

    /**
     * Fetches the artwork at the update's mArtworkUrl off the main thread and returns it together
     * with a smaller icon scaled from it; any exception or error thrown while fetching or scaling
     * yields null, and onPostExecute then does nothing.
     */
    private static final class ArtworkTask extends AsyncTask<Void, Void, Bitmap[]>
    {
        UpdateTask mUpdateTask;

        @Override
        protected Bitmap[] doInBackground(Void[] voids)
        {
            try
            {
                Bitmap bitmap = BitmapHelper.fetchAndRescaleBitmap(
                        mUpdateTask.mArtworkUrl,
                        MAX_ART_WIDTH, MAX_ART_HEIGHT);

                Bitmap icon = BitmapHelper.scaleBitmap(
                        bitmap,
                        MAX_ART_WIDTH_ICON, MAX_ART_HEIGHT_ICON);

                return new Bitmap[] {bitmap, icon};

            }
            catch(Throwable ignore)
            { }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps)
        {
            // The update still checks its own cancel flag, so art that arrives for a superseded
            // set of values is dropped.
            if(bitmaps != null)
            {
                mUpdateTask.updateMetadata(
                        bitmaps[BIG_BITMAP_INDEX],
                        bitmaps[ICON_BITMAP_INDEX]);
            }
        }
    }

    /**
     * One update for a single set of now-playing values, run on mHandler's thread; LoopTask sets
     * mCancel when newer values arrive, so any pending work stops touching the provider and the
     * session.
     */
    private final class UpdateTask
        extends AlbumArtCache.FetchListener
        implements Runnable
    {
        String mMusicId;
        String mTitle;
        String mArtist;
        String mArtworkUrl;
        boolean mCancel = false;

        public void run()
        {
            if (!mCancel)
            {
                // The music id is taken from the queue when the task runs, not from the loop, so
                // the details are stored against whatever track is current at that moment.
                String mediaId = getCurrentMusicMediaId();
                if(mediaId != null)
                {
                    mMusicId = MediaIDHelper.extractMusicIDFromMediaID(
                            mediaId);

                    MediaMetadataCompat metadata =
                            mMusicProvider.getMusic(mMusicId);

                    if (metadata != null)
                    {
                        String logoUrl = mSource.getAccountLogo();
                        // Without an account logo, the track artwork is fetched straight away;
                        // otherwise the logo is requested from AlbumArtCache with this task as
                        // listener, and onFetched then starts the artwork fetch.
                        if(logoUrl.isEmpty())
                        {
                            ArtworkTask task = new ArtworkTask();
                            task.mUpdateTask = this;
                            task.execute();
                        }
                        else
                        {
                            AlbumArtCache.getInstance().fetch(logoUrl, this);
                        }
                    }
                }
            }
        }

        @Override
        public void onFetched(String artUrl,
                Bitmap bitmap, Bitmap icon)
        {
            if (!mCancel)
            {
                // The logo is applied first, and ArtworkTask replaces it with the track artwork
                // once that loads.
                updateMetadata(bitmap, icon);
                ArtworkTask task = new ArtworkTask();
                task.mUpdateTask = this;
                task.execute();
            }
        }

        private void updateMetadata(Bitmap bitmap, Bitmap icon)
        {
            if(!mCancel)
            {
                // The details are stored in the provider even if the track has changed, but the
                // session only gets new metadata while the captured mMusicId still matches the
                // current item.
                mMusicProvider.updateSongDetails(mMusicId,
                        mTitle, mArtist, bitmap, icon);

                String mediaId = getCurrentMusicMediaId();
                if(mediaId != null)
                {
                    String musicId = MediaIDHelper.extractMusicIDFromMediaID(
                            mediaId);

                    if (mMusicId.equals(musicId))
                    {
                        mSession.setMetadata(
                                mMusicProvider.getMusic(musicId));
                    }
                }
            }
        }
    }

    /**
     * One polling loop for one playback start; it runs on its own thread until it is no longer the
     * task held in mLoopTask.
     */
    private final class LoopTask
        implements Runnable
    {
        String mAccountType;
        String mMusicId;
        String mNpUrl;

        String mTitle;
        String mArtist;
        String mArtworkUrl;

        public void run()
        {
            // Reset for each loop; a fetch that fails leaves these values unchanged, so no new
            // update is posted for that round.
            mTitle = "";
            mArtist = "";
            mArtworkUrl = "";

            UpdateTask task = null;
            while(isCurrentTask())
            {
                long nextInterval = TEN_SEC_MS;
                // Other account types fetch nothing and keep the TEN_SEC_MS default.
                switch (mAccountType)
                {
                case "music":
                    fetchNowPlayingForMusic();
                    nextInterval = TEN_SEC_MS;
                    break;
                case "news":
                    fetchNowPlayingForNews();
                    nextInterval = FIVE_MIN_MS;
                    break;
                }

                // Compared with the manager-wide values, so a replacement loop that reads the same
                // track does not repost an identical update. A loop replaced during its fetch posts
                // nothing.
                if(isCurrentTask() &&
                   (!mTitle.equals(mCurrentTitle) ||
                   !mArtist.equals(mCurrentArtist) ||
                   !mArtworkUrl.equals(mCurrentArtworkUrl)))
                {
                    // The values are recorded before posting so that the next round compares
                    // against them, and the previous UpdateTask is cancelled so its late artwork
                    // cannot overwrite the newer details.
                    mCurrentTitle = mTitle;
                    mCurrentArtist = mArtist;
                    mCurrentArtworkUrl = mArtworkUrl;

                    if(task != null)
                    {
                        task.mCancel = true;
                    }

                    task = new UpdateTask();
                    task.mTitle = mTitle;
                    task.mArtist = mArtist;
                    task.mArtworkUrl = mArtworkUrl;

                    // mHandler was set in onPlaybackStart before this thread started.
                    mHandler.post(task);
                }

                synchronized (mSyncLock)
                {
                    try
                    {
                        // Waiting releases the monitor, which lets onPlaybackStart or
                        // onPlaybackStop take the lock and notify; an interrupt is swallowed, and
                        // the loop simply rechecks.
                        mSyncLock.wait(nextInterval);
                    }
                    catch (Throwable ignore)
                    { }
                }
            }
        }

        /**
         * Reads the whole response into one string with the line breaks dropped, then parses it as
         * a JSON object; any failure (network, an empty body, a top-level array, bad JSON) returns
         * null.
         */
        JSONObject fetchNowPlayingInfo(String npUrl)
        {
            BufferedReader reader = null;
            try
            {
                URL requestUrl = new URL(npUrl);
                URLConnection connection = requestUrl.openConnection();
                reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                String line;
                while (null != (line = reader.readLine())) {
                    sb.append(line);
                }

                // Unwrap a JSONP-style response
                char firstChar = sb.charAt(0);
                // Example: cb({"a":1}); loses everything up to and including the first '(' to give
                // {"a":1}); and then everything from the last ')' onward, leaving {"a":1}.
                if (firstChar != '[' && firstChar != '{')
                {
                    sb.delete(0, sb.indexOf("(") + 1);
                    sb.delete(sb.lastIndexOf(")"), sb.length());
                }

                return new JSONObject(sb.toString());
            }
            catch(Throwable ignore)
            { }
            finally
            {
                // The reader is closed whether or not parsing succeeded, and close errors are
                // ignored.
                if(reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch(Throwable ignore)
                    { }
                }
            }
            return null;
        }

        /**
         * Parses the first entry of a data array if one is present, otherwise the top-level
         * object; when the response is null, the fields keep their last values.
         */
        void fetchNowPlayingForMusic()
        {
            try
            {
                JSONObject response = fetchNowPlayingInfo(mNpUrl);
                if(response != null)
                {
                    JSONArray data = response.optJSONArray("data");
                    if(data != null && data.length() > 0)
                    {
                        response = data.optJSONObject(0);
                    }

                    mTitle = SoCastSource.decodeEntities(
                            response.optString("song_name", ""));
                    if(mTitle.isEmpty())
                    {
                        // An empty song name falls back to the station's account name.
                        mTitle = mSource.getAccountName();
                    }

                    mArtist = SoCastSource.decodeEntities(
                            response.optString("artist_name", ""));

                    String itunesUrl =
                            response.optString("itunes_url", "");
                    String itunesImg =
                            response.optString("itunes_img", "");

                    // iTunes art is used only when both the link and the image are present, with
                    // the path segment rewritten, for example .../100x100bb.jpg becomes
                    // .../400x400bb.jpg.
                    if(!itunesUrl.isEmpty() && !itunesImg.isEmpty())
                    {
                        mArtworkUrl = itunesImg.replace(
                                "/100x100bb.jpg", "/400x400bb.jpg");
                    }
                    else
                    {
                        // Otherwise the order is image, then picture, then the account logo, and a
                        // /126s/ segment is rewritten to /500/, for example a/126s/b.png becomes
                        // a/500/b.png.
                        mArtworkUrl = response.optString("image", "");
                        if(mArtworkUrl.isEmpty())
                        {
                            mArtworkUrl = response.optString("picture", "");
                        }
                        if(mArtworkUrl.isEmpty())
                        {
                            mArtworkUrl = mSource.getAccountLogo();
                        }
                        mArtworkUrl = mArtworkUrl.replace(
                                "/126s/", "/500/");
                    }
                }
            }
            catch(Throwable ignore)
            { }
        }

        /**
         * News accounts use the current program name as the title with no artist, and the program
         * button image or the account logo as the artwork; if data is absent, the call throws
         * inside the try and the fields keep their last values.
         */
        void fetchNowPlayingForNews()
        {
            try
            {
                JSONObject response = fetchNowPlayingInfo(mNpUrl);
                if(response != null)
                {
                    response = response.optJSONObject("data");

                    mTitle = SoCastSource.decodeEntities(
                            response.optString("program_name", ""));
                    if(mTitle.isEmpty())
                    {
                        mTitle = mSource.getAccountName();
                    }

                    mArtist = "";

                    mArtworkUrl = response.optString(
                            "program_button", "");
                    if(mArtworkUrl.isEmpty())
                    {
                        mArtworkUrl = mSource.getAccountLogo();
                    }
                }
            }
            catch(Throwable ignore)
            { }
        }

        /**
         * Reads mLoopTask under the lock so that a replacement or a stop made on another thread is
         * seen.
         */
        boolean isCurrentTask()
        {
            synchronized (mSyncLock)
            {
                return mLoopTask == this;
            }
        }
    }
}
