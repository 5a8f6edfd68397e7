// Stand-in for material-intro-screen (agency.tango.android:material-intro-screen) SlideFragment: one
// slide of a MaterialIntroActivity. Colours are colour resources (0: black and white); the built view shows the image,
// title and description that SlideFragmentBuilder gave it.
package agency.tango.materialintroscreen;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class SlideFragment extends Fragment {
    private Bundle args() {
        return getArguments() != null ? getArguments() : new Bundle();
    }

    public int backgroundColor() {
        return args().getInt("backgroundColor");
    }

    public int buttonsColor() {
        return args().getInt("buttonsColor");
    }

    public boolean canMoveFurther() {
        return true;
    }

    public String cantMoveFurtherErrorMessage() {
        return "Please finish this step first";
    }

    /** The needed permissions not yet granted. */
    String[] missingPermissions() {
        List<String> missing = new ArrayList<>();
        String[] needed = args().getStringArray("neededPermissions");
        if (needed != null) for (String p : needed)
            if (ContextCompat.checkSelfPermission(getContext(), p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        return missing.toArray(new String[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        if (args().getInt("image") != 0) {
            ImageView image = new ImageView(getContext());
            image.setImageResource(args().getInt("image"));
            page.addView(image);
        }
        for (String key : new String[]{"title", "description"}) {
            TextView text = new TextView(getContext());
            text.setText(args().getString(key));
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            text.setTextSize(key.equals("title") ? 24 : 16);
            text.setPadding(0, pad / 2, 0, 0);
            page.addView(text);
        }
        return page;
    }
}
