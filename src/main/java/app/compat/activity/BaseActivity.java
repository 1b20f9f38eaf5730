package app.compat.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities: action bar title, view screenshots and sharing.
 */
public class BaseActivity extends AppCompatActivity {

    public void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    /** Draws the view into a bitmap of its size; null for a missing or unmeasured view. */
    public Bitmap takeViewScreenshot(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Opens a share chooser with the text and, when given, the screenshot as an image. */
    public void share(String text, String title, String subject, Bitmap screenshot) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (screenshot != null) {
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), screenshot, title, null);
            if (path != null) {
                share.setType("image/png");
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            }
        }
        startActivity(Intent.createChooser(share, title));
    }
}
