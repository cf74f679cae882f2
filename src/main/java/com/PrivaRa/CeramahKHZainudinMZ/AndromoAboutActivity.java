package com.PrivaRa.CeramahKHZainudinMZ;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the layout contains one; the next block
        // tolerates a null action bar either way.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            actionBar.a(true);
            actionBar.b(true);
            // The title is the about_dialog_title format string filled with the app name.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = findViewById(R.id.app_version);
        if (null != appVersion) {
            // The version name from VersionHelper goes into a format string, which is then parsed
            // as HTML so markup in the resource renders.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getVersionName(this))));
        }

        TextView appDeveloper = findViewById(R.id.app_developer);
        if (null != appDeveloper) {
            // The developer text carries bold markup, so it also goes through Html.fromHtml, and
            // the view is made visible explicitly.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Developer</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = findViewById(R.id.build_version);
        if (null != buildVersion) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        TextView copyright = findViewById(R.id.copyright);
        if (null != copyright) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // Of the optional sections below, only the separator is shown; the analytics notice,
        // Andromo texts, logo, banner and custom text are all hidden.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (null != analyticsNotice) {
            analyticsNotice.setVisibility(View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (null != aboutSeparator) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = findViewById(R.id.about_andromo);
        if (null != aboutAndromo) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (null != andromoLogo) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (null != andromoBanner) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = findViewById(R.id.custom_text);
        if (null != customText) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity, but it is still passed to super, and super's result
        // is what gets returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }
}
