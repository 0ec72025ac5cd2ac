/*
 * Shows a full-screen, swipeable help guide of eleven question-and-answer pages with a row of dot
 * indicators beneath it. onCreate gives the ViewPager an adapter that builds one TutorialFragment
 * per position and passes that position in the fragment's arguments. The fragment uses the number
 * to pick the page's title and entries. getItem parses every question and answer as HTML, so tags
 * such as <br/>, <i> and <a> shape the text. getButtons rebuilds the dot row from scratch on each
 * page change, and tapping a dot moves the pager, which comes back through the same listener; a
 * caller can open a chosen page with an int extra "initialPage" on the launching intent.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no page state itself: the current page lives in the ViewPager, and the dot row is rebuilt
 * from it on each change.
 */
public class TutorialActivity extends AppCompatActivity {

    /**
     * Created in onCreate; its getCount sets both the number of pages and the number of dots drawn
     * by getButtons.
     */
    private ViewPagerAdapterForTutorial adapterForTutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before setContentView, because window features can only be requested
        // before content is added and a later request throws at runtime. With the fullscreen flag
        // below, it hides both the title bar and the status bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout must hold the background view, the pager and the dot holder looked up below;
        // findViewById returns null for a missing id, and the calls on it would then throw.
        setContentView(R.layout.activity_tutorial);

