package standin;

import com.android.geakmusic.ui.GeakMusicActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's host: runs the app in Robolectric from its launcher activity, as the phone's
 * launcher would, with one stand-in speaker on the network, and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static void main(String[] args) {
		Result r = new JUnitCore().run(Launcher.class);
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		ContentServer.start();
		Speakers.add("Living Room Speaker");
		Phone phone = new Phone();
		phone.connectWifi("HomeWiFi");
		phone.launch(GeakMusicActivity.class);
		phone.run(Long.getLong("run.ms", 12000L));
		System.out.println(phone.screen());
	}
}
