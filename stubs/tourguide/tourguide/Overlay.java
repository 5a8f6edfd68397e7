// Stand-in for TourGuide (com.github.worker8:tourguide) Overlay: a tinted layer over the screen with a
// hole, of the given style, around the target.
package tourguide.tourguide;

public class Overlay {
    public enum Style { Circle }

    int backgroundColor = 0x55000000;
    Style style = Style.Circle;

    public Overlay setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public Overlay setStyle(Style style) {
        this.style = style;
        return this;
    }
}
