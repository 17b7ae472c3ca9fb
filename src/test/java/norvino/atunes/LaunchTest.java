package norvino.atunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void allowLoadsTheChartAndOpensMainActivity() throws Exception {
        MainActivity main = App.launch();
        assertEquals(25, BootActivity.bTITLE.size());
        assertEquals("All Categories", ((TextView) main.findViewById(R.id.header_text)).getText().toString());
        assertTrue(new File(main.getFilesDir(), "1001.jpg").isFile());
    }
}
