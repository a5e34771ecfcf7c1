/*
 * The start (not part of the app): runs the app under Robolectric, our Android host here, with the
 * stand-ins of stubs/ running: a board (preset 1, a 6-channel relay box) and the web services;
 * the broker comes from stubs/sandbox.sh. It opens MainActivity as the launcher does, starts the
 * connection service it asks for, lets the app run for a few seconds and saves a screenshot of its
 * screen as target/screenshot.png. README: bash build/start.sh (it picks the graphics mode).
 */
package ir.obrimex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

import ir.obrimex.radkituniversal.MainActivity;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.stubs.board.Board;
import ir.obrimex.stubs.board.BoardConfig;
import ir.obrimex.stubs.web.WebServices;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Board.start(BoardConfig.preset(1, 1));
        WebServices web = WebServices.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(ConnectionService.class, service).create().startCommand(0, 1);
            }
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            if (ConnectionService.getInstance() != null) ConnectionService.getInstance().stopService();
            web.stop();
            Board.stopAll();
        }
    }
}
