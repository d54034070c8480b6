package standin;

import android.app.Activity;
import android.content.Intent;

import com.pritevan.tablet.ui.MessengerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the program as its users start it, under Robolectric: the stand-in server, an account on
 * the device (unless -Daccount=none), a tablet linked to it, the launcher MessengerActivity and
 * whatever it goes on to; prints what the screen shows and saves target/screen.png.
 * Run: mvn -B -ntp -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartProgram {

	@Test
	public void start() throws Exception {
		boolean withAccount = !"none".equals(System.getProperty("account"));
		Host host = new Host(withAccount);
		if (withAccount) {
			host.linked();
		}
		Activity screen = host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
		screen = host.follow(30000);
		host.settle(2000);
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		System.out.print(Host.screenText(screen));
		Host.screenshot(screen, new File("target/screen.png"));
		System.out.println("=== screenshot: target/screen.png ===");
		host.stop();
	}
}
