package com.norranor.ringtones.sb.naturesb.host;

import android.os.Environment;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Sets Robolectric up as a phone with the host's stand-ins, for the start and the tests: a mounted
 * SD card, the media store, the contacts provider, a media player that plays any sound for half a
 * second, and the rating server, which the JVM's proxy setting points the app at.
 */
public class Host {

	private static final int SOUND_MILLIS = 500;

	public static RatingServer setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowContentResolver.registerProviderInternal("media",
				Robolectric.setupContentProvider(MediaStoreProvider.class));
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY,
				Robolectric.setupContentProvider(ContactsProvider.class));
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source reports 500 ms and no preparation delay, where a real MediaPlayer
				// reports the file's own length.
				return new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0);
			}
		});
		RatingServer server = new RatingServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}
}
