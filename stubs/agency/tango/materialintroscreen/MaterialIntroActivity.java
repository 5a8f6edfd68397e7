// Stand-in for material-intro-screen (agency.tango.android:material-intro-screen) MaterialIntroActivity:
// shows its slides in order with Back and Next; Next first asks for a slide's missing permissions,
// then keeps the user on a slide that cannot move further (showing its message), and after the last
// slide calls onFinish.
package agency.tango.materialintroscreen;

import agency.tango.materialintroscreen.animations.IViewTranslation;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, which pages its slides in a swipeable ViewPager with a page indicator, this
 * stub adds every slide as a hidden fragment and moves between them only through its Back and Next
 * buttons or the system back key.
 */
public class MaterialIntroActivity extends AppCompatActivity {
    private static final int PERMISSIONS_REQUEST = 0x1b7;
    private final List<SlideFragment> slides = new ArrayList<>();
    private final TranslationWrapper backButtonTranslationWrapper = new TranslationWrapper();
    private LinearLayout root;
    private FrameLayout pages;
    private Button back, next;
    private int position = -1;
    private boolean alphaExit;

    /**
     * This stub's wrapper keeps only an enter translation, which show() runs once, when Back first
     * becomes visible, and it offers no other button or indicator wrappers the way the library
     * does.
     */
    public static class TranslationWrapper {
        private IViewTranslation enter;

        public TranslationWrapper setEnterTranslation(IViewTranslation translation) {
            enter = translation;
            return this;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pages = new FrameLayout(this);
        pages.setId(View.generateViewId());
        back = new Button(this);
        back.setText("Back");
        back.setOnClickListener(v -> show(position - 1));
        next = new Button(this);
        next.setOnClickListener(v -> moveOn(true));
        LinearLayout bar = new LinearLayout(this);
        bar.addView(back);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        bar.addView(next);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (position >= 0 || slides.isEmpty()) return;
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        for (SlideFragment slide : slides) t.add(pages.getId(), slide).hide(slide);
        t.commitNow();
        show(0);
    }

    public void addSlide(SlideFragment slide) {
        slides.add(slide);
    }

    public void enableLastSlideAlphaExitTransition(boolean enable) {
        alphaExit = enable;
    }

    public TranslationWrapper getBackButtonTranslationWrapper() {
        return backButtonTranslationWrapper;
    }

    /** Called after the last slide. */
    public void onFinish() {
    }

    private void show(int index) {
        if (index < 0 || index >= slides.size()) return;
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (position >= 0) t.hide(slides.get(position));
        t.show(slides.get(index)).commitNow();
        boolean backEnters = index > 0 && back.getVisibility() != View.VISIBLE;
        position = index;
        SlideFragment slide = slides.get(index);
        root.setBackgroundColor(slide.backgroundColor() == 0 ? Color.BLACK : ContextCompat.getColor(this, slide.backgroundColor()));
        int buttons = slide.buttonsColor() == 0 ? Color.WHITE : ContextCompat.getColor(this, slide.buttonsColor());
        back.setTextColor(buttons);
        next.setTextColor(buttons);
        next.setText(index == slides.size() - 1 ? "Done" : "Next");
        back.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
        IViewTranslation enter = backButtonTranslationWrapper.enter;
        if (backEnters && enter != null) {
            ValueAnimator in = ValueAnimator.ofFloat(0f, 1f);
            in.addUpdateListener(a -> enter.translate(back, (float) a.getAnimatedValue()));
            in.start();
        }
    }

    private void moveOn(boolean askPermissions) {
        SlideFragment slide = slides.get(position);
        String[] missing = slide.missingPermissions();
        if (askPermissions && missing.length > 0) {
            ActivityCompat.requestPermissions(this, missing, PERMISSIONS_REQUEST);
        } else if (!slide.canMoveFurther()) {
            Toast.makeText(this, slide.cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show();
        } else if (position < slides.size() - 1) {
            show(position + 1);
        } else {
            if (alphaExit) root.animate().alpha(0f);
            onFinish();
        }
    }

    /** Once the user has answered, the slide moves on, whatever was granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) moveOn(false);
    }

    @Override
    public void onBackPressed() {
        if (position > 0) show(position - 1);
        else super.onBackPressed();
    }
}
