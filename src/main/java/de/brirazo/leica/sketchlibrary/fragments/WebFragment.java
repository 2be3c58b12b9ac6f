/*
 * Shows in a WebView the page whose URL is stored under the preference key "ad", then removes that
 * key.
 */
package de.brirazo.leica.sketchlibrary.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class WebFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        WebView web = new WebView(getActivity());

        web.loadUrl(prefs.getString("ad", ""));

        // Removing the key after loading means each stored URL is shown only once.
        prefs.edit().remove("ad").apply();

        return web;
    }
}
