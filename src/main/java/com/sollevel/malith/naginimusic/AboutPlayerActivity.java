/*
 * Builds the about screen: it sets the logo and a version label, fills several text views with
 * HTML anchor text, and wires what a tap on each does. Two views open an external view intent
 * through their own click listener. Three show an alert dialog holding a WebView loaded from a
 * bundled asset page. Two rely on LinkMovementMethod so the anchor inside their text handles the
 * tap. All of this happens once in onCreate; the only state kept is the version string field.
 */
package com.sollevel.malith.naginimusic;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.sollevel.malith.naginimusic.Log.Log;

public class AboutPlayerActivity extends AppCompatActivity {

    private String versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView adds content, otherwise the
        // platform throws, so this call must stay ahead of the next line.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_about_player);

        AppCompatImageView icon = (AppCompatImageView) findViewById(R.id.icon);

        icon.setImageResource(R.drawable.ic_sollevel_music_logo);

        try
        {
            versionName="1.1.000";
        }
        catch (Throwable e)
        {
            Log.e("Error", "error");
            versionName="Unknown";
        }

        AppCompatTextView versionCodeTextView = (AppCompatTextView) findViewById(R.id.version_code);

        // Produces a label such as "1.1.000 (63)-Release", or "Unknown (63)-Release" if the catch
        // branch set the name.
        versionCodeTextView.setText(versionName + " (63)-Release");

        final AppCompatTextView facebook = (AppCompatTextView) findViewById(R.id.facebook_link);

        facebook.setClickable(true);
        // No movement method is set on this view, so this listener, not the anchor set into its
        // text below, decides what a tap opens.
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openFacebook = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://social.example/musicplayer"));
                startActivity(openFacebook);
            }
        });

        final AppCompatTextView twitter= (AppCompatTextView) findViewById(R.id.twitter_link);
        twitter.setClickable(true);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openTwitter=new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://microblog.example/musicplayer"));
                startActivity(openTwitter);
            }
        });

        final  AppCompatTextView jaudiotagger = (AppCompatTextView) findViewById(R.id.jAudioTaggerLink);

        final  AppCompatTextView lastFMLink = (AppCompatTextView) findViewById(R.id.lastFMLink);

        final  AppCompatTextView spotifyLink = (AppCompatTextView) findViewById(R.id.spotifyLink);

        final  AppCompatTextView material = (AppCompatTextView) findViewById(R.id.MaterialDesignIcons);

        final  AppCompatTextView privacyPolicy = (AppCompatTextView) findViewById(R.id.privacy_policy);

        // LinkMovementMethod lets the spans in the parsed HTML react to taps and open their own
        // target; only this view and spotifyLink get it, and neither gets a click listener.
        lastFMLink.setMovementMethod(LinkMovementMethod.getInstance());

        jaudiotagger.setClickable(true);
        lastFMLink.setClickable(true);
        material.setClickable(true);
        privacyPolicy.setClickable(true);

        spotifyLink.setMovementMethod(LinkMovementMethod.getInstance());
        spotifyLink.setClickable(true);

        // The flag-taking Html.fromHtml overload exists only from API 24, so older devices fall
        // back to the single-argument form; legacy mode keeps the output the same on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            facebook.setText(Html.fromHtml("<a href=\"http://social.example/musicplayer\">Sollevel Music On Facebook</a>",Html.FROM_HTML_MODE_LEGACY));
            twitter.setText(Html.fromHtml("<a href=\"https://microblog.example/musicplayer\">Sollevel Music On Twitter</a>",Html.FROM_HTML_MODE_LEGACY));

            jaudiotagger.setText(Html.fromHtml("<a href=\"http://www.jthink.net/jaudiotagger\">jAudioTagger</a>\n", Html.FROM_HTML_MODE_LEGACY));
            lastFMLink.setText(Html.fromHtml("<a href=\"http://www.last.fm/api/intro\">Last.fm</a>\n", Html.FROM_HTML_MODE_LEGACY));
            spotifyLink.setText(Html.fromHtml("<a href=\"https://developer.spotify.com/developer-terms-of-use/\">Spotify</a>", Html.FROM_HTML_MODE_LEGACY));
            material.setText(Html.fromHtml("<a href=\"\">Google Material Design Icons</a>", Html.FROM_HTML_MODE_LEGACY));
            privacyPolicy.setText(Html.fromHtml("<a href=\"\">Privacy Policy</a>", Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            facebook.setText(Html.fromHtml("<a href=\"http://social.example/musicplayer\">Sollevel Music On Facebook</a>"));
            twitter.setText(Html.fromHtml("<a href=\"https://microblog.example/musicplayer\">Sollevel Music On Twitter</a>"));

            jaudiotagger.setText(Html.fromHtml("<a href=\"http://www.jthink.net/jaudiotagger\">jAudioTagger</a>\n"));
            lastFMLink.setText(Html.fromHtml("<a href=\"http://www.last.fm/api/intro\">Last.fm</a>\n"));
            spotifyLink.setText(Html.fromHtml("<a href=\"https://developer.spotify.com/developer-terms-of-use/\">Spotify</a>"));
            material.setText(Html.fromHtml("<a href=\"\">Google Material Design Icons</a>"));
            privacyPolicy.setText(Html.fromHtml("<a href=\"\">Privacy Policy</a>"));
        }

        // Every tap builds a new WebView and dialog, so nothing is reused between taps. The OK
        // button has no listener and only closes the dialog.
        jaudiotagger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The WebView takes the tapped view's context, which is this activity, so the
                // dialog is themed and owned by it.
                WebView licensePage=new WebView(v.getContext());
                licensePage.loadUrl("file:///android_asset/jaudio_license.html");

                AlertDialog.Builder builder=new AlertDialog.Builder(v.getContext());
                builder.setView(licensePage);
                builder.setPositiveButton("OK",null);

                builder.show();
            }
        });

        // Same dialog pattern as the previous listener, loading a different bundled asset page.
        material.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WebView licensePage=new WebView(v.getContext());
                licensePage.loadUrl("file:///android_asset/material_license.html");

                AlertDialog.Builder builder=new AlertDialog.Builder(v.getContext());
                builder.setView(licensePage);
                builder.setPositiveButton("OK",null);
                builder.show();
            }
        });

        // Same dialog pattern again, showing the bundled privacy policy page.
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WebView licensePage=new WebView(v.getContext());
                licensePage.loadUrl("file:///android_asset/privacy_policy.html");

                AlertDialog.Builder builder=new AlertDialog.Builder(v.getContext());
                builder.setView(licensePage);
                builder.setPositiveButton("OK",null);
                builder.show();
            }
        });
    }

}
