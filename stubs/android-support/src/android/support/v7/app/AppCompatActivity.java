// Stand-in for the Android support library's AppCompatActivity (no registry here serves it): a platform
// Activity whose support action bar is the platform's.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
