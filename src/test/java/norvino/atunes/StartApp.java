package norvino.atunes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as the launcher would against the stub data server, allows the
 * permissions, prints the chart that MainActivity shows and saves a screenshot to target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity main = App.launch();
        System.out.println(((TextView) main.findViewById(R.id.header_text)).getText());
        ListView list = main.findViewById(R.id.chart_list);
        chart_item_class chart = (chart_item_class) list.getAdapter();
        for (int i = 0; i < chart.getCount(); i++) {
            System.out.println(chart.INDEX.get(i) + ". " + chart.TITLE.get(i) + " - " + chart.ARTIST.get(i));
        }
        ImageView lastCover = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.cover_img);
        App.spin(() -> lastCover.getDrawable() != null);
        View screen = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
