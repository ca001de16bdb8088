/*
 * Shows the app's about screen: a toolbar whose up arrow acts like back, the installed version
 * name read from the package manager, and a privacy line whose whole text is turned into one link.
 */
package com.fennolor.xvisor.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import com.fennolor.xvisor.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutActivity extends AppCompatActivity {
    private static final String TAG = "AboutActivity";

    private static final String PRIVACY_URL = "http://vendor.example/home/privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.about);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView tv = findViewById(R.id.tv_version);
        PackageInfo pInfo = null;
        try {
            // Asks for this app's own package info with no extra flags. If it can't be found, the
            // version view keeps its layout text and only a stack trace is printed.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo != null) {
                tv.setText(getString(R.string.version_header, pInfo.versionName));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tv = findViewById(R.id.tv_privacy);
        // The privacy view's current text is both the pattern to match and the visible link text,
        // so the whole sentence becomes clickable.
        addLink(tv, tv.getText().toString(), PRIVACY_URL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home and is handled like the back
            // button. Other items go to the default handling.
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Linkify builds each URL as the scheme argument plus the transform filter's result. Here
     * every match is accepted and the transform returns an empty string, so each match of linkThis
     * links to exactly toThis. linkThis is compiled as a regular expression, so its characters are
     * read as regex syntax.
     */
    private void addLink(TextView tv, String linkThis, String toThis) {
        Pattern allMatches = Pattern.compile(linkThis);
        Linkify.addLinks(tv, allMatches, toThis, new Linkify.MatchFilter() {
            @Override
            public boolean acceptMatch(CharSequence charSequence, int i, int i2) {
                return true;
            }
        }, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher matcher, String s) {
                return "";
            }
        });
    }
}
