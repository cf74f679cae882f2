package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar, over the platform action bar, with the members
 * this app calls. Where the app's use doesn't show which member a shrunk name stands for, the name
 * stays, and its platform call is a reading of the About screen's needs.
 */
public class ActionBar {

    private final android.app.ActionBar actionBar;

    /**
     * The support library's ActionBar is abstract; here it wraps the platform bar.
     */
    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Sets the title. */
    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }

    /** Shows the Up arrow. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows the title. */
    public void a() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** Shows the home area. */
    public void b() {
        actionBar.setDisplayShowHomeEnabled(true);
    }

    /** Shows or hides a custom view. */
    public void c(boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    /** Makes the home area a button. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }
}
