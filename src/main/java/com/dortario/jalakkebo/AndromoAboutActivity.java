package com.dortario.jalakkebo;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        // Read after setSupportActionBar so it reflects the toolbar when one was found; it may
        // still be null, so all action bar setup is guarded.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Update app build and version

        TextView versionView = findViewById(R.id.app_version);
        if (versionView != null)
        {
            // The version name is formatted into a string resource and the result is parsed as
            // HTML, so the template may carry markup.
            versionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));
        }

        TextView appDeveloperView = findViewById(R.id.app_developer);
        if (appDeveloperView != null)
        {
            // Also parsed as HTML, with the name wrapped in bold tags; the view is made visible
            // whatever its state in the layout.
            appDeveloperView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            appDeveloperView.setVisibility(View.VISIBLE);
        }

        TextView buildNumberView = findViewById(R.id.build_version);
        if (buildNumberView != null)
        {
            buildNumberView.setText(getString(R.string.about_dialog_build_version, "5.0.3/391"));
        }

        TextView copyrightView = findViewById(R.id.copyright);
        if (copyrightView != null)
        {
            copyrightView.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        View analyticsNoticeView = findViewById(R.id.analytics_notice);
        if (analyticsNoticeView != null)
        {
            analyticsNoticeView.setVisibility(View.GONE);
        }

        // Handle Andromo info

        View separatorView = findViewById(R.id.about_separator);
        if (separatorView != null)
        {
            // The separator is shown while the about_andromo, logo and banner views below are
            // hidden, along with the custom text.
            separatorView.setVisibility(View.VISIBLE);
        }

        View andromoView = findViewById(R.id.about_andromo);
        if (andromoView != null)
        {
            andromoView.setVisibility(View.GONE);
        }

        View andromoLogoView = findViewById(R.id.andromo_logo);
        if (andromoLogoView != null)
        {
            andromoLogoView.setVisibility(View.GONE);
        }

        View andromoBannerView = findViewById(R.id.andromo_banner);
        if (andromoBannerView != null)
        {
            andromoBannerView.setVisibility(View.GONE);
        }

        TextView customTextView = findViewById(R.id.custom_text);
        if (customTextView != null)
        {
            customTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Up finishes the activity instead of navigating to a parent, and the result of super is
        // still returned for it.
        if (id == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both lifecycle overrides only call through to super and add no behaviour.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