        // The colour comes from the shared Themes constant rather than from the layout, so the
        // tutorial follows the app's theme values.
        findViewById(R.id.tutorial_background_color).setBackgroundColor(Themes
                .TUTORIAL_ACTIVITY_BACKGROUND_COLOR);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPagerHelpTips);
        // The support fragment manager is used because the pages are support-library fragments.
        // The state adapter lets pages that scroll far off screen be destroyed and later rebuilt
        // through TutorialFragment.onCreateView.
        adapterForTutorial = new ViewPagerAdapterForTutorial(getSupportFragmentManager());
        // Setting the adapter makes the pager build its first pages and start at item 0.
        viewPager.setAdapter(adapterForTutorial);

        // Declared final so the anonymous listener below can reach it; it only ever holds the
        // single row view returned by getButtons.
        final LinearLayoutCompat buttonLayout = (LinearLayoutCompat) findViewById(R.id.circleButtonLayoutHolder);
        // The listener is registered before the initial setCurrentItem call further down. Jumping
        // to an initial page therefore also fires onPageSelected and moves the lit dot;
        // registering it later would leave the first dot lit on a different page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Fires when a page settles as the selected one, whether the user swiped or a dot tap
            // called setCurrentItem.
            @Override
            public void onPageSelected(int position) {
                Log.e("page selected", position + "");
                // Clearing first keeps exactly one dot row in the holder; otherwise each page
                // change would append another row.
                buttonLayout.removeAllViews();
                // The count is read from the adapter, so adding pages there grows the dot row
                // without any change here.
                buttonLayout.addView(getButtons(position, viewPager.getAdapter().getCount(), viewPager));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Draws the first row for the pager's current item, which is 0 on a fresh pager. The pager
        // does not fire onPageSelected for its starting page, so without this the holder would
        // stay empty until the first swipe.
        buttonLayout.removeAllViews();
        buttonLayout.addView(getButtons(viewPager.getCurrentItem(),
                viewPager.getAdapter().getCount(), viewPager));

        // A missing extra yields -1. For example, initialPage 4 scrolls smoothly from page 0 to
        // page 4, and onPageSelected then lights the fifth dot. Both -1 and 0 skip the call, since
        // page 0 is already showing, and ViewPager clamps a value past the last page to the last
        // page.
        int initialPage = getIntent().getIntExtra("initialPage", -1);
        if (initialPage > 0) {
            viewPager.setCurrentItem(initialPage, true);
        }

    }

    /**
     * Builds and returns, unattached, a fresh horizontal row of numberOfButtons dots, with the dot
     * at index current drawn lit. For example, current 3 with 11 pages gives eleven dots: the
     * fourth at full scale with no action, and the other ten at 0.7 scale, each jumping to its own
     * index when tapped. A current outside 0 to numberOfButtons-1 lights no dot, and zero buttons
     * returns an empty row.
     */
    private View getButtons(int current, int numberOfButtons, final ViewPager viewPager) {
        LinearLayout layout = new LinearLayout(TutorialActivity.this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        // The row fills the holder in both directions, and with centre gravity the dots sit in its
        // middle.
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .MATCH_PARENT);
        linearLayoutParams.gravity = Gravity.CENTER;
        // This size and those below go through LoadStaticFields.getPx with this activity as
        // context, instead of being set as raw view values.
        linearLayoutParams.topMargin = LoadStaticFields.getPx(2, TutorialActivity.this);
        layout.setLayoutParams(linearLayoutParams);

        // There is one dot per page in page order, so a dot's index always equals its page index.
        for (int i = 0; i < numberOfButtons; i++) {
            ImageView imageView = new ImageView(TutorialActivity.this);
            // The lit dot gets no jump action, because tapping it would only reselect the page
            // already shown.
            if (i == current) {
                imageView.setImageResource(R.drawable.circle_button_on);
                imageView.setScaleX(1);
                imageView.setScaleY(1);
                imageView.setOnClickListener(null);
            } else {
                imageView.setImageResource(R.drawable.circle_button_off);
                // Scaling shrinks an unselected dot around its centre without changing the space
                // it takes, so the row does not shift when the selection moves.
                imageView.setScaleX(0.7f);
                imageView.setScaleY(0.7f);
                // The loop variable changes on each pass, so a final copy is taken for the
                // anonymous listener to capture, and each dot keeps its own target index.
                final int finalI = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Scrolls smoothly to the tapped page. This fires onPageSelected, which
                        // discards this row and builds a new one.
                        viewPager.setCurrentItem(finalI, true);

                    }
                });
            }
            // Each dot gets its own params object, since an instance passed to setLayoutParams
            // becomes that view's own.
            LinearLayout.LayoutParams pawLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                    .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = LoadStaticFields.getPx(5, TutorialActivity.this);
            // With margins on all four sides, the gap between neighbouring dots is twice the
            // margin.
            pawLayoutParams.setMargins(margin, margin, margin, margin);
            // Fixed equal height and width replace the WRAP_CONTENT values set above, so every dot
            // is the same square whatever the drawable's own size.
            pawLayoutParams.height = LoadStaticFields.getPx(18, TutorialActivity.this);
            pawLayoutParams.width = LoadStaticFields.getPx(18, TutorialActivity.this);
            int padding = LoadStaticFields.getPx(1, TutorialActivity.this);
            imageView.setLayoutParams(pawLayoutParams);
            // The padding insets the drawn image slightly inside each square.
            imageView.setPadding(padding, padding, padding, padding);
            layout.addView(imageView);
        }

        // The caller must attach the row; onCreate and onPageSelected do so after clearing the
        // holder.
        return layout;
    }

    /**
     * A non-static inner class tied to this activity instance, built once in onCreate.
     */
    private class ViewPagerAdapterForTutorial extends FragmentStatePagerAdapter {

        private ViewPagerAdapterForTutorial(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns a new TutorialFragment whose only argument is "pageNumber". Every branch stores
         * the position it was given, so the page number always equals the position; the default
         * branch does the same for 6 and above. The page is passed through arguments rather than a
         * constructor because the fragment manager re-creates fragments with the no-argument
         * constructor and restores their saved arguments.
         */
        @Override
        public Fragment getItem(int position) {
            // A new fragment on each call; the state adapter calls getItem only when it holds no
            // live fragment for that position.
            Fragment fragment = new TutorialFragment();
            Bundle bundle = new Bundle();
            switch (position) {
                case 0:
                    bundle.putInt("pageNumber", 0);
                    break;
                case 1:
                    bundle.putInt("pageNumber", 1);
                    break;
                case 2:
                    bundle.putInt("pageNumber", 2);
                    break;
                case 3:
                    bundle.putInt("pageNumber", 3);
                    break;
                case 4:
                    bundle.putInt("pageNumber", 4);
                    break;
                case 5:
                    bundle.putInt("pageNumber", 5);
                    break;
                default:
                    bundle.putInt("pageNumber", position);
                    break;
            }
            // The arguments are set before the fragment is returned, because the adapter adds the
            // fragment only after getItem returns.
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at eleven to match the fragment's cases 0 to 10; the dot row reads the same
            // number through the adapter.
            return 11;
        }
    }

    /**
     * Public and static so the fragment manager can instantiate it from its class name when
     * restoring state, which a non-static inner class would not allow.
     */
    public static class TutorialFragment extends Fragment {

        /**
         * The page number read from the arguments, set again on each onCreateView.
         */
        private int page;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // getArguments returns null for a fragment built without arguments, and the next line
            // would then throw; the adapter always sets them.
            Bundle args = getArguments();
            // The default of 0 shows the first page if the key is absent.
            page = args.getInt("pageNumber", 0);

            // attachToRoot is false because the pager adds the returned view to the container
            // itself. The layout must hold views with the ids title and
            // helpTipFragmentContentHolder.
            View fragmentRootView = inflater.inflate(R.layout.fragment_help_tips, container, false);
            AppCompatTextView title = ((AppCompatTextView) fragmentRootView.findViewById(R.id.title));
            // The title colour comes from the app bar theme constant, not from the layout.
            title.setTextColor(Themes.APP_BAR_TITLE_TEXT_COLOR);
            LinearLayoutCompat contents = ((LinearLayoutCompat) fragmentRootView.findViewById(R.id
                    .helpTipFragmentContentHolder));

            // Each case sets the title and appends one getItem view per entry, in the order
            // written. A page number outside 0 to 10 matches no case, which leaves the layout's
            // own title text and no entries.
            switch (page) {
                // Pages 0 to 9 are question-and-answer pages; page 10 is the icon list.
                case 0:
                    title.setText("Music Library");
                    // These strings go through Html.fromHtml in getItem, so a literal '<' or '&'
                    // in them would be read as markup.
                    contents.addView(getItem("What music library is used by the Sollevel Player ?",
                            "Sollevel Music maintains its own music library and does not depend on the common shared media "
                                    +
                                    "store of your device."));
                    contents.addView(getItem("How to add new songs to the library?",
                            "Manually you can perform a \"Re scan\" using the main menu. It would re-scan all your drives "
                                    +
                                    "and locate the songs. But the player will always find new song on its own."));
                    contents.addView(getItem("How is Swipe-Down-To-Refresh different from \"Re scan\" in the main menu?",
                            "Refreshing by swipe down is fast since it does not re-scan the directories to pick up songs. "
                                    + "But it will notify you of newly available audio files once refreshing is over."));
                    contents.addView(getItem("What does \"Push Now\" do?",
                            "When you already have a list of songs playing and you want to listen to a song you found just then "
                                    +
                                    "but doesn't want to interrupt the flow the main playlist, you can push the song into the playlist "
                                    +
                                    "after or before the currently playing song. The pushed song will be played immediately."));
                    contents.addView(getItem("What exactly does \"Delete\" do?",
                            "It will completely erase the selected file or files from your device and it will not be "
                                    + "available through any player."));
                    contents.addView(getItem("How do I delete a file from a removable storage?",
                            "If your device is running Android Lollipop or above, you've to grant a special permission "
                                    +
                                    "for the Sollevel Player to change the contents of the storage device. You've to select the root "
                                    +
                                    "directory of the removable storage in which the selected audio file exists. Kitkat "
                                    +
                                    "does not allows you to edit the contents of a removable device. On versions below Kitkat "
                                    +
                                    "you can delete items with a click."));
                    break;
                case 1:
                    title.setText("Main Player");
                    // <br/><br/> puts a blank line between the lettered options. The backslash
                    // quotes around <i>Expand</i> are Java escapes, not HTML.
                    contents.addView(getItem("How can I access the main player window?",
                            "a) By clicking on the notification<br/><br/>b) By clicking on the \"<i>Expand</i>\" icon on the navigation drawer.(The side bar)<br/><br/>c) By clicking on widgets."));
                    contents.addView(getItem("How can I re-order the playing queue?",
                            "Press and hold on a track to start re ordering. Then drag it to the required position and release."
                                    + "Changes you make are automatically saved  to the \"<i>Last Playlist</i>\""));
                    contents.addView(getItem("How can I remove a track from the playing queue?",
                            "Swipe the track to  right to remove. Changes you make are automatically saved to the \"<i>Last Playlist</i>\""));
                    contents.addView(getItem("Can I set a custom loop number to a track in the current queue?",
                            "Yes, you can! Swipe the track to left and set a custom number. The track will loop as many times "
                                    + "as you tell and then move to the next track automatically."));
                    break;
                case 2:
                    title.setText("Playlists");
                    // Each answer is written as several pieces joined with +, which make one
                    // answer string; the spaces at piece ends keep the words apart.
                    contents.addView(getItem("How to create a new play list?",
                            "Click the \"More\" icon on any song or a group of songs to assign them into a play list. "
                                    + "You can use an already available play list or you can create a new play list."));
                    contents.addView(getItem("Does play lists created by Sollevel Player visible to other music players?",
                            "No. Play lists created by this player is limited to it. However you can export a playlist"
                                    + " and play it via another music player."));
                    contents.addView(getItem("What does Importing and Exporting play lists mean?",
                            "A play list created by Sollevel Player can be extracted into a play list file. Then you can play "
                                    + "it using another player. Currently this feature supports play list file formats of M3U, "
                                    + "WPL, PLS, XSPF ."));
                    contents.addView(getItem("What is the best format to export a play list ?",
                            "That depends. Usually most players support the M3U format. WPL is a windows play list file format. "
                                    + "XSPF is commonly used to make play lists with streaming links."));
                    contents.addView(getItem("What does \"Export Full Path\" and \"Export Only File Names\" mean ?",
                            "If you plan to play the play list on the same device you have to export the full path. "
                                    + "When ever you export only the file names any player at which you throw the exported "
                                    + "play list file assumes that all songs in the play list are in the same directory as "
                                    + "the play list file. This option might be useful if you are planning to use the exported "
                                    + "play list file on a different device."));
                    contents.addView(getItem("What does the two arrows on some play lists mean?",
                            "They are play lists in your common media library. They are created by other music players "
                                    + "in your device. The colored arrows indicate that the particular play list is in sync "
                                    + "with the device. If you alter it from Sollevel player, alterations will be available to "
                                    + "the whole device and if you alter it with another player, Sollevel player will pick the changes. "
                                    + "You can toggle the sync by clicking on the arrows."));
                    // In this long answer, <br/> tags rather than the source line breaks mark the
                    // paragraphs, giving separate blocks for options a) and b).
                    contents.addView(getItem("How to re-arrange play order in a playlist?",
                            "There are two ways of achieving this.<br/><br/>" +
                                    "a)<br/>" +
                                    "  Start playing the playlist. Open the main player window." +
                                    "(By clicking on the notification or the \"Open Window\" icon in the navigation drawer) " +
                                    "Rearrange the playlist from the player window as you like." +
                                    "(You can swipe right on a track to remove it or hold a track to move it up or down) " +
                                    "Click the \"Save\" icon on the player and save it as a different playlist. " +
                                    "Note : The playlist thus created is limited to be used in the Sollevel Player only.<br/><br/>" +
                                    "b)<br/>" +
                                    "  Click \"Actions\" button in front of the playlist icon to open the Action window. " +
                                    "Click the \"Re-order\" icon to make the necessary changes." +
                                    "(You can swipe right on a track to remove it or hold a track to move it up or down) " +
                                    "After you've done re-ordering hit \"Done\". If the playlist " +
                                    "is in sync with device the changes you make will be available system wide."));
                    break;
                case 3:
                    title.setText("Recipes");
                    contents.addView(getItem("What are recipes?",
                            "A recipe is a configurable scheme with which the player will automatically create a playlist "
                                    + "based on the set values."));
                    contents.addView(getItem("So is it some kind of a dynamic playlist?",
                            "Yes, it is! Once you configure a recipe based on your taste of music, the player will automatically "
                                    + "select the tracks and start playing them, unlike a regular playlist where you'ld have "
                                    + "to manually add each track."));
                    // Tags also work inside questions, since getItem parses the question the same
                    // way as the answer.
                    contents.addView(getItem("What are <i>\"Servings\"</i>?",
                            "Servings are the amount of a particular criteria that you would wish to appear on the cooked playlist."));
                    contents.addView(getItem("What is the check box in-front of each item?",
                            "The check box lets you decide whether you want all the tracks belonging to the particular "
                                    + "category be hidden from the kitchen. Hidden tracks will never make it to the cooked "
                                    + "playlist. "));
                    // The worked example in this answer is wrapped in <i>, so it renders in
                    // italics after the plain explanation.
                    contents.addView(getItem("What is the difference between un-checking a category and setting its value to 0.0%?",
                            "If you set a value to 0.0% tracks belonging to that category may still appear in the final "
                                    + "playlist as they might be added from another category.<br/><i> Eg:-</br>Think of an artist with two tracks, one of Pop genre and the other of Rock genre." +
                                    " You set the value of the artist to 0.0% and set the value of pop genre to 100%." +
                                    " The final playlist would contain the pop track but not the rock.</i>"));
                    contents.addView(getItem("So the cooked playlist will always contain the same tracks, right?",
                            "No. The tracks selected in cooking a recipe are selected at random. If you prefer 60% of tracks "
                                    + "from a certain artist, the tracks added each time can vary."));
                    contents.addView(getItem("What does <i>\"Allow Duplicates\"</i> check box do?",
                            "If un checked only one track will be included if more than one track is cooked with the same title."));
                    contents.addView(getItem("What does <i>\"Shuffle\"</i> check box do?", "Once checked the playlist will shuffle during play."));
                    break;
                case 4:
                    title.setText("Audio Effects");
                    contents.addView(getItem("Can I disable the equalizer?",
                            "No. Equalizer cannot be disabled. You can use a flat preset instead."));
                    contents.addView(getItem("How to create a custom equalizer preset?",
                            "Select \"Custom\" from the drop down menu and configure the preset. Click \"Save\" icon to the right."));
                    contents.addView(getItem("How to edit a custom preset?",
                            "Select the preset from the drop down menu. The changes you do will automatically be saved."));
                    contents.addView(getItem("What are reverb settings?",
                            "Reverb settings can be used to modify the audio stream. You can set various effects to "
                                    + "reflect different situations. In many players you see this as an \"Environmental Reverb\" "
                                    + "setting where you can set effects such as \"Large Hall\" etc. But with Sollevel you can "
                                    + "customize them as you want them to be.<br/><br/>" +
                                    "Not all devices support all the features under Reverb settings. Unorganized tuning can make "
                                    + "awful noises."));
                    contents.addView(getItem("What is the \"Custom Equalizer\"?",
                            "Custom Equalizer is a feature that allows you to set a customized equalizer preset to any "
                                    + "audio file. Whenever Sollevel Player plays that files the customized equalizer will be "
                                    + "used while the rest of the songs use the common equalizer preset."));
                    contents.addView(getItem("How to disable a custom equalizer?",
                            "When you set a custom equalizer preset to an audio file you'll see an equalizer icon in-front "
                                    + "of the song. Click on it to disable the custom preset."));
                    break;
                case 5:
                    title.setText("Cross Fading & Sleep");
                    contents.addView(getItem("What is \"Cross Fading\"?",
                            "When you reach the near end of a track it fades away while the next track fades in."));
                    contents.addView(getItem("What is the \"Fade Out Threshold\"?",
                            "This denotes the time at which an audio track starts to fade and the next starts to appear. "));
                    contents.addView(getItem("What is \"Fade Out Throttle\"?",
                            "Similar to the \"Fade In Throttle\" this controls the rate at which the volume decreases on a track"
                                    + " when its fading out. Higher the throttle value, faster the track would disappear."));
                    contents.addView(getItem("What is \"Fade In Throttle\"?",
                            "This controls the rate at which a track increases its volume when appearing. Higher the throttle value,"
                                    + " faster the track would reach the maximum possible volume."));
                    // The numbered modes are plain text separated by <br/><br/>, not list tags, so
                    // the numbering is literal text.
                    contents.addView(getItem("What are \"Cross Fading Modes\"",
                            "Cross fading mode is the effect created when a track fades out while the next track fades in. "
                                    + "There are 3 modes available.<br/><br/>" +
                                    "1.<i>Balanced</i> - (Fade out and fade in is balanced between right and left audio channels)<br/><br/>" +
                                    "2.<i>Fade In/To Left</i> - (The track will fade out towards or fade in from the left audio channel)<br/><br/>" +
                                    "3.<i>Fade In/To Right</i> - (The track will fade out towards or fade in from the right audio channel)"));
                    contents.addView(getItem("Why are these cross fading settings in the Custom Equalizer?",
                            "All of these settings can be set to individual tracks. Once set these values will override"
                                    + " the default values. This could be useful when you want to assign a custom cross fading"
                                    + " cascade to a playlist."));
                    contents.addView(getItem("What is the \"Fade Out Threshold\" in Sleep Settings?",
                            "This is the percentage at which the playing volume will start to decrease while the player "
                                    + "is set to sleep. The decrease in volume is linear."));
                    // Each step is its own <br/>-separated line, and the two sub-options get a
                    // blank line around them.
                    contents.addView(getItem("How to alter an already set sleep timer?",
                            "\u2022 Goto Sleep option. (You can reach it from the main menu, the main player or a widget) <br/>" +
                                    "\u2022 Click on the \"Change time\" option on the appearing dialog.<br/>" +
                                    "\u2022 Now you will see a window with the active count down. Here you get two options.<br/><br/>" +
                                    "\t a) Click \"Reset\" to assign a completely new time. Countdown will start all over. <br/><br/>" +
                                    "\t b) Click \"Change time\" to alter the previously set time. Countdown will continue to flow."));
                    break;
                case 6:
                    title.setText("Filtering");
                    contents.addView(getItem("What filtering options are supported by the player?",
                            "You can filter songs based on their duration and location. You can hide selected audio files too."));
                    contents.addView(getItem("What does \"Scan Only Selected Folders\" mean?",
                            "When you enable this the player will show you songs in the selected folders under this"
                                    + " setting. If you have no folders added, no songs will be displayed."));
                    contents.addView(getItem("How does duration filter work?",
                            "Using the Duration Filter you can set the desired duration for the songs you want to appear"
                                    + " on the player. You can set a minimum duration and a maximum duration."));
                    contents.addView(getItem("What is \"Hiding\" and how does that work?",
                            "When you hide an audio file its removed from the Sollevel Media library. But the file is NOT "
                                    + "deleted from your device nor is it hidden from other music players."));
                    contents.addView(getItem("What is the difference between \"Hide Folder\" and \"Hide Songs\" in the Options of the Folder view?",
                            "Hiding a folder makes an exception in the Sollevel player and it is almost like the hidden folder does " +
                                    "not exist at all. If you added new songs to a hidden folder Sollevel Player will not display them. " +
                                    "Hiding songs will hide all the available songs in the given folder at that time and the newly " +
                                    "added songs will be displayed."));
                    break;
                case 7:
                    title.setText("Bookmarks");
                    contents.addView(getItem("What are bookmarks?",
                            "A <i>bookmark</i> is a marked position on an audio track. A track can have two bookmarks. A starting point and an ending point."));
                    contents.addView(getItem("How do bookmarks work?",
                            "When you have assigned a bookmark as an start point, the player starts the track from that point. " +
                                    "If you have assigned an ending point, the player will stop playing the track at that point and will move to the next track."));
                    // The nested <b><i> tags render the menu item name in bold italics.
                    contents.addView(getItem("How can I set a bookmark?",
                            "Click <i>Options</i> icon in-front of the track name and select <b><i>Set Bookmarks</i></b>." +
                                    " Move the slider handles to select the start and end points and click <i>OK</i>. Click <i>Clear</i> to remove any previously set bookmarks.<br/><br/>" +
                                    "You can also set bookmarks from the main player window. Click the red bookmark icon in-front of the playing track to set the current position as the start or end point."));
                    contents.addView(getItem("What does the large circled Bookmark icon on the control panel of the main player window do?",
                            "You can make the player ignore the bookmarks in the playing queue without actually removing the bookmarks from individual tracks, by clicking on that icon. Your last preference is automatically saved."));
                    break;
                case 8:
                    title.setText("Scrobbling & Broadcasting");
                    // These entries fit on one line each; the item layout's text fields wrap long
                    // text when displayed.
                    contents.addView(getItem("What scrobbling networks are supported?", "Currently Sollevel Music supports <i>Last.fm scrobbler</i>."));
                    contents.addView(getItem("Do I need to have the Last.fm app installed on my device?", "No, you don't."));
                    contents.addView(getItem("At which point of playback does <i>Last.fm</i> is notified of the playing track?", "The track will be scrobbled at the end of it."));
                    contents.addView(getItem("Why do I have to enter my username and password ?",
                            "Sollevel Music does not depend on the Last.fm app. So you need to provide your log in information. This data is never uploaded to any server and used only in logging in to Last.fm using a secure <i>https</i> connection."));
                    contents.addView(getItem("What is broadcasting?", "Once enabled Sollevel Music Player will broadcast the currently playing track system wide. This can be picked up by any other application which keeps listening to such broadcasts. <i>Musixmatch</i> is one such app that displays the lyrics of the playing track."));
                    contents.addView(getItem("I enabled broadcasting and Last.fm scrobbling and I see duplicate entries in my Last.fm profile. Why is that?", "Once you enable broadcasting, any app can pick the currently playing track, including some app which you have configured to work with Last.fm. That app and Sollevel Music, both will send scrobbles. But this will not happen if you have installed the official Last.fm app."));
                    break;
                case 9:
                    title.setText("Voice Commands");
                    // Both <br/> and <br> appear in this answer, and Html.fromHtml treats each as
                    // a line break.
                    contents.addView(getItem("How to give voice commands?",
                            "You can issue voice commands to Sollevel Music player by two ways.<br/><br/>" +
                                    "a) Via \"<b><i>OK Google</i></b>\" command.<br>" +
                                    "b) Via \"<b><i>Voice Command</i></b>  \" widget.<br>" +
                                    "c) Via headset button multiple clicks. <i>(Configure in settings)</i>"));
                    // &#60 and &#62 stand for '<' and '>'. They are written as entities so the
                    // HTML parser does not read "<song name>" as a tag. The <a href> in this
                    // answer opens on tap only because getItem gives answers a LinkMovementMethod.
                    contents.addView(getItem("What commands are supported via Google voice commands?",
                            "Media voice commands supported by Google can be handled by Sollevel Music Player. <br>" +
                                    "\t Examples :<br>" +
                                    "\t\t \"<i>Play &#60song name&#62 by &#60artist name&#62</i>\" <br>" +
                                    "\t\t \"<i>Play &#60album name&#62 by &#60artist name&#62</i>\" <br>\n" +
                                    "\t \t Find more <a href=\"https://support.google.com/websearch/answer/2940021?co=GENIE.Platform%3DAndroid&hl=en\">here</a>."));
                    // The whole command list sits inside one <i> element, so every line renders in
                    // italics.
                    contents.addView(getItem("What voice commands are available through the widget?",
                            "<i> Play some music <br/>" +
                                    "Play &#60track name&#62 <br/>" +
                                    "Play &#60track name&#62 by &#60artist name&#62 <br/>" +
                                    "Play album &#60album name&#62 <br/>" +
                                    "Play genre &#60genre name&#62 <br/>" +
                                    "Play playlist &#60playlist name&#62 <br/>" +
                                    "Next track<br/>" +
                                    "Previous track<br/></i>"));
                    break;
                case 10:
                    // Unlike the other pages, this one builds rows from the icon reference item
                    // layout instead of getItem, and sets its captions as plain text rather than
                    // HTML.
                    title.setText("Icon Reference");

                    // LinkedHashMap keeps insertion order, so icons appear in the order they are
                    // put below. Putting an existing drawable id again would replace its caption
                    // but keep its first position.
                    Map<Integer, String> map = new LinkedHashMap<>();
                    map.put(R.drawable.song, "This denotes an audio file.");
                    map.put(R.drawable.playlist_drawer, "This denotes a play list.");

                    map.put(R.drawable.previous, "Goto previous song.");
                    map.put(R.drawable.next, "Goto next song.");
                    map.put(R.drawable.rewind_short, "Rewind 5 seconds.");
                    map.put(R.drawable.rewind_long, "Rewind 10 seconds.");
                    map.put(R.drawable.forward_short, "Fast forward 5 seconds.");
                    map.put(R.drawable.forward_long, "Fast forward ten seconds.");
                    map.put(R.drawable.play, "Play song/s.");
                    map.put(R.drawable.pause, "Pause song/s.");

                    map.put(R.drawable.favorites, "Add to Favorites.");
                    map.put(R.drawable.favorites_added, "Remove from favourites.");

                    map.put(R.drawable.loop_all, "Songs in the playing queue will continue to loop.");
                    map.put(R.drawable.loop_one, "The currently playing song will loop.");
                    map.put(R.drawable.loop_none, "After playing the current song the player will stop.");
                    map.put(R.drawable.shuffle_on, "Songs in the playing queue are playing in a random order.");
                    map.put(R.drawable.shuffle_off, "Songs in the playing queue are playing in the assigned order.");
                    map.put(R.drawable.equalizer, "Launch the equalizer.");
                    map.put(R.drawable.save, "Save something.");
                    map.put(R.drawable.bookmark_has, "The track has a saved bookmark.");
                    map.put(R.drawable.bookmark_add_both, "Set a bookmark to the currently playing track at the currently playing position.");
                    map.put(R.drawable.bookmark_add_one, "Set a bookmark to the currently playing track at the currently playing position. The track already has a pre saved bookmark.");

                    map.put(R.drawable.sleep_on, "Player is set to sleep.");
                    map.put(R.drawable.sleep_off, "Player is not set to sleep.");
                    map.put(R.drawable.use_bookmark, "Player will use bookmarks.");
                    map.put(R.drawable.ignore_bookmark, "Player will ignore bookmarks.");
                    map.put(R.drawable.expand, "Open a window.");
                    map.put(R.drawable.link, "Open a link");
                    map.put(R.drawable.search, "Search.");
                    map.put(R.drawable.rescan, "Re scan file system.");
                    map.put(R.drawable.add, "Add song/s to current queue.");
                    map.put(R.drawable.share, "Share");
                    map.put(R.drawable.playlist_overflow, "Add song/s to playlist or create a new playlist.");
                    map.put(R.drawable.recipe, "Recipe.");
                    map.put(R.drawable.hide, "Hide");
                    map.put(R.drawable.delete, "Delete.");
                    map.put(R.drawable.more, "More actions.");
                    map.put(R.drawable.play_play_list, "Play a play list.");
                    map.put(R.drawable.remove_all, "Remove all songs from a play list.");
                    map.put(R.drawable.export, "Export a play list.");
                    map.put(R.drawable.archive, "Zip a playlist.");
                    map.put(R.drawable.reorder, "Re-arrange a playlist");
                    map.put(R.drawable.in_sync, "Play list is in sync.");
                    map.put(R.drawable.not_in_sync, "Play list is not in sync.");
                    map.put(R.drawable.options, "Add something new.");
                    map.put(R.drawable.device, "Device storage.");
                    map.put(R.drawable.external_device, "Removable storage.");
                    map.put(R.drawable.help, "Help/Tips");

                    // One params object is created here and passed to every icon row; it centres
                    // the icon vertically with equal margins. It only takes effect if the icon's
                    // parent in the item layout is a RelativeLayout.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    // The margin goes through the same getPx helper, using the fragment's context.
                    int margin = LoadStaticFields.getPx(10, getContext());
                    layoutParams.setMargins(margin, margin, margin, margin);

                    // The keys are copied into a list so the loop can fetch the i-th icon by
                    // index; the list follows the map's insertion order.
                    List<Integer> iconsInOrder = new ArrayList<>();
                    iconsInOrder.addAll(map.keySet());

                    // Empties the content holder first, so only the icon rows remain even if the
                    // inflated layout already holds children.
                    contents.removeAllViews();
                    for (int i = 0; i < map.size(); i++) {
                        // Each row is inflated without a parent and added to contents below; the
                        // row layout must hold views with the ids icon and text.
                        View item = View.inflate(getContext(), R.layout.fragment_icon_reference_item, null);

                        ImageView icon = item.findViewById(R.id.icon);
                        TextView text = item.findViewById(R.id.text);

                        // The map key is the drawable resource id itself, so it is set directly as
                        // the image.
                        icon.setImageResource(iconsInOrder.get(i));
                        icon.setLayoutParams(layoutParams);

                        // The caption is looked up by the same key, so each icon stays paired with
                        // its own text.
                        text.setText(map.get(iconsInOrder.get(i)));
                        // 16sp matches the question size used in getItem, so captions read like
                        // the questions on the other pages.
                        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        contents.addView(item);
                    }
                    break;
            }
            // The returned view carries the entries added above; for an unknown page number it is
            // only the inflated layout with its title coloured.
            return fragmentRootView;
        }

        /**
         * Builds one question-and-answer view from the help item layout and returns it unattached
         * for the caller to add. Both strings are parsed as HTML, so tags format the text and
         * entities such as &#60 show literal angle brackets. Only the answer is made to open links
         * on tap.
         */
        private View getItem(String question, String answer) {

            // Uses the fragment's context, so this must only run while the fragment is attached,
            // as it is during onCreateView; getContext returns null otherwise.
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, the layout_ attributes on the item layout's root view are dropped,
            // and contents.addView then gives the view the holder's default params.
            View v = vi.inflate(R.layout.fragment_help_tips_item, null, false);

            AppCompatTextView question1 = (AppCompatTextView) v.findViewById(R.id.question);
            AppCompatTextView answer1 = (AppCompatTextView) v.findViewById(R.id.answer);

            // Without a LinkMovementMethod, link spans from <a> tags would show but not open on
            // tap. Only the answer gets one, so a link inside a question would not respond.
            answer1.setMovementMethod(LinkMovementMethod.getInstance());

            // API level N and up use the two-argument overload. FROM_HTML_MODE_LEGACY parses the
            // same way as the single-argument form used on older versions, so the text looks the
            // same on all versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                question1.setText(Html.fromHtml(question, Html.FROM_HTML_MODE_LEGACY));
                answer1.setText(Html.fromHtml(answer, Html.FROM_HTML_MODE_LEGACY));
            } else {
                question1.setText(Html.fromHtml(question));
                answer1.setText(Html.fromHtml(answer));
            }
            answer1.setClickable(true);

            // The question is set at 16sp and the answer at 14sp, in scaled pixels, so both follow
            // the user's font size setting.
            question1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            answer1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            return v;
        }

    }
}
