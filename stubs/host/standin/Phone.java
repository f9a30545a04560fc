package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's OS around the app, under Robolectric: it puts the phone on Wi-Fi, joins
 * the network the app enables, starts the services and activities the app asks for, finishes
 * activities that finish, and lets the main looper's clock run along with the app's own threads. It
 * is the host's part and no more.
 */
public class Phone {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Map<String, Service> services = new HashMap<>();
	/** The app's last enableNetwork call that the phone has acted on. */
	private Pair<Integer, Boolean> enabled;
	/** Intents the app sent to other apps' screens, in order. */
	public final List<Intent> outside = new ArrayList<>();

	/** A phone whose primary storage is mounted, as the OS has it when the app starts. */
	public Phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
		shadowOf(sm).resetStorageVolumeList();
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
				"Phone", UserHandle.of(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
	}

	/** Joins a Wi-Fi network, as the OS would: state, address, SSID, then the broadcast. */
	public void connectWifi(String ssid) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		for (NetworkInfo n : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(n, "mTypeName", n.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(addressOn(ssid));
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = info.getIpAddress(); // the same address, little-endian as both hold it
		shadowOf(wm).setDhcpInfo(dhcp);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * The address the phone gets on a network: on the own network of a speaker in set-up mode, a
	 * lease from the speaker's DHCP in its subnet (Speakers.AP_ADDRESS with host 100); else 127.0.0.1.
	 */
	private static InetAddress addressOn(String ssid) {
		for (Speaker s : Speakers.all()) {
			if (s.isInApMode() && ssid.equals(s.getAccessPointSsid())) {
				try {
					byte[] ip = InetAddress.getByName(Speakers.AP_ADDRESS).getAddress();
					ip[3] = 100;
					return InetAddress.getByAddress(ip);
				} catch (UnknownHostException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return InetAddress.getLoopbackAddress();
	}

	/** Starts the launcher activity as the home screen would. */
	public Activity launch(Class<? extends Activity> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		stack.push(Robolectric.buildActivity(launcher, intent).setup());
		settle();
		return current();
	}

	/** Lets ms of time pass, in small steps, for both the main looper and the app's threads. */
	public void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			settle();
		}
	}

	/** Waits up to ms for the foreground activity to be of the given class. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(Class<T> cls, long ms) {
		for (long t = 0; t < ms && !cls.isInstance(current()); t += 100) {
			run(100);
		}
		return cls.isInstance(current()) ? (T) current() : null;
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	public <T extends Service> T service(Class<T> cls) {
		return cls.cast(services.get(cls.getName()));
	}

	/** Carries out what the app has asked of the OS: started services and activities, finishes. */
	@SuppressWarnings("unchecked")
	public void settle() {
		joinEnabledNetwork();
		shadowOf(Looper.getMainLooper()).idle();
		boolean changed = true;
		while (changed) {
			changed = false;
			Intent s;
			while ((s = shadowOf(app).getNextStartedService()) != null) {
				String name = s.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(classOf(name, Service.class), s).create().get());
				}
				changed = true;
			}
			Intent a;
			while ((a = shadowOf(app).getNextStartedActivity()) != null) {
				if (a.getComponent() == null) {
					// Another app's screen (browser, installer): the OS hands it over, the app stays.
					outside.add(a);
					continue;
				}
				ActivityController<? extends Activity> existing = singleTaskInstance(a);
				if (existing != null) {
					// A singleTask screen already open comes back with the intent; those above it
					// close.
					for (ActivityController<? extends Activity> c : stack) {
						if (c == existing) {
							break;
						}
						c.get().finish();
					}
					existing.newIntent(a);
					changed = true;
					continue;
				}
				if (!stack.isEmpty()) {
					stack.peek().pause();
				}
				ActivityController<? extends Activity> next = Robolectric.buildActivity(classOf(a.getComponent().getClassName(), Activity.class), a).setup();
				if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
					stack.peek().stop();
				}
				stack.push(next);
				changed = true;
			}
			ActivityController<? extends Activity>[] all = stack.toArray(new ActivityController[0]);
			for (ActivityController<? extends Activity> c : all) {
				if (c.get().isFinishing()) {
					boolean top = c == stack.peek();
					stack.remove(c);
					c.pause().stop().destroy();
					if (top && !stack.isEmpty()) {
						stack.peek().restart().start().resume();
					}
					changed = true;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The open instance of a screen declared singleTask in the manifest, or null. */
	private ActivityController<? extends Activity> singleTaskInstance(Intent a) {
		try {
			if (app.getPackageManager().getActivityInfo(a.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
				return null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get().getClass().getName().equals(a.getComponent().getClassName()) && !c.get().isFinishing()) {
				return c;
			}
		}
		return null;
	}

	/** Joins the network the app has just enabled with enableNetwork(id, true), as Android would. */
	private void joinEnabledNetwork() {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		Pair<Integer, Boolean> last = shadowOf(wm).getLastEnabledNetwork();
		if (last == null || last == enabled || !last.second) {
			return;
		}
		enabled = last;
		WifiConfiguration c = shadowOf(wm).getWifiConfiguration(last.first);
		if (c != null && c.SSID != null) {
			connectWifi(c.SSID.replaceAll("^\"(.*)\"$", "$1")); // the config holds the name quoted
		}
	}

	/** The foreground screen: the activity's name and every text shown on it. */
	public String screen() {
		Activity a = current();
		if (a == null) {
			return "(no activity)";
		}
		StringBuilder sb = new StringBuilder("Activity: " + a.getClass().getName() + "\n");
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append("  ").append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> classOf(String name, Class<T> base) {
		try {
			return (Class<? extends T>) Class.forName(name).asSubclass(base);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
